/*
 * Shows the toast and rotates the owner's list of last messages: the oldest entry is dropped and
 * the text appended, so the list keeps its size and must not be empty.
 */
package de.talnolor.j2me;

/**
 * Runs on the UI thread: shows one toast of the wait dialog and keeps its text as the newest of
 * the last messages.
 */
class ToastShower implements Runnable {

	final WaitDialog owner;
	final String text;

	ToastShower(WaitDialog owner, String text) {
		this.owner = owner;
		this.text = text;
	}

	@Override
	public void run() {
		owner.toast.setText(text);
		owner.toast.show();
		owner.text = text;
		owner.messages.removeElementAt(0);
		owner.messages.addElement(text);
	}
}
