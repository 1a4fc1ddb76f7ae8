/*
 * Asks a yes/no question in an Android AlertDialog and reports the answer to a ChangeListener as
 * onChanged(true or false, requestId). The constructors register a positive ok Command and a
 * negative cancel Command, with the dialog itself as command listener. DialogBuilderTask then
 * creates the AlertDialog on the UI thread. Button clicks and cancelling are mapped back onto
 * those two Commands, so every answer path ends in onCommand.
 */
package de.talnolor.j2me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

/**
 * Dialog zur Best‰tigung eines Action's mit Ok und Abbrechen.
 *
 */
public final class QuitDialog extends Screen implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener, CommandListener {

	private Command okButton = null, cancelButton = null;
	private ChangeListener changeListener = null;
	private int requestId;

	AlertDialog dialog = null;

	public QuitDialog(ChangeListener listener, String title, String message,
			int requestId, String buttonOk, String buttonCancel) {
		this(listener, title, message, requestId, buttonOk, buttonCancel, false);
	}
	
	public QuitDialog(ChangeListener listener, String title, String message,
			int requestId, String buttonOk, String buttonCancel,
			boolean fromTimerThread) {

		okButton = new Command(buttonOk, Command.TYPE_POSITIVE, 1);
		addCommand(okButton);
		cancelButton = new Command(buttonCancel, Command.TYPE_NEGATIVE, 2);
		addCommand(cancelButton);
		setCommandListener(this);
		changeListener = listener;
		this.requestId = requestId;

		// Der Dialog wird immer im UI-Thread erzeugt
		BaseMapActivity.activity.runOnUiThread(new DialogBuilderTask(this, title, message, buttonOk, this, buttonCancel, this));
	}

	
	/**
	 * Confirmation dialog for YES/NO question.
	 * 
	 * @param changeListener
	 *            Listener for the answer.
	 * @param query
	 *            String with the query question.
	 * @param requestId
	 *            Integer for further identification of dialog calls.
	 */
	public QuitDialog(ChangeListener changeListener, String query, int requestId) {
		// Caption and button labels come from the LocalizedTexts keys for warning, yes and abort.
		this(changeListener, LocalizedTexts.translate("CAP_WARN"), query,
				requestId, LocalizedTexts.translate("CMD_YES"), //$NON-NLS-1$ //$NON-NLS-2$
				LocalizedTexts.translate("CMD_ABORT"));
	}

	public QuitDialog(ChangeListener listenerId, String message,
			int requestId, String buttonOk, String buttonCancel) {
		// Same as the main constructor, with the localized hint caption as title.
		this(listenerId, LocalizedTexts.translate("CAP_HINT"), message, requestId, buttonOk, buttonCancel); //$NON-NLS-1$

	}

	/**
	 * Commands of any other type are ignored. The listener passed to the constructor must not be
	 * null, since it is called here without a check.
	 */
	@Override
	public final void onCommand(Command command, Screen screen) {
		// FIXME Wird hier Screen screen gebraucht?
		if (command.getType() == Command.TYPE_POSITIVE)
			changeListener.onChanged(true, requestId);
		else if (command.getType() == Command.TYPE_NEGATIVE)
			changeListener.onChanged(false, requestId);
	}

	@Override
	public void onClick(DialogInterface dialog, int btnId) {
		// Any other button id produces no answer.
		if (btnId == DialogInterface.BUTTON_POSITIVE) {
			onCommand(okButton, QuitDialog.this);
		} else if (btnId == DialogInterface.BUTTON_NEGATIVE) {
			onCommand(cancelButton, QuitDialog.this);
		}
	}

	public boolean isCancelled() {
		return false;
	}

	/**
	 * Returns null until the UI-thread task posted by the constructor has run.
	 */
	@Override
	public Dialog getDialog() {
		return dialog;
	}

	@Override
	public View getView() {
		return null;
	}

	/**
	 * Cancelling the dialog reports false, the same as pressing the cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		onCommand(cancelButton, QuitDialog.this);
	}
}
