/*
 * Runs on the UI thread to wait for a GPS fix. It opens an indeterminate, cancelable progress
 * dialog stored in LocationMenu.progressDialog, and its cancel and abort listeners stop the
 * tracker and return to pendingScreen. It then starts tracking with a GpsFixListener, which passes
 * the fix to resultListener with requestCode.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Screen;

final class GpsPositionTask implements Runnable {
	final Screen pendingScreen;
	final LocationTracker gpsController;
	final ItemListener resultListener;
	final int requestCode;

	GpsPositionTask(Screen pendingScreen, LocationTracker gpsController, ItemListener resultListener,
	        int requestCode)
    {
		this.pendingScreen = pendingScreen;
		this.gpsController = gpsController;
		this.resultListener = resultListener;
		this.requestCode = requestCode;
	}

	@Override
	public void run() {
		LocationMenu.pendingScreen = pendingScreen;
		LocationMenu.progressDialog = new ProgressDialog(BaseMapActivity.activity, 0);
		LocationMenu.progressDialog.setTitle(LocalizedTexts.translate("GPS_POS"));
		LocationMenu.progressDialog.setMessage(LocalizedTexts.translate("GPS_PROC"));
		LocationMenu.progressDialog.setCancelable(true);
		LocationMenu.progressDialog.setOnCancelListener(new GpsCancelListener(this));
		LocationMenu.progressDialog.setIndeterminate(true);
		LocationMenu.progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, LocalizedTexts.translate("CMD_ABORT"),
				new GpsAbortListener(this));
		LocationMenu.progressDialog.show();
		// Tracking starts only after the dialog is stored, because GpsFixListener ignores fixes
		// while LocationMenu.progressDialog is null.
		gpsController.startWithAccuracy(-1, 1000, 60000, new GpsFixListener(this));
	}
}
