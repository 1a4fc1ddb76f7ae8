// Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves:
// the activity base that a MapView needs; here a plain Activity.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	public MapActivity() {
	}

	protected abstract boolean isRouteDisplayed();
}
