/*
 * Runs on the Timer's own thread once the delay ends. It filters the view's current text only if
 * it is at least getThreshold() long, then cancels the view's timer.
 */
package de.talnolor.android;

import java.util.TimerTask;

class FilterTimerTask extends TimerTask {
	final DelayedCompletionView view;

	FilterTimerTask(DelayedCompletionView view) {
		super();
		this.view = view;
	}
	
	@Override
	public void run() {
		if (view.getText().length() >= view.getThreshold())
		  view.performFiltering(view.getText(), 0);
		view.delayTimer.cancel();
	}
}
