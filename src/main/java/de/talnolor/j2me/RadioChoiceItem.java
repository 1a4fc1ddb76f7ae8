/*
 * A text row drawn as a radio button; rows that share one Vector form a group in which checking
 * one unchecks the others. Each row adds itself to the group in its constructor. The row whose
 * value equals the default, or the first row added to the group, checks itself there. Checking
 * always goes through rebuildViews, which updates the flags, tags and buttons of every member.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import de.talnolor.android.ViewFactory;
import de.talnolor.android.app.BaseMapActivity;

import java.util.Vector;

/**
 * Implementation einer Radiobox mit Text, wobei mehere TextItems zu einer
 * Choise-Group zusammengefügt werden können.
 */
public class RadioChoiceItem extends SelectableTextRow implements View.OnClickListener {
	private String groupValue;
	private RadioButton radioButton = null;
	private String label;
	private Vector groupMembers;
	private boolean checked = false;

	public RadioChoiceItem(String value, String selectmode, String groupvalue,
			String defaultobj, Vector group) {
		super(value);
		setGroup("NO_SELECT");
		this.label = value;
		setSelectMode(selectmode);
		groupValue = groupvalue;
		groupMembers = group;
		groupMembers.addElement(this);

		// group.size() is 1 only for the first member, so that member starts checked. A later
		// default member then unchecks it through rebuildViews.
		if (groupValue.equals(defaultobj) || group.size() == 1)
			rebuildViews();
	}

	public RadioButton getRadioButton() {
		return radioButton;
	}

	@Override
	public LinearLayout createLayout(int id) {
		LinearLayout mainLayout = new LinearLayout(BaseMapActivity.activity);
		mainLayout.setGravity(Gravity.CENTER_VERTICAL);
		mainLayout.setId(id);

		radioButton = ViewFactory.createRadioButton(label);
		// The button copies the checked flag when the layout is built, so a check made before the
		// view exists still shows.
		radioButton.setChecked(checked);

		mainLayout.addView(radioButton, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		setRowLayout(mainLayout);
		setMainLayout(mainLayout);
		return mainLayout;
	}

	/**
	 * Members whose groupValue equals this one's get that value as their tag. All others are
	 * unchecked and have their tag and button cleared. Only this row's own checked flag is set to
	 * true.
	 */
	void rebuildViews() {
		checked = true;
		for (int i = 0; i < groupMembers.size(); i++) {
			RadioChoiceItem t = (RadioChoiceItem) groupMembers.get(i);
			if (!t.groupValue.equals(groupValue)) {
				t.checked = false;
				t.setTag(null);
				if (t.getRadioButton() != null)
					t.getRadioButton().setChecked(false);
			} else {
				t.setTag(t.groupValue);
			}
		}
	}

	@Override
	public void attachListener(ContentPage cp) {
		super.attachListener(cp);
		radioButton.setOnClickListener(this);
		// The button is disabled while the page is refreshing.
		radioButton.setEnabled(!cp.isRefreshing());
	}

	@Override
	public void onClick(View v) {
		rebuildViews();
	}

	@Override
	public boolean isSelectable() {
		return false;
	}
}
