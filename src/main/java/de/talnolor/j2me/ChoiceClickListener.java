/*
 * Passes a choice made in an Android list dialog to the page's command listener as the Command
 * stored at the clicked index of items. If the page has no listener, the click is dropped.
 */
package de.talnolor.j2me;

import android.content.DialogInterface;

import java.util.Vector;

import de.talnolor.android.map.Command;

class ChoiceClickListener implements DialogInterface.OnClickListener {
	
	final ContentPage owner;
	final Vector items;
	
	ChoiceClickListener(ContentPage owner, Vector items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int item) {
		if (owner.getCommandListener() != null) {
			owner.getCommandListener().onCommand((Command) items.elementAt(item), owner);
		}
	}
}
