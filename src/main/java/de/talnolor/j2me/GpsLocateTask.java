/*
 * Runs on the UI thread to show an indeterminate, cancellable progress dialog and then start the
 * shared GPS tracker. The dialog goes into the static LocationSearchScreen field so that
 * GpsLocationListener can dismiss it when a fix arrives. The cancel, abort and position listeners
 * all receive this task, which links back to the requesting screen.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.talnolor.android.app.BaseMapActivity;

class GpsLocateTask implements Runnable {

    final LocationSearchScreen screen;

    GpsLocateTask(LocationSearchScreen screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        LocationSearchScreen.progressDialog = new ProgressDialog(BaseMapActivity.activity, 0);
        LocationSearchScreen.progressDialog.setTitle(LocalizedTexts.translate("GPS_POS"));
        LocationSearchScreen.progressDialog.setMessage(LocalizedTexts.translate("GPS_PROC"));
        LocationSearchScreen.progressDialog.setCancelable(true);
        LocationSearchScreen.progressDialog.setOnCancelListener(new LocateCancelListener(this));
        LocationSearchScreen.progressDialog.setIndeterminate(true);
        LocationSearchScreen.progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, LocalizedTexts.translate("CMD_ABORT"), new LocateAbortListener(this));
        LocationSearchScreen.progressDialog.show();
        LocationSearchScreen.gpsLocator.startWithAccuracy(-1L, 1000, 60000L, new GpsLocationListener(this));
    }
}
