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
		dialog = new WaitDialog(question, task, returnScreen);
		Talnolor.showScreen(dialog);
	}

	public void setMaxLength(int len) {
		if (dialog != null)
			dialog.setMaxLength(len);
	}

	public void setCursor(int offset) {
		if (dialog != null)
			dialog.setCursor(offset);
	}

	public void reset() {
		if (dialog != null)
			dialog.reset();
	}

	public void clear() {
		if (dialog != null)
			dialog.clear();
	}

	public void setMode(int mode) {
		if (dialog != null)
			dialog.setMode(mode);
	}

	public void setText(String s) {
		setLabel(s);
		if (dialog != null)
			dialog.setText(s);
	}

	public void setValue(String value) {
		if (dialog != null)
			dialog.setValue(value);
	}

	public boolean isEditable() {
		return dialog != null && dialog.isEditable();
	}
}
