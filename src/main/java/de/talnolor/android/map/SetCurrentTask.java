/*
 * Stores a changed screen request as the navigator's next screen and starts a thread that
 * schedules the switch on the UI thread.
 */
package de.talnolor.android.map;

/**
 * sets the current displayed screen
 * 
 */
class SetCurrentTask implements Runnable {
	final Navigator navigator;

	final Screen screen;

	SetCurrentTask(Navigator navigator, Screen screen) {
		this.navigator = navigator;
		this.screen = screen;
	}

	public void run() {
		if (this.screen != this.navigator.next) {
			this.navigator.next = this.screen;

			new Thread(new ShowTask(this)).start();
		}
	}
}
