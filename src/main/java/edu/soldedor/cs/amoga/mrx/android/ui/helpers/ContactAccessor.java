package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.content.Intent;

/**
 * Accesses contact data.
 *
 * {@link #getInstance()} returns the shared ContactAccessor
 * implementation used by the application.
 */
public abstract class ContactAccessor
{
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	private static ContactAccessor sInstance;

	/**
	 * Returns the shared instance of the {@link edu.soldedor.cs.amoga.mrx.android.ui.helpers.ContactAccessor} class.
	 *
	 * @return the shared {@link edu.soldedor.cs.amoga.mrx.android.ui.helpers.ContactAccessor} instance
	 */
	public static ContactAccessor getInstance()
	{
		if (sInstance == null)
		{
			// This always creates the ContactsContract-based implementation, so getInstance never
			// returns ContactAccessorOldApi.
			sInstance = new ContactAccessorNewApi();
		}
		return sInstance;
	}

	/**
	 * Returns an intent to pick the a contact.
	 * @return an intent to pick the a contact.
	 */
	public abstract Intent getContactPickerIntent();

	/**
	 * Gets the name of the contact represented by the given intent.
	 * @param activity the activity used to run queries
	 * @param data the intent returned by a the contact picker application (created by {@link #getContactPickerIntent()})
	 * @return the selected contact's name
	 */
	public abstract String getName(Activity activity, Intent data);

	/**
	 * Gets the email addresses of the contact represented by the given intent.
	 * @param activity the activity used to run queries
	 * @param data the intent returned by a the contact picker application (created by {@link #getContactPickerIntent()})
	 * @return the selected contact's email addresses
	 */
	public abstract String[] getEmailAdresses(Activity activity, Intent data);

	/**
	 * Gets the phone numbers of the contact represented by the given intent.
	 * @param activity the activity used to run queries
	 * @param data the intent returned by a the contact picker application (created by {@link #getContactPickerIntent()})
	 * @return the selected contact's phone numbers
	 */
	public abstract String[] getPhoneNumbers(Activity activity, Intent data);
	
}
