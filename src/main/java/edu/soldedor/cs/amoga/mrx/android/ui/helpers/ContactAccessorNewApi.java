/*
 * Reads contact details through the ContactsContract provider. getContactPickerIntent builds the
 * pick intent, and the three readers take the content URI that the picker returns in
 * data.getData(). getName reads the display name from that row. getEmailAdresses and
 * getPhoneNumbers first read the contact's _ID, then query the email or phone data table filtered
 * by that id and return the values as arrays with primary entries first.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactAccessorNewApi extends ContactAccessor
{
    @Override
    public Intent getContactPickerIntent()
    {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    @Override
    public String getName(Activity activity, Intent data)
    {
        // Reads from the first row of the picked contact's cursor and closes it before returning
        // the name.
        Cursor cur = activity.getContentResolver().query(data.getData(), null, null, null, null);
        cur.moveToPosition(0);
        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        cur.close();
        return name;
    }

    @Override
    public String[] getEmailAdresses(Activity activity, Intent data)
    {
        Cursor cur = activity.getContentResolver().query(data.getData(), null, null, null, null);
        cur.moveToPosition(0);
        // The _ID is concatenated into the selection so that the email query returns only this
        // contact's rows.
        String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
        // IS_PRIMARY DESC puts the primary address at index 0.
        final Cursor emails = activity.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId,
                null,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
        // The array is sized to the row count. The cursor starts before the first row, so each
        // moveToNext in the loop lands on row i.
        String[] addrArray = new String[emails.getCount()];
        for (int i = 0; i < emails.getCount(); i++)
        {
            emails.moveToNext();
            addrArray[i] = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
        }
        emails.close();
        // The contact cursor stays open until the email array is filled, and then both are closed.
        cur.close();
        return addrArray;
    }

    @Override
    public String[] getPhoneNumbers(Activity activity, Intent data)
    {
        List<String> phoneNumbers = new ArrayList<String>();
        
        final ContentResolver contentResolver = activity.getContentResolver();
        final Uri contactUri = data.getData();

        // Stays -1 when the contact query returns no rows, and that value is then used in the
        // phone filter.
        long contactId = -1;
        // query for the contact id
        Cursor cursor = contentResolver.query(contactUri,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, // the
                                                                                                        // columns
                                                                                                        // to
                                                                                                        // return
                null, // the columns for the where clause
                null, // The values for the where clause
                null); // sort order
        // The finally block closes the cursor even if reading the id throws.
        try
        {
            if (cursor.moveToFirst())
            {
                contactId = cursor.getLong(0);
            }
        }
        finally
        {
            cursor.close();
        }

        // query for everything phone
        cursor = contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                null,
                ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
        // Rows come ordered with the super-primary number first. The do-while reads the current
        // row before advancing, and it runs only after moveToFirst confirms that a row exists.
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    // get the phone number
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

        // An empty result gives a zero-length array, not null.
        return phoneNumbers.toArray(new String[0]);
    }

}
