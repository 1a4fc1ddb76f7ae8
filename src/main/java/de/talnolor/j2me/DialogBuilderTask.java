/*
 * Builds the QuitDialog's AlertDialog on the UI thread and stores it in the owner's dialog field.
 * QuitDialog posts this task from its constructor, so that field stays null until the task has
 * run.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.talnolor.android.app.BaseMapActivity;

/**
 * Erzeugt den AlertDialog eines QuitDialog im UI-Thread
 * 
 *
 */
class DialogBuilderTask implements Runnable {

	final String negativeText;
	final DialogInterface.OnCancelListener cancelListener;
	final String title;
	final String message;
	final String positiveText;
	final DialogInterface.OnClickListener positiveListener;
	final QuitDialog owner;
	
	DialogBuilderTask(QuitDialog owner, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnCancelListener cancelListener) {
		this.owner = owner;
		this.title = title;
		this.message = message;
		this.positiveText = positiveText;
		this.positiveListener = positiveListener;
		this.negativeText = negativeText;
		this.cancelListener = cancelListener;		
	}

	@Override
	public void run() {
		// The same listener serves both buttons, and QuitDialog.onClick tells them apart by
		// BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing the dialog without a button goes to the
		// cancel listener instead.
		owner.dialog = new AlertDialog.Builder(BaseMapActivity.activity)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(positiveText, positiveListener)
		.setNegativeButton(negativeText, positiveListener).setOnCancelListener(cancelListener)
		.create();
	}

	
}
