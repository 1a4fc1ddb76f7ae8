/*
 * Handles the back button of the wait dialog by storing result -1 and sending the abort command to
 * the owning WaitDialog.
 */
package de.talnolor.j2me;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
	
	final WaitDialogSetupTask owner;
	
	CancelClickListener(WaitDialogSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.owner.result = -1;
		owner.owner.onCommand(owner.owner.a_abort, owner.owner);
	}
}
