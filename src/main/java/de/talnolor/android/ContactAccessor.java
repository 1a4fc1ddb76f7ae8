/*
 * Picks, once, a contact-reading implementation that matches the platform SDK level. Below level 5
 * it loads ContactAccessorOldApi, otherwise ContactAccessorNewApi. The class is loaded by name and
 * built reflectively, so the other class is never loaded. The result is cached in a static field
 * without synchronization.
 */
package de.talnolor.android;

import android.content.Context;

import de.talnolor.j2me.Talnolor;

import java.util.ArrayList;

public abstract class ContactAccessor
{
    public abstract ArrayList getContacts(Context context);
    
    private static ContactAccessor instance = null;
    
    public static ContactAccessor getInstance()
    {
        if (instance == null)
        {
            String classname;
            if (Talnolor.getSdkVersion() < 5)
            {
                classname = "de.talnolor.android.ContactAccessorOldApi";
            }
            else
            {
                classname = "de.talnolor.android.ContactAccessorNewApi";
            }
            
            try
            {
                // asSubclass throws when the loaded class does not extend ContactAccessor, which
                // the catch below turns into an IllegalStateException.
                Class intermediate = Class.forName(classname);
                Class<ContactAccessor> implementation = intermediate.asSubclass(ContactAccessor.class);
                instance = implementation.newInstance();
            }
            catch(Exception e)
            {
                // Any reflection failure surfaces as an IllegalStateException; instance stays
                // null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        
        return instance;
    }
}
