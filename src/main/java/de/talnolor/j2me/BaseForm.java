/*
 * Adds a header area and a set of shared commands to a ContentPage. The header is rebuilt on the
 * UI thread by FormHeaderTask when the header row, the title visibility or the filter text
 * changes, and each time the form is shown. Filter edits reach the page's command listener through
 * the TextWatcher callbacks, and hiding the form saves its state.
 */
package de.talnolor.j2me;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;

/**
 * A content page with a header above its rows: an optional header row and, while sortActive is
 * set, a filter text field. Every change of the filter text fires searchCommand to the command
 * listener.
 */
public abstract class BaseForm extends ContentPage implements ValueListener, TextWatcher {

	/** fired by input fields when their text changes */
	public static final Command CMD_CHANGED = new Command("", Command.SCREEN, 2);
	/** fired by the date/time panel when departure/arrival changes */
	public static final Command CMD_DEPARTURE_CHANGED = new Command("", Command.SCREEN, 2);

	protected final Command returnCommand = new Command(
			LocalizedTexts.translate("CMD_BACK"), Command.BACK, 1);
	protected final Command timeCommand = new Command(
			LocalizedTexts.translate("TIM_NOW"), Command.SCREEN, 4);
	/** the same command as CMD_CHANGED: a changed input field makes the form refresh */
	protected final Command refreshCommand = CMD_CHANGED;
	/**
	 * These three share label, type and priority but are told apart by identity, like all
	 * commands.
	 */
	protected final Command searchCommand = new Command("", Command.SCREEN, 2);
	protected final Command clearCommand = new Command("", Command.SCREEN, 2);
	protected final Command selectCommand = new Command("", Command.SCREEN, 2);

	/** shows the filter text field */
	protected boolean sortActive = false;

	LinearLayout header;
	/** created on the UI thread when first shown */
	EditText filterField = null;
	SelectableTextRow headerRow = null;
	boolean titleVisible = true;

	public BaseForm() {
		super();
		header = new LinearLayout(BaseMapActivity.activity);
		header.setOrientation(LinearLayout.VERTICAL);
		// Index 0 keeps the header above any rows added to rootLayout later.
		rootLayout.addView(header, 0, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Hook for subclasses that set up their form before adding commands. */
	protected void initialize() {
	}

	/** Redraws the form; subclasses recompute their rows first. */
	public void refresh() {
		invalidateView();
	}

	/** Stores the form's entries; called whenever the form is hidden. */
	public void saveState() {
	}

	public Talnolor getTalnolor() {
		return Talnolor.instance;
	}

	public void onValueChanged(int value) {
	}

	public void setTitleVisible(boolean visible) {
		titleVisible = visible;
		BaseMapActivity.activity.runOnUiThread(new FormHeaderTask(this, null));
	}

	/** Sets the header row (the logo title row). */
	protected void setHeaderRow(SelectableTextRow row) {
		headerRow = row;
		row.setGroup("TITLE");
		BaseMapActivity.activity.runOnUiThread(new FormHeaderTask(this, null));
	}

	protected String getInputText() {
		// Before the field exists the text is empty.
		return filterField != null ? filterField.getText().toString() : "";
	}

	/** Replaces the filter text, which fires searchCommand. */
	protected void setInputText(String text) {
		// A text given here makes FormHeaderTask create the field even with sortActive off; the
		// field then holds the text but is not added to the header.
		BaseMapActivity.runOnUiThreadAndWait(new FormHeaderTask(this, text));
	}

	protected void moveCaret(int position) {
		// Positions past the end are clamped: 10 with the text abc puts the caret at 3.
		if (filterField != null)
			filterField.setSelection(Math.min(position, filterField.length()));
	}

	/** Deletes up to count characters before the caret. */
	protected void deleteChars(int count) {
		if (filterField == null)
			return;
		// With no selection getSelectionStart is -1, which is taken as 0. Example: caret 5 and
		// count 3 delete characters 2 to 4; count 7 deletes 0 to 4.
		int caret = Math.max(filterField.getSelectionStart(), 0);
		filterField.getText().delete(Math.max(caret - count, 0), caret);
	}

	@Override
	protected void onShow() {
		super.onShow();
		BaseMapActivity.activity.runOnUiThread(new FormHeaderTask(this, null));
	}

	@Override
	protected void onHide() {
		super.onHide();
		saveState();
	}

	public void afterTextChanged(Editable s) {
		// Every edit fires, including text set from code; with no listener the change goes
		// unreported.
		if (getCommandListener() != null)
			getCommandListener().onCommand(searchCommand, this);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
