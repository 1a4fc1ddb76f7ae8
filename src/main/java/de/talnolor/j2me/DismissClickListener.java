/*
 * Closes the offline-data alert when its button is pressed, whichever button that is.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

class DismissClickListener
    implements android.content.DialogInterface.OnClickListener
{
    final OfflineDataAlertTask owner;

    DismissClickListener(OfflineDataAlertTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
