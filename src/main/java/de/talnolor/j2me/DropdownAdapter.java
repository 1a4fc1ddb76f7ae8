/*
 * Wraps LocationItems in an ArrayAdapter that uses the platform's one-line drop-down layout
 * against the shared activity.
 */
package de.talnolor.j2me;

import android.widget.ArrayAdapter;

import de.talnolor.android.app.BaseMapActivity;

/**
 * Drop-down list of stored locations for an input field, filtered by the typed name prefix.
 */
public class DropdownAdapter extends ArrayAdapter<LocationItem> {

	public DropdownAdapter(LocationItem[] items) {
		// ArrayAdapter filters and shows items by their toString, so LocationItem's text decides
		// what a typed prefix matches.
		super(BaseMapActivity.activity, android.R.layout.simple_dropdown_item_1line, items);
	}

	/** One location per name. */
	public static LocationItem[] createItems(String[] names) {
		LocationItem[] items = new LocationItem[names.length];
		for (int i = 0; i < names.length; i++)
			items[i] = new LocationItem(names[i]);
		return items;
	}

	/** The location at this position of the filtered list. */
	public LocationItem getItemAt(int position) {
		return getItem(position);
	}
}
