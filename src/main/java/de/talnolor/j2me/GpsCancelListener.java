/*
 * Runs when the GPS progress dialog is cancelled, as cancelProgressDialog does, with the same
 * effect as the abort button.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

class GpsCancelListener implements DialogInterface.OnCancelListener {
	final GpsPositionTask task;

	GpsCancelListener(GpsPositionTask task) {
		this.task = task;
	}

	@Override
    public void onCancel(DialogInterface dialog) {
		task.gpsController.stop();
		dialog.dismiss();
		Talnolor.showScreen(task.pendingScreen);
	}
}
