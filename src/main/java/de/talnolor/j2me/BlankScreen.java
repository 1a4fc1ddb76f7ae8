/*
 * Content page with no view: getView returns null, the constructor ignores all its arguments, and
 * getGpsSource always returns 1.
 */
package de.talnolor.j2me;

import android.view.View;
import de.talnolor.android.map.Screen;

public class BlankScreen extends ContentPage {
	public static int getGpsSource() {
		return 1;
	}

	@Override
	public View getView() {
		return null;
	}

	public BlankScreen(Screen parent, ItemListener l, int request, boolean gprs) {
	}

}
