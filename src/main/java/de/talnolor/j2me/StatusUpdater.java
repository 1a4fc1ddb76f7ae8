/*
 * Reads the owner's fields each time it runs, so the same instance can run again after every
 * change to them.
 */
package de.talnolor.j2me;

/**
 * Runs on the UI thread and fills the wait dialog's labels: the question or task text, the
 * current message, the progress in percent over all nested levels and the abort or last toast.
 */
class StatusUpdater implements Runnable {

	final WaitDialog owner;

	StatusUpdater(WaitDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.bodyView.setText(owner.body);
		owner.message.setText(owner.messageText != null ? owner.messageText : "");
		// Each level splits one step of the level below it, e.g. {1,4} then {1,2} gives 37 %.
		double done = 0, part = 1;
		for (int i = 0; i < owner.progressStack.size(); i++) {
			int[] level = (int[]) owner.progressStack.elementAt(i);
			part /= Math.max(level[1], 1);
			done += part * Math.min(level[0], level[1]);
		}
		// The percent shows only in state 1, and state 2 replaces the status line with the abort
		// text. A level with total 0 counts as one step, and a done count above the total is
		// capped at it.
		owner.detail.setText(owner.state == 1 ? (int) (done * 100) + " %" : "");
		owner.status.setText(owner.state == 2 ? LocalizedTexts.translate("CMD_ABORT") : owner.text);
	}
}
