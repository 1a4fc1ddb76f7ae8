/*
 * Cancel callback for the same locating dialog. It runs when the dialog is cancelled, by the back
 * key or, if enabled, a touch outside, rather than by a button.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

class LocateCancelListener implements DialogInterface.OnCancelListener {

    final GpsLocateTask task;

    LocateCancelListener(GpsLocateTask task) {
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The tracker is stopped before returning to the parent screen of the search.
        LocationSearchScreen.gpsLocator.stop();
        dialog.dismiss();
        Talnolor.showScreen(this.task.screen.parentScreen);
    }
}
