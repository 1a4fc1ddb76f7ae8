/*
 * Timer task that hands its value to a ValueListener on the UI thread instead of the timer thread.
 */
package de.talnolor.j2me;

import java.util.TimerTask;

import de.talnolor.android.app.BaseMapActivity;

public class TimerCallbackTask extends TimerTask {
	ValueListener callback;
	int value = 0;

	public TimerCallbackTask(final ValueListener l, final int value) {
		callback = l;
		this.value = value;
	}

	public TimerCallbackTask(final ValueListener l) {
		this(l, 0);
	}

	@Override
	public void run() {
		// Each run posts a new CallbackRunnable, which reads callback and value only when it
		// executes.
		BaseMapActivity.activity.runOnUiThread(new CallbackRunnable(this));
	}
}
