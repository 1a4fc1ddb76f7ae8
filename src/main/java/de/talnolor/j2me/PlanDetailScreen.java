/*
 * Builds a screen with the location's name as its header and one non-selectable row per plan
 * entry, each showing its full text; the back command returns to the parent screen given to the
 * constructor.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists the station plan entries of a location from the "lageplan" table: one row per entry
 * "&lt;id&gt;_&lt;n&gt;_&lt;CNF_LANG_KEY2&gt;", n counting from 0 up to the first missing one.
 */
public class PlanDetailScreen extends ContentPage implements CommandListener {
	private final Screen parentScreen;

	public PlanDetailScreen(LocationItem location, Hashtable plans, Screen parent) {
		parentScreen = parent;
		addCommand(backCommand);
		setCommandListener(this);
		setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), location.getName()));
		Vector rows = new Vector();
		String suffix = "_" + LocalizedTexts.translate("CNF_LANG_KEY2");
		// Keys are location.getLength() + "_" + n + suffix, and the first missing n ends the list,
		// so a gap hides all later entries. Example: entries for n = 0 and 1 but none for 2 give
		// two rows.
		for (int i = 0; plans.get(location.getLength() + "_" + i + suffix) != null; i++) {
			SelectableTextRow row = new SelectableTextRow((String) plans.get(location.getLength() + "_" + i + suffix));
			row.setShowAllText(true);
			row.setSelectMode("no select");
			rows.addElement(row);
		}
		SelectableTextRow[] tabs = new SelectableTextRow[rows.size()];
		rows.copyInto(tabs);
		setTabs(tabs);
	}

	public void onCommand(Command c, Screen s) {
		if (c == backCommand)
			Talnolor.showScreen(parentScreen);
	}
}
