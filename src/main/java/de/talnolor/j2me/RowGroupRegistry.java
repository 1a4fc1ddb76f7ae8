/*
 * Resolves a row group's seven resource ids once, caches them per group and alternate flag, and
 * passes them to the row's setters on every register call. Lookups go by resource name through
 * BaseMapActivity.activity, so that activity must be set before the first register of each group.
 */
package de.talnolor.j2me;

import android.content.res.Resources;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.railteam.R;

import java.util.Hashtable;

/**
 * Applies the style of a row group to a row. A group's style is read from the resources named
 * after the group: drawable &lt;group&gt; (or &lt;group&gt;_ALT for alternate rows) as background,
 * color &lt;group&gt;, drawable &lt;group&gt;_ICON as arrow icon and the layout values of the types
 * fillContent, gravityLeft, alignVertical and alignText. What a group lacks comes from TA_DEF and
 * the DEFAULT values; a row always gets a text colour.
 */
final class RowGroupRegistry {

	private static RowGroupRegistry instance = null;

	/** group name (plus "/alt") to the resolved resource ids */
	private Hashtable styles = new Hashtable();

	static synchronized RowGroupRegistry getInstance() {
		if (instance == null)
			instance = new RowGroupRegistry();
		return instance;
	}

	void register(SelectableTextRow row, String group, boolean alternate) {
		String key = alternate ? group + "/alt" : group;
		int[] style = (int[]) styles.get(key);
		if (style == null) {
			// Example: alternate rows of group "HEAD" try drawable HEAD_ALT, then HEAD. Background
			// and icon stay 0 when no drawable exists, while the colour and layout values fall
			// back to TA_DEF and the DEFAULT ids.
			int background = alternate ? find(group + "_ALT", "drawable", 0) : 0;
			style = new int[] { background != 0 ? background : find(group, "drawable", 0),
					find(group, "color", R.color.TA_DEF), find(group + "_ICON", "drawable", 0),
					find(group, "fillContent", R.fillContent.DEFAULT),
					find(group, "gravityLeft", R.gravityLeft.DEFAULT),
					find(group, "alignVertical", R.alignVertical.DEFAULT),
					find(group, "alignText", R.alignText.DEFAULT) };
			// Cached ids are never looked up again, so resources are resolved only on the first
			// register of each key.
			styles.put(key, style);
		}
		row.setBackgroundRes(style[0]);
		row.setColorRes(style[1]);
		row.setIconRes(style[2]);
		row.setFillContentRes(style[3]);
		row.setGravityLeftRes(style[4]);
		row.setAlignVerticalRes(style[5]);
		row.setTextAlignRes(style[6]);
	}

	/**
	 * getIdentifier returns 0 for an unknown name, and that 0 is mapped to fallback.
	 */
	private static int find(String name, String type, int fallback) {
		Resources res = BaseMapActivity.activity.getResources();
		int id = res.getIdentifier(name, type, BaseMapActivity.activity.getPackageName());
		return id != 0 ? id : fallback;
	}
}
