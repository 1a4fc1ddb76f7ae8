package de.talnolor.android.map;

import de.talnolor.android.app.BaseMapActivity;

/**
 * indirection for further encapsulation of juggling with Android view
 * creation/destruction/...
 * 
 */
class ShowTask implements Runnable {
	final SetCurrentTask task;

	ShowTask(SetCurrentTask task) {
		this.task = task;
	}

	public void run() {
		// Leaves the UI thread and posts back to it, so the switch runs after work already queued
		// there.
		BaseMapActivity.activity.runOnUiThread(new SwitchScreenTask(this));
	}
}
