/*
 * Settles on one phone number from a contact the user picks and passes it, with the contact's
 * name, to primaryPhoneAndName in the subclass. openContactsActivity starts the picker under
 * REQUEST_PICK_CONTACT. The caller feeds the returned intent and result code to pickContact, which
 * queries the name and numbers through ContactAccessor. More than one number opens a chooser
 * dialog, so the callback then runs later from the click.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.BackgroundDialogStarter;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.DialogContainer;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;

public abstract class PickPhoneFromContacts
{
	public PickPhoneFromContacts(Activity activity)
	{
		this.activity = activity;
		contactAccessor = ContactAccessor.getInstance();
	}
	
	protected abstract void primaryPhoneAndName(String name, String primaryPhoneNr);
	
	private ContactAccessor contactAccessor;
	private Activity activity;
	
	/**
	 * The host activity must match this code in its result handler before calling pickContact.
	 */
	public static final int REQUEST_PICK_CONTACT = 10001;
	
	public void pickContact(Intent data, int resultCode)
	{
    	// Any result other than RESULT_OK, such as a cancel, ends here silently.
    	if (resultCode == Activity.RESULT_OK) {
    		final String name = contactAccessor.getName(activity, data);
    		final String[] phoneNrArray = contactAccessor.getPhoneNumbers(activity, data);

	        if (phoneNrArray.length > 0) {
	        	if (phoneNrArray.length > 1) {
	      	       AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	      	       builder.setCancelable(false);
	      	       builder.setTitle(R.string.ChoosePhoneNr);
	      	       builder.setItems(phoneNrArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							primaryPhoneAndName(name, phoneNrArray[which]);
						}
					});
	      	       
	      	       AlertDialog alert = builder.create();
	      	       alert.show();
	        	} else {
	        		// Exactly one number needs no choice, so the callback runs at once.
	        		primaryPhoneAndName(name, phoneNrArray[0]);
	        	}
	        } else {
	        	// With no numbers, only a warning naming the contact is shown and
	        	// primaryPhoneAndName is not called.
	        	BackgroundDialogStarter.getInstance().displayDialog(new DialogContainer(activity.getString(R.string.Warning), name + " " + activity.getString(R.string.NoPhone)));
	        }
    	}
	}

	public void openContactsActivity()
	{
		ActivityStarter.startActivityForResult(activity, contactAccessor.getContactPickerIntent(), REQUEST_PICK_CONTACT);
	}
}
