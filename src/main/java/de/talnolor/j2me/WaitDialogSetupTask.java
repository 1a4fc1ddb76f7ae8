/*
 * Builds the WaitDialog's ButtonDialog on the UI thread and initializes the owner's dialog state.
 * It adds a back button, plus a second button when a button text is given, and wraps the owner's
 * layout. It then creates the Dialog with the owner's title and cancel listener and registers the
 * ok and cancel commands. Finally it prepares the message list and toast, sets state 0 and pushes
 * the base progress level that endSteps later advances.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Vector;

import de.talnolor.android.ButtonDialog;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.CommandListener;

class WaitDialogSetupTask implements Runnable {
	
	final WaitDialog owner;
	/**
	 * Holds the optional extra button's label, not the dialog title.
	 */
	final String title;
	final long timeout;
	final String extraText;
	final DialogInterface.OnCancelListener cancelListener;
	final CommandListener listener;
	
	WaitDialogSetupTask(WaitDialog owner, String buttonText, long timeout, String buttonMessage, DialogInterface.OnCancelListener cancelListener, CommandListener commandListener) {
		this.owner = owner;
		this.title = buttonText;
		this.timeout = timeout;
		this.extraText = buttonMessage;
		this.cancelListener = cancelListener;
		this.listener = commandListener;
	}

	@Override
	public void run() {
		owner.buttonDialog = new ButtonDialog(BaseMapActivity.activity);

		// Abbrechen Button und Text
		owner.buttonDialog.addButton(LocalizedTexts.translate("CMD_BACK"),
				new CancelClickListener(this));

		// Without a button text, timeout and extraText are never used.
		if (title != null) {
			owner.buttonDialog.addButton(title,
					new ConfirmClickListener(this), timeout, extraText);
		}

		owner.buttonDialog.setContent(owner.layout);

		owner.dialog = owner.buttonDialog.create();
		owner.dialog.setTitle(owner.title);
		owner.dialog.setOnCancelListener(cancelListener);

		// onCommand removes both commands once the task starts.
		owner.addCommand(owner.a_ok);
		owner.addCommand(owner.a_cancel);
		owner.setCommandListener(listener);

		// setze Liste f¸r Toast Message
		owner.messages = new Vector(5);
		// setSize(5) fills five null slots, so lastElement starts as null.
		owner.messages.setSize(5);
		owner.toast = Toast.makeText(BaseMapActivity.activity, "", //$NON-NLS-1$
				Toast.LENGTH_SHORT);
		// Ausgangszustand
		owner.state = 0;
		// Base progress level; reset of later levels advances this one.
		owner.beginSteps(1);
	}

}
