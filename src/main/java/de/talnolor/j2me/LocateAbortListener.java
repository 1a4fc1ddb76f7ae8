/*
 * Dialog click listener bound to a GpsLocateTask. The which argument is not examined, so any
 * button of that dialog ends the locating the same way, through the task's screen.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

class LocateAbortListener implements DialogInterface.OnClickListener {

    final GpsLocateTask task;

    LocateAbortListener(GpsLocateTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same handling as cancelling the dialog: stop the tracker, dismiss, return to the parent
        // screen.
        LocationSearchScreen.gpsLocator.stop();
        dialog.dismiss();
        Talnolor.showScreen(this.task.screen.parentScreen);
    }
}
