/*
 * Builds a composite row from two horizontal strips of SelectableTextRow items separated by a
 * divider image. Above the strips sits a flag icon shown only when highlighted, and below them an
 * arrow icon shown only when the row has an icon. createLayout creates all the views, stores them
 * in the inherited rowLayout, mainLayout, arrowIcon and flagIcon fields, and restyles the given
 * items. A click on the last top item sends the stored command to the stored listener.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.railteam.R;

public final class InfoBoxView extends SelectableTextRow {
	/**
	 * Items for the upper and lower strips; either may be null for an empty strip.
	 */
	SelectableTextRow[] topRow = null;
	SelectableTextRow[] bottomRow = null;
	/**
	 * Command sent to commandListener on a click, with no screen passed.
	 */
	private Command target;
	private CommandListener commandListener;

	public InfoBoxView(final SelectableTextRow[] topItems,
			final SelectableTextRow[] bottomItems, final Command cmd, final CommandListener l) {
		super("");
		topRow = topItems;
		bottomRow = bottomItems;
		target = cmd;
		commandListener = l;
	}

	/**
	 * Every created view, including the children built by the items, gets the same id.
	 */
	@Override
	public LinearLayout createLayout(final int id) {
		rowLayout = new LinearLayout(BaseMapActivity.activity);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		rowLayout.setGravity(Gravity.LEFT);
		rowLayout.setId(id);// Take Id from parameter
		final int backgroundRes = getBackgroundRes();
		if (backgroundRes != 0) {
			rowLayout.setBackgroundResource(backgroundRes);
		}

		// create top infobox
		final LinearLayout topRowLayout = new LinearLayout(
				BaseMapActivity.activity);
		topRowLayout.setGravity(Gravity.CENTER_VERTICAL);
		topRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		if (topRow != null) {
			for (int i = 0; i < topRow.length; i++) {
				// Every item is restyled with the TA_EMPTY group and label color 0xFFFFFF before
				// its layout is built.
				topRow[i].setGroup("TA_EMPTY");
				topRow[i].setLabelColors(new int[] { 0xFFFFFF });
				// Top items other than the last get the hint "  " when they have none.
				if (i < topRow.length - 1 && topRow[i].getHints() == null) {
					topRow[i].setHints(new String[] { "  " });
				}
			}
			// Width 0 with weight 1 makes the first and middle items share the width the last item
			// leaves; with three items, items 0 and 1 each get half of it.
			topRowLayout.addView(
					topRow[0].createLayout(id),
					new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			// Middle items run from index 1 to length - 2, so with one or two items this loop adds
			// nothing.
			for (int i = 1; i < topRow.length - 1; i++) {
				topRowLayout.addView(
						topRow[i].createLayout(id),
						new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			// the last item keeps its own width and reacts to clicks
			if (topRow.length > 1) {
				topRowLayout.addView(topRow[topRow.length - 1]
						.createLayout(id), new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				// With a single top item no click listener is set, so the box does not react to
				// clicks.
				topRow[topRow.length - 1].getRowLayout().setOnClickListener(this);
			}
		}

		// create bottom infobox
		final LinearLayout bottomRowLayout = new LinearLayout(
				BaseMapActivity.activity);
		bottomRowLayout.setGravity(Gravity.CENTER_VERTICAL);
		bottomRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		if (bottomRow != null) {
			for (int i = 0; i < bottomRow.length; i++) {
				bottomRow[i].setGroup("TA_EMPTY");
				bottomRow[i].setLabelColors(new int[] { 0xFFFFFF });
			}

			// The lower strip uses the same weight split as the upper one but sets no click
			// listener and no placeholder hints.
			bottomRowLayout.addView(bottomRow[0].createLayout(id),
					new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			for (int i = 1; i < bottomRow.length - 1; i++) {

				bottomRowLayout.addView(
						bottomRow[i].createLayout(id),
						new LinearLayout.LayoutParams(0,
								LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			}
			// the last item keeps its own width
			if (bottomRow.length > 1) {
				bottomRowLayout.addView(bottomRow[bottomRow.length - 1]
						.createLayout(id), new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 0));
			}
		}
		// The divider is placed between the two strips.
		final ImageView divider = new ImageView(BaseMapActivity.activity);
		divider.setBackgroundResource(R.drawable.divider_infobox);

		// All three parts fill the parent width only when getFillContent() is true, otherwise they
		// wrap their content.
		rowLayout.addView(topRowLayout, new LinearLayout.LayoutParams(
				(getFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
								: LinearLayout.LayoutParams.WRAP_CONTENT),
				LinearLayout.LayoutParams.FILL_PARENT));
		rowLayout.addView(divider, new LinearLayout.LayoutParams(
				(getFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
								: LinearLayout.LayoutParams.WRAP_CONTENT),
				LinearLayout.LayoutParams.FILL_PARENT));
		rowLayout.addView(bottomRowLayout, new LinearLayout.LayoutParams(
				(getFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
								: LinearLayout.LayoutParams.WRAP_CONTENT),
				LinearLayout.LayoutParams.FILL_PARENT));

		// add additional arrow
		arrowIcon = new ImageView(BaseMapActivity.activity);
		// The arrow image is always created and only its visibility follows hasIcon().
		arrowIcon.setBackgroundResource(getIconRes());
		if (hasIcon()) {
			arrowIcon.setVisibility(View.VISIBLE);
		} else {
			arrowIcon.setVisibility(View.GONE);
		}

		final LinearLayout resultLayout = new LinearLayout(
				BaseMapActivity.activity);
		resultLayout.setOrientation(LinearLayout.VERTICAL);
		// The whole box aligns left or right as isGravityLeft() says.
		resultLayout.setGravity(isGravityLeft() ? Gravity.LEFT
								: Gravity.RIGHT);
		resultLayout.setId(id);
		flagIcon = new ImageView(BaseMapActivity.activity);
		flagIcon.setBackgroundResource(R.drawable.linered);
		if (isHighlighted()) {
			flagIcon.setVisibility(View.VISIBLE);
		} else {
			flagIcon.setVisibility(View.GONE);
		}
		// Index 0 puts the flag icon above the strips.
		resultLayout.addView(
				flagIcon,
				0,
				new LinearLayout.LayoutParams(
						(getFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
										: LinearLayout.LayoutParams.WRAP_CONTENT),
						LinearLayout.LayoutParams.WRAP_CONTENT));
		resultLayout.addView(
				rowLayout,
				new LinearLayout.LayoutParams(
						(getFillContent() ? LinearLayout.LayoutParams.FILL_PARENT
										: LinearLayout.LayoutParams.WRAP_CONTENT),
						LinearLayout.LayoutParams.FILL_PARENT));
		resultLayout.addView(
				arrowIcon,
				new LinearLayout.LayoutParams(
						(!getFillContent() ? LinearLayout.LayoutParams.WRAP_CONTENT
										: LinearLayout.LayoutParams.FILL_PARENT),
						LinearLayout.LayoutParams.WRAP_CONTENT));
		// The outer layout, not rowLayout, is what callers receive and what mainLayout holds.
		mainLayout = resultLayout;
		return mainLayout;
	}

	@Override
	public void onClick(final View view) {
		// The clicked view is ignored; every click sends the same command.
		commandListener.onCommand(target, null);
	}
}
