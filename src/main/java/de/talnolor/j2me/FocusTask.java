/*
 * Skips requestFocus when the view already has focus, so repeated posts cause no extra focus
 * change.
 */
package de.talnolor.j2me;

import android.view.View;

/**
 * Posted to the UI thread to move the focus to the view of the selected row.
 */
class FocusTask implements Runnable {
	final View view;

	FocusTask(View view) {
		this.view = view;
	}

	@Override
	public void run() {
		if (!view.hasFocus())
			view.requestFocus();
	}
}
