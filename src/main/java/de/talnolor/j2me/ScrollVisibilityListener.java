/*
 * Walks the page's refreshable SelectableTextRows whenever the value changes and calls onDetached
 * on each row whose layout overlaps the scroll view's visible window.
 */
package de.talnolor.j2me;

import android.view.View;

class ScrollVisibilityListener implements ValueListener {
	
	final ContentPage owner;
	
	ScrollVisibilityListener(ContentPage owner) {
		this.owner = owner;
	}

	@Override
	public void onValueChanged(int value) {
		for (int i = 0; i < owner.refreshables.size(); i++) {
			SelectableTextRow m = ((SelectableTextRow) owner.refreshables.elementAt(i));
			View child = m.getMainLayout();
			
			// Nur Zeilen im sichtbaren Bereich
			if (child != null && child.getBottom() > owner.scrollView.getScrollY() &&
					child.getTop() < owner.scrollView.getScrollY() + owner.scrollView.getHeight()) {
				// A row overlaps when its bottom is below scrollY and its top is above scrollY
				// plus the view height. For example, with scrollY 100 and height 400, a row
				// spanning 480 to 520 qualifies. Rows with a null layout are skipped.
				m.onDetached();
			}
		}	
	}
}
