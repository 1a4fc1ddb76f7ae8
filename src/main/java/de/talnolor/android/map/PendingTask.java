/*
 * Starts the navigator's pending task on a new thread only while the activity is resumed, then
 * clears it so it runs once.
 */
package de.talnolor.android.map;

import de.talnolor.android.app.BaseMapActivity;

class PendingTask implements Runnable {
	final Navigator navigator;

	PendingTask(Navigator navigator) {
		this.navigator = navigator;
	}

	public void run() {
		if (BaseMapActivity.resumed && this.navigator.pendingTask != null) {
			(new Thread(this.navigator.pendingTask)).start();
			this.navigator.pendingTask = null;
		}
	}
}
