/*
 * Delivers the owner task's current value to its listener when run.
 */
package de.talnolor.j2me;

class CallbackRunnable implements Runnable {
	final TimerCallbackTask owner;

	CallbackRunnable(TimerCallbackTask parent) {
		owner = parent;
	}

	@Override
	public void run() {
		owner.callback.onValueChanged(owner.value);
	}

}
