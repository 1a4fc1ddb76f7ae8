/*
 * Launches the app with view intents that carry geo and map-link URIs, and checks how the request
 * screen's start and target fields are filled. This is checked at launch and again when a new
 * intent reaches the running activity. newIntent delivers each later URI through the controller's
 * pause, new-intent and resume steps, then waits for the request screen. text reads a named input
 * field of that screen through the harness.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.talnolor.android.map.Screen;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntentTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void geoAndMapLinkIntentsPrefillTheRequestAtStartAndLater() throws Exception {
		// A geo URI with a query names the target that should be prefilled.
		ActivityController<Talnolor> c = AppHarness.launch(view("geo:50.2,8.75?q=Bergheim"));
		// For at most 20 s, dismisses any first-start dialog until the request screen shows. The
		// dialog field is checked for null before its button is pressed.
		for (long end = System.currentTimeMillis() + 20000; !(AppHarness.current() instanceof ConnectionRequestScreen)
				&& System.currentTimeMillis() < end; AppHarness.waitFor(Screen.class)) {
			if (AppHarness.current() instanceof MessageDialog && ((MessageDialog) AppHarness.current()).dialog != null) {
				((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
		}
		AppHarness.waitFor(ConnectionRequestScreen.class);
		ConnectionRequestScreen crs = (ConnectionRequestScreen) AppHarness.current();
		assertEquals("Bergheim", text(crs, "targetStation"));

		// A map link: a start that is no coordinate stays text, a named coordinate that is a known
		// station gives that station.
		newIntent(c, "http://maps.google.com/maps?saddr=Talnolor+Hbf&daddr=50.35,8.9(Seestadt)");
		assertEquals("Talnolor Hbf", text(crs, "startStation"));
		assertEquals("Seestadt", text(crs, "targetStation"));

		// A geo point without a name becomes a stored coordinate target.
		newIntent(c, "geo:50.0,8.5");
		String target = text(crs, "targetStation");
		assertTrue(target, target.startsWith(LocalizedTexts.translate("NAVIGATION_TARGET") + " "));
		// Coordinates are kept as degrees times a million, x for longitude and y for latitude. So
		// 8.5 becomes 8500000 and 50.0 becomes 50000000.
		assertEquals(8500000, StationStore.findStation(target).getX());
		assertEquals(50000000, StationStore.findStation(target).getY());

		// Text that is no coordinate leaves the request as it was.
		newIntent(c, "geo:somewhere");
		// The target still holds the stored coordinate from the previous intent.
		assertEquals(target, text(crs, "targetStation"));
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	private static void newIntent(ActivityController<Talnolor> c, String uri) {
		// The activity is paused before the new intent and resumed after it, the order the
		// controller needs for a running activity.
		c.pause();
		c.newIntent(view(uri));
		c.resume();
		AppHarness.waitFor(ConnectionRequestScreen.class);
	}

	private static String text(ConnectionRequestScreen crs, String name) throws Exception {
		return ((InputField) AppHarness.get(crs, name)).getText();
	}
}
