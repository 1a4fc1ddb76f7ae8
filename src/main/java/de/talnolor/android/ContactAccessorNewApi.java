/*
 * Queries every postal-address row through the content resolver and turns each row into a small
 * map, returning them as a raw list in cursor order.
 */
package de.talnolor.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the contacts' postal addresses through ContactsContract (SDK level 5 and later). Each entry
 * maps "n" to the contact's name and "a" to the formatted address.
 */
public class ContactAccessorNewApi extends ContactAccessor
{
    public ArrayList getContacts(Context context)
    {
        ArrayList contacts = new ArrayList();
        // Null selection and sort order read all rows, so a contact with two addresses gives two
        // entries.
        Cursor cursor = context.getContentResolver().query(StructuredPostal.CONTENT_URI,
                new String[] { StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS }, null, null, null);
        // A null cursor yields an empty list rather than null.
        if (cursor == null)
        {
            return contacts;
        }
        try
        {
            while (cursor.moveToNext())
            {
                HashMap place = new HashMap();
                // Index 0 and 1 follow the projection order above.
                place.put("n", cursor.getString(0));
                place.put("a", cursor.getString(1));
                contacts.add(place);
            }
        }
        finally
        {
            cursor.close();
        }
        return contacts;
    }
}
