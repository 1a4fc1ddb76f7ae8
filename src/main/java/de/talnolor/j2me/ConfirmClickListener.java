/*
 * Handles the optional extra button of the wait dialog by storing result -2, which makes
 * WaitDialog.run call its click listener, then sending abort.
 */
package de.talnolor.j2me;

import android.view.View;

class ConfirmClickListener implements View.OnClickListener {
	
	final WaitDialogSetupTask owner;
	
	ConfirmClickListener(WaitDialogSetupTask owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.owner.result = -2;
		owner.owner.onCommand(owner.owner.a_abort, owner.owner);
	}
}
