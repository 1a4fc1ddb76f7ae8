/*
 * A row wrapping one CheckBox whose state is mirrored into the row tag. The checked field keeps
 * that state while no box exists and is copied into each newly built box.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.app.BaseMapActivity;

/**
 * A check box with text. The tag is {value, "1"} while checked and {value, "0"} otherwise.
 */
public class CheckBoxItem extends SelectableTextRow implements View.OnClickListener {
	private CheckBox checkBox = null;
	private String label;
	private String value;
	private boolean checked = false;

	public CheckBoxItem(String label, String selectmode, String value) {
		super(label);
		setGroup("NO_SELECT");
		this.label = label;
		this.value = value;
		setSelectMode(selectmode);
		setTag(new String[] { value, "0" });
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		setTag(new String[] { value, checked ? "1" : "0" });
		// The box exists only after createLayout.
		if (checkBox != null)
			checkBox.setChecked(checked);
	}

	@Override
	public LinearLayout createLayout(int id) {
		LinearLayout mainLayout = new LinearLayout(BaseMapActivity.activity);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.setId(id);

		checkBox = ViewFactory.createCheckBox(label);
		checkBox.setChecked(checked);

		mainLayout.addView(checkBox, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		setRowLayout(mainLayout);
		setMainLayout(mainLayout);
		return mainLayout;
	}

	@Override
	public void attachListener(ContentPage cp) {
		super.attachListener(cp);
		// createLayout must have run first, since checkBox is set there; while the page refreshes
		// the box is disabled.
		checkBox.setOnClickListener(this);
		checkBox.setEnabled(!cp.isRefreshing());
	}

	@Override
	public void onClick(View v) {
		// By the time onClick runs the box has already toggled, so isChecked gives the new state
		// and setChecked only updates the tag and the field.
		setChecked(checkBox.isChecked());
	}

	@Override
	public boolean isSelectable() {
		return false;
	}
}
