/*
 * Abort button of the GPS progress dialog: stops the task's tracker, closes the dialog and returns
 * to the task's pending screen.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

class GpsAbortListener implements DialogInterface.OnClickListener {
	final GpsPositionTask task;

	GpsAbortListener(GpsPositionTask task) {
		this.task = task;
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
		task.gpsController.stop();
		dialog.dismiss();
		Talnolor.showScreen(task.pendingScreen);
	}
}
