/*
 * A selectable text row that creates a WaitDialog for each question and forwards every progress
 * call to it. Before showQuestion nothing is forwarded, so the progress methods do nothing and
 * isCancelled answers false.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

/**
 * A row that asks whether to go online and then reports the progress of the task. The question
 * and the progress are shown in a wait dialog; the row mirrors the current progress message.
 */
public class ChoiceItem extends SelectableTextRow implements ExtendedEditor {
	private CommandListener listener = null;
	private WaitDialog dialog = null;

	public ChoiceItem(MenuIcon icon, String label, String hint) {
		this(icon, label, hint, false);
	}

	public ChoiceItem(MenuIcon icon, String label, String hint, boolean standalone) {
		// A null icon gives no icon array, and a null label becomes the empty string.
		super(icon != null ? new MenuIcon[] { icon } : null, null,
				new String[] { label != null ? label : "" }, hint, null);
	}

	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * Asks the question; once it is confirmed task runs with this row as its progress, a cancel
	 * returns to returnScreen. The dialog skips the question while asking is switched off.
	 */
	public void showQuestion(String question, Runnable task, Screen returnScreen, boolean ask) {
		// Each call replaces the dialog; later progress calls reach only the newest one.
		dialog = new WaitDialog(question, task, returnScreen);
		Talnolor.showScreen(dialog);
	}

	public void beginSteps(int count) {
		if (dialog != null)
			dialog.beginSteps(count);
	}

	public void setProgress(int progress) {
		if (dialog != null)
			dialog.setProgress(progress);
	}

	public void endSteps() {
		if (dialog != null)
			dialog.endSteps();
	}

	public void step() {
		if (dialog != null)
			dialog.step();
	}

	public void advance(int steps) {
		if (dialog != null)
			dialog.advance(steps);
	}

	public void setText(String s) {
		// The row label changes even before any dialog exists.
		setLabel(s);
		if (dialog != null)
			dialog.setText(s);
	}

	public void showMessage(String text) {
		if (dialog != null)
			dialog.showMessage(text);
	}

	public boolean isCancelled() {
		// False until a dialog exists, then whatever that dialog reports.
		return dialog != null && dialog.isCancelled();
	}
}
