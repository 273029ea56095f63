/*
 * Reads contact details through the older Contacts.People provider, with the same inputs and
 * outputs as the other ContactAccessor subclass. The name and email lookups use
 * Activity.managedQuery, which ties their cursors to the activity's lifecycle, so they are not
 * closed here. The phone lookup uses the ContentResolver directly and closes its own cursor.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactAccessorOldApi extends ContactAccessor
{

	@Override
	public Intent getContactPickerIntent()
	{
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}

	@Override
	public String getName(Activity activity, Intent data)
	{
		Cursor cur = activity.managedQuery(data.getData(), null, null, null, null);
		cur.moveToPosition(0);
		return cur.getString(cur.getColumnIndex("name"));
	}

	@Override
	public String[] getEmailAdresses(Activity activity, Intent data)
	{
		Cursor cur = activity.managedQuery(data.getData(), null, null, null, null);
		cur.moveToPosition(0);
		// The person id is passed as a bound ? argument instead of being spliced into the
		// selection.
		String id = cur.getString(cur.getColumnIndex(Contacts.People._ID));
		Cursor addr = activity.managedQuery(Contacts.ContactMethods.CONTENT_EMAIL_URI,
				new String[] { Contacts.ContactMethods.DATA },
				Contacts.ContactMethods.PERSON_ID + "=?", new String[] { id },
				Contacts.ContactMethods.ISPRIMARY + " DESC");
		String[] addrArray;
		// No rows gives an empty array. Otherwise moveToPosition(i) reads each row in
		// ISPRIMARY-descending order.
		if (addr.getCount() > 0)
		{
			int addrCount = addr.getCount();
			addrArray = new String[addrCount];
			for (int i = 0; i < addrCount; i++)
			{
				addr.moveToPosition(i);
				addrArray[i] = addr.getString(addr.getColumnIndex(Contacts.ContactMethods.DATA));
			}
		}
		else
		{
			addrArray = new String[0];
		}
		return addrArray;
	}

	@Override
	public String[] getPhoneNumbers(Activity activity, Intent data)
	{
		List<String> phoneNumbers = new ArrayList<String>();
		final ContentResolver contentResolver = activity.getContentResolver();
		// Appending the Phones content directory to the picked person URI limits the query to that
		// person's phones, so no id lookup is needed.
		final Uri phoneUri = Uri.withAppendedPath(data.getData(), Contacts.People.Phones.CONTENT_DIRECTORY);
		final Cursor cursor = contentResolver.query(phoneUri, new String[] { Contacts.People.NUMBER },
				null, null, Contacts.People.Phones.ISPRIMARY + " DESC");
		try
		{
			if (cursor.moveToFirst())
			{
				do
				{
					final String number = cursor.getString(0);
					phoneNumbers.add(number);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		return phoneNumbers.toArray(new String[0]);
	}

}
