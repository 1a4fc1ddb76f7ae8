/*
 * Runnable that redraws a screen's view when posted to the UI thread.
 */
package de.talnolor.android.map;

/**
 * invalidates View objects
 * 
 */
class InvalidateTask implements Runnable {
	final ViewScreen screen;

	InvalidateTask(ViewScreen screen) {
		this.screen = screen;
	}

	public void run() {
		screen.getView().invalidate();
	}
}
