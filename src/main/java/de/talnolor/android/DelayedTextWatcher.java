/*
 * Restarts a delay on each edit that is not a completion. It cancels the view's pending timer and,
 * only while filtering is enabled, schedules a FilterTimerTask after the view's delayMillis.
 */
package de.talnolor.android;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class DelayedTextWatcher implements TextWatcher {
	final DelayedCompletionView view;

	DelayedTextWatcher(DelayedCompletionView view) {
		this.view = view;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void afterTextChanged(Editable s) {
		if (!view.isPerformingCompletion()) {
		  	// Cancelling first means a burst of typing within the delay ends in one filter run,
		  	// from the last edit.
		  	if (view.delayTimer != null)
		    		view.delayTimer.cancel();
		  	if (view.filterEnabled) {
		    		view.delayTimer = new Timer();
		    		view.delayTimer.schedule(new FilterTimerTask(view), view.delayMillis);
		  	}
		}
	}

}
