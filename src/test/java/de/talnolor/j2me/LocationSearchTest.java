/*
 * Checks the location search paths that fill a request row. These are typing in the finder, the
 * address and POI search screen, nearby search at a simulated GPS fix, and the local menu with its
 * radar, plan and departures. They also include a contact's address and a speech result, plus the
 * encoding and server-response parsing of locations. The UI tests begin with start, which resets
 * the position tracker and the orientation sensor's static instance. Most of them open the finder
 * through the start row's button. Helpers idle the main looper in 20 ms steps and poll in bounded
 * loops. A choice reaches a list or page by selecting the row and sending the OK command.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.talnolor.android.railteam.R;
import de.talnolor.android.map.Screen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSensor;

/** Location search (finder, search screen, contacts, voice) and the local menu. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	/**
	 * The finder lists matching stored stations as the field changes, and choosing one fills the
	 * start row.
	 */
	@Test
	public void typingPartOfAStationNameOffersItAndFillsTheRow() {
		ConnectionRequestScreen crs = start();
		LocationFinderView finder = openFinder(crs);
		finder.inputField.setText("Talno");
		// Waits until the last expected name arrives, then compares the whole list in order.
		assertEquals(Arrays.asList("Talnolor Hbf", "Talnolor Nord", "Talnolor Sued"), waitForResults(finder, "Talnolor Sued"));
		choose(finder, "Talnolor Nord");
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertEquals("Talnolor Nord", ((InputField) crs.getItems()[0]).getText());
	}

	@Test
	public void addressAndPoiSearchListWhatTheServerFoundAndFillTheRow() {
		ConnectionRequestScreen crs = start();
		LocationSearchScreen search = openSearch(openFinder(crs));
		// An empty field starts no search but shows a hint.
		verify(search, "", null);
		// The hint arrives as a message dialog carrying the translated empty-input error.
		AppHarness.waitFor(MessageDialog.class);
		assertEquals(LocalizedTexts.translate("SE_ERR_INPUTEMPTY"), ((MessageDialog) AppHarness.current()).getMessage());
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(LocationSearchScreen.class);

		// With the address type chosen, the server's matches come back as a location list.
		verify(search, "Hauptstr", "LOC_ADDRESS");
		LocationListScreen list = waitForList();
		assertEquals(Arrays.asList("Hauptstr, Talnolor Hbf", "Hauptstr, Talnolor Nord", "Hauptstr, Talnolor Sued"), rows(list));
		choose(list, "Hauptstr, Talnolor Nord");
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertEquals("Hauptstr, Talnolor Nord", ((InputField) crs.getItems()[0]).getText());

		// A new search through a fresh finder with the POI type; containsAll, because the order of
		// these results is not checked.
		verify(openSearch(openFinder(crs)), "Museum", "LOC_POI");
		list = waitForList();
		assertTrue(rows(list).toString(), rows(list).containsAll(Arrays.asList("Museum Talnolor Hbf", "Museum Seestadt")));
		choose(list, "Museum Seestadt");
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertEquals("Museum Seestadt", ((InputField) crs.getItems()[0]).getText());
	}

	/**
	 * Nearby search shows a progress dialog while it waits for a fix. A simulated fix closes it
	 * and lists stations nearest first.
	 */
	@Test
	public void nearbySearchAtAFixListsTheNearestStationsByDistance() {
		ConnectionRequestScreen crs = start();
		LocationFinderView finder = openFinder(crs);
		finder.getView().findViewById(R.id.stations_nearby_button).performClick();
		// Runs the button's posted work so the progress dialog is shown before the fix arrives.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(LocationMenu.progressDialog.isShowing());
		shadowOf(locationManager()).simulateLocation(fix());
		LocationListScreen list = waitForList();
		assertFalse(LocationMenu.progressDialog.isShowing());
		assertEquals(Arrays.asList("Talnolor Nord", "Talnolor Hbf", "Talnolor Sued", "Bergheim"), rows(list).subList(0, 4));
		int last = 0; // the server's distances, shown as hints, grow down the list
		for (SelectableTextRow r : list.getItems()) {
			// Rows without a location tag are skipped, and only the distances of location rows are
			// compared.
			if (r.getTag() instanceof LocationItem) {
				// Strips every non-digit, so only the digits of a hint such as "120 m" count. Each
				// distance must be at least the one above it.
				int metres = Integer.parseInt(r.getHint().replaceAll("\\D", ""));
				assertTrue(r.getHint(), metres >= last);
				last = metres;
			}
		}
		choose(list, "Talnolor Nord");
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertEquals("Talnolor Nord", ((InputField) crs.getItems()[0]).getText());
	}

	@Test
	public void localMenuAtAFixListsNearbyStationsAndOpensTheirPlanRadarAndDepartures() throws Exception {
		ConnectionRequestScreen crs = start();
		SensorManager sensors = (SensorManager) Talnolor.instance.getSystemService(Context.SENSOR_SERVICE);
		// An orientation sensor is added so the radar can get compass events from the test.
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
		// The last known fix is set before the menu opens.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
		click(crs, LocalizedTexts.translate("REQ_LOCAL"));
		AppHarness.waitFor(LocationMenu.class);
		click((ContentPage) AppHarness.current(), LocalizedTexts.translate("GPS_NEAR"));
		AppHarness.waitFor(PoiSelectionForm.class);
		click((ContentPage) AppHarness.current(), LocalizedTexts.translate("CMD_CONTINUE"));
		LocationListScreen list = waitForList();
		assertEquals(Arrays.asList("Talnolor Nord", "Talnolor Hbf", "Talnolor Sued"), rows(list).subList(0, 3));
		choose(list, "Talnolor Nord");
		AppHarness.waitFor(LocationMenu.class);
		LocationMenu menu = (LocationMenu) AppHarness.current();

		// The radar row points from the fix to the station and turns against the compass heading.
		LocationDirectionItem radar = null;
		for (SelectableTextRow r : menu.getItems()) {
			// Keeps the last radar row found on the page.
			radar = r instanceof LocationDirectionItem ? (LocationDirectionItem) r : radar;
		}
		float north = angleAtHeading(sensors, compass, radar, 0);
		float east = angleAtHeading(sensors, compass, radar, 90);
		// At heading 0 the station lies between 0 and 45 degrees. A heading of 90 turns the drawn
		// angle by -90, which modulo 360 is +270; for example, 30 becomes 300.
		assertTrue(north + " " + east, north > 0 && north < 45);
		// A tolerance of half a degree allows for float rounding in the radar's angle.
		assertEquals((north + 270) % 360, east, 0.5);

		click(menu, LocalizedTexts.translate("LINFO_PLAN"));
		AppHarness.waitFor(PlanDetailScreen.class);
		assertTrue(AppHarness.texts(AppHarness.current().getView()).contains("Talnolor Nord: platforms 1-2, lift at the north entrance."));
		((PlanDetailScreen) AppHarness.current()).onCommand(ContentPage.backCommand, AppHarness.current());
		AppHarness.waitFor(LocationMenu.class);
		click(menu, LocalizedTexts.translate("ANAB_TITLE1"));
		AppHarness.waitFor(DepartureInputScreen.class);
		click((ContentPage) AppHarness.current(), LocalizedTexts.translate("CR_SEARCH"));
		AppHarness.waitFor(DepartureOverview.class);
		// Lets the departure overview fill its rows before its texts are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppHarness.texts(AppHarness.current().getView()).toString().contains("Talnolor Nord"));
	}

	@Test
	public void aContactIsResolvedAndASpeechResultFillsTheSearch() {
		// Registers the provider for the contacts authority before the app launches.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
		// Registers an activity for the speech intent so that intent resolves.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
		ConnectionRequestScreen crs = start();
		LocationFinderView finder = openFinder(crs);
		finder.inputField.setText("anna");
		assertEquals(Arrays.asList("Anna Beispiel"), waitForResults(finder, "Anna Beispiel"));
		choose(finder, "Anna Beispiel");
		LocationListScreen list = waitForList();
		// The list row shows the address with its line break turned into a comma, followed by a
		// station name.
		choose(list, "Hauptstr 5,Talnolor, Talnolor Hbf");
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertEquals("Hauptstr 5,Talnolor, Talnolor Hbf", ((InputField) crs.getItems()[0]).getText());

		finder = openFinder(crs);
		finder.getView().findViewById(R.id.stations_voice_search).performClick();
		// The voice button starts the recognizer for a result, which the test answers with two
		// phrases.
		Intent asked = shadowOf(Talnolor.instance).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(Talnolor.instance).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("bergheim", "berg heim"))));
		// Only the first phrase goes into the field, and it starts a finder search.
		assertEquals("bergheim", finder.inputField.getText().toString());
		assertEquals(Arrays.asList("Bergheim"), waitForResults(finder, "Bergheim"));
	}

	@Test
	public void locationTypesEncodingsAndServerLocations() {
		// A station with a number encodes as type 1 with L, X and Y. A place without one encodes
		// as type 16, with its name in O.
		LocationItem station = new LocationItem("Talnolor Hbf", 8000001, 8680000, 50110000);
		assertEquals("A=1@L=8000001@X=8680000@Y=50110000", station.getEncodedValue());
		// getLength returns the station number, read from L= or from a bare numeric value; a place
		// gives 0.
		assertEquals(8000001, station.getLength());
		assertEquals("LOC_STATION", station.getTypeName());
		LocationItem place = new LocationItem("Main St", 8680000, 50110000);
		assertEquals("A=16@O=Main St@X=8680000@Y=50110000", place.getEncodedValue());
		assertEquals(0, place.getLength());
		assertEquals(8000105, new LocationItem("x", "8000105").getLength());
		place.setTypeByName("LOC_ADDRESS");
		place.setTypeByName("NO_TYPE");
		// An unknown type name leaves the type set by LOC_ADDRESS, here 2.
		assertEquals(2, place.getType());
		// toParamString and parse round-trip the encoding, type and coordinates.
		LocationItem stored = LocationItem.parse("Talnolor Hbf", station.toParamString());
		assertEquals(Arrays.asList(station.getEncodedValue(), 1, 8680000, 50110000),
				Arrays.asList(stored.getEncodedValue(), stored.getType(), stored.getX(), stored.getY()));
		// Type 98 turns the name into the translated current-position text in angle brackets. It
		// survives parse even when another name is given.
		station.setType(98);
		assertEquals("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>", station.getName());
		assertEquals("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>", LocationItem.parse("Home", station.toParamString()).getName());

		// "r" values still need a lookup, "i" values are final; nameless and repeated names are dropped.
		Vector found = new MlcResponseParser().parse(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResC>"
				+ "<MLc n=\"Bergheim\" t=\"ST\" i=\"A=1@L=8000004\" x=\"8750000\" y=\"50200000\" dist=\"120\"/>"
				+ "<MLc n=\"Bergheim\" t=\"ADR\" i=\"A=2@O=Bergheim\"/><MLc t=\"ST\" i=\"A=1@L=1\"/>"
				+ "<MLc n=\"Markt\" t=\"POI\" r=\"A=4@O=Markt\" x=\"?\"/></ResC>").getBytes());
		// Of the four elements, the nameless one and the second Bergheim are dropped. That leaves
		// the Bergheim station and Markt.
		assertEquals(2, found.size());
		LocationItem first = (LocationItem) found.get(0), second = (LocationItem) found.get(1);
		// The dist attribute lands in the owner id as 120, and an i value leaves the location
		// unselected.
		assertEquals(Arrays.asList(1, 8000004, 120, false), Arrays.asList(first.getType(), first.getLength(), first.getOwnerId(), first.isSelected()));
		// Markt has type 3, its x of "?" reads as 0, and its r value marks it selected.
		assertEquals(Arrays.asList(3, 0, true), Arrays.asList(second.getType(), second.getX(), second.isSelected()));
		// Rebuilding writes n, t and the i or r value, adding x and y only for the element that
		// had them; dist is not written back.
		assertEquals("<MLc n=\"Markt\" t=\"POI\" r=\"A=4@O=Markt\" />", MlcResponseParser.buildLocationElement(second));
		assertEquals("<MLc n=\"Bergheim\" t=\"ST\" i=\"A=1@L=8000004\" x=\"8750000\" y=\"50200000\" />", MlcResponseParser.buildLocationElement(first));
	}

	@Test
	public void finderOrdersAndFiltersItsResults() throws Exception {
		ConnectionRequestScreen crs = start();
		// An empty field offers the current position first, then the stored stations.
		LocationFinderView finder = openFinder(crs);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> all = names(finder);
		assertEquals("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>", all.get(0));
		assertTrue(all.toString(), all.containsAll(Arrays.asList("Bergheim", "Talnolor Hbf", "Waldau")));
		// The earlier match comes first; a station deleted from the store is still offered by the
		// offline plan, after the stored ones whatever the match.
		finder.inputField.setText("n");
		idle();
		assertEquals(Arrays.asList("Neumark Bf", "Talnolor Nord", "Talnolor Hbf"), names(finder));
		ListView list = (ListView) finder.getView().findViewById(R.id.result_list);
		// Long-presses position 1, here Talnolor Nord, then picks delete from its commands and
		// confirms it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		AppHarness.pickFromList(LocalizedTexts.translate("CMD_DELETE"));
		AppHarness.waitFor(QuitDialog.class);
		((QuitDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor(LocationFinderView.class);
		// Clearing the field first makes the following "n" a fresh change, so the finder searches
		// again.
		finder.inputField.setText("");
		finder.inputField.setText("n");
		idle();
		// Talnolor Nord, now only in the offline plan, moves behind the stored Talnolor Hbf.
		assertEquals(Arrays.asList("Neumark Bf", "Talnolor Hbf", "Talnolor Nord"), names(finder));
		finder.inputField.setText("s");
		idle();
		assertEquals(Arrays.asList("Seestadt", "Talnolor Sued", "Flusshafen"), names(finder));
		// Every word must start a word of the name.
		finder.inputField.setText("tal nord");
		idle();
		assertEquals(Arrays.asList("Talnolor Nord"), names(finder));
		// With three words as well, a name that lacks one of them is not offered.
		finder.inputField.setText("tal talnolor sued");
		idle();
		assertEquals(Arrays.asList("Talnolor Sued"), names(finder));
		// The via finder takes stations only and asks the server for stations, so a street finds none.
		((InputField) AppHarness.get(crs, "viaStation")).onEnabledChanged(false); // as its button does
		// Idles until a different screen, the via finder, replaces the current finder.
		for (Screen start = finder; AppHarness.current() == start; ) {
			idle();
		}
		finder = (LocationFinderView) AppHarness.current();
		finder.inputField.setText("Hauptstr");
		// Polls for up to 300 rounds until the adapter's selection reads 1, then idles once more.
		for (int i = 0; i < 300 && finder.resultAdapter.getSelection() != 1; i++) {
			idle();
		}
		idle();
		// The adapter lists a single empty entry when the server finds no station.
		assertEquals(Arrays.asList(""), names(finder));
	}

	@Test
	public void offlineTheFinderSaysWhyItsServerSearchFailed() {
		ConnectionRequestScreen crs = start();
		AppHarness.networkOff();
		// Offline, the user types a name and sees the error of the server search above the list.
		LocationFinderView finder = openFinder(crs);
		finder.inputField.setText("Bergheim");
		TextView message = (TextView) finder.getView().findViewById(R.id.message);
		// Waits for the finder's message text to be filled by the failed server search.
		AppHarness.await(() -> message.getText().length() > 0);
		assertEquals(LocalizedTexts.translate("INET_ERR_18"), message.getText().toString());
		assertEquals(View.VISIBLE, message.getVisibility());
	}

	private static float angleAtHeading(SensorManager sensors, Sensor compass, LocationDirectionItem radar, float heading) throws Exception {
		// One compass event with the heading as its first value.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] { heading, 0, 0 }).build());
		// 100 rounds of at least 20 ms each give 2 s, well past the 800 ms refresh of the radar
		// rows.
		for (int i = 0; i < 100; i++) {
			idle(); // the page refreshes its radar rows every 800 ms
		}
		// The radar view's angle field is read directly, since the test has no other way to see
		// the drawn angle.
		return (Float) AppHarness.get(AppHarness.get(radar, "radarView"), "angle");
	}

	private static Location fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(50.135); // near Talnolor Nord
		l.setLongitude(8.688);
		l.setAccuracy(20);
		// The fix carries the current time and 20 m accuracy.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private static LocationManager locationManager() {
		return (LocationManager) Talnolor.instance.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The device's contacts with a postal address, as the contacts provider answers. */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// The cursor uses the caller's projection as its columns, so the two values fill the
			// first two requested columns in order.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { "Anna Beispiel", "Hauptstr 5\nTalnolor" });
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Launches the app (a fresh device position and compass) and returns the main request screen. */
	private static ConnectionRequestScreen start() {
		// Resets the shared tracker and clears the static sensor instance, so both are built anew
		// during this launch.
		LocationTracker.reset();
		org.robolectric.util.ReflectionHelpers.setStaticField(de.talnolor.android.OrientationSensor.class, "instance", null);
		AppHarness.launch();
		// A first start shows the info dialog before the request screen, a later one does not.
		for (int i = 0; i < 1000 && !(AppHarness.current() instanceof ConnectionRequestScreen); i++) {
			idle();
			if (AppHarness.current() instanceof MessageDialog) {
				((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
		}
		return (ConnectionRequestScreen) AppHarness.current();
	}

	/** Opens the start row's finder through the row's button. */
	private static LocationFinderView openFinder(ConnectionRequestScreen crs) {
		((ViewGroup) ((InputField) crs.getItems()[0]).editText.getParent()).getChildAt(1).performClick();
		AppHarness.waitFor(LocationFinderView.class);
		return (LocationFinderView) AppHarness.current();
	}

	private static LocationSearchScreen openSearch(LocationFinderView finder) {
		// The search screen is reached through the finder's options menu, by its translated title.
		AppHarness.menu(finder, LocalizedTexts.translate("SE_TITLE"));
		AppHarness.waitFor(LocationSearchScreen.class);
		idle();
		return (LocationSearchScreen) AppHarness.current();
	}

	/** Enters a name, picks the type (null keeps it) and starts the search with the check row. */
	private static void verify(LocationSearchScreen search, String name, String type) {
		((InputField) search.getItems()[0]).editText.setText(name);
		for (SelectableTextRow r : search.getItems()) {
			// Clicks the radio row whose first label is the translated type; a null type clicks
			// none.
			if (r instanceof RadioChoiceItem && type != null && r.getLabels()[0].equals(LocalizedTexts.translate(type))) {
				((RadioChoiceItem) r).onClick(null);
			}
		}
		click(search, LocalizedTexts.translate("CMD_VERIFY"));
	}

	/** Idles until a location list with its results is the current screen. */
	private static LocationListScreen waitForList() {
		// Polls up to 1000 rounds. The list must hold its results, not merely be shown.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (AppHarness.current() instanceof LocationListScreen && ((LocationListScreen) AppHarness.current()).getResults() != null) {
				idle();
				return (LocationListScreen) AppHarness.current();
			}
		}
		throw new AssertionError("no location list, at " + AppHarness.current());
	}

	private static List<String> rows(LocationListScreen list) {
		List<String> names = new ArrayList<>();
		// Collects the names of location-tagged rows only, in list order.
		for (SelectableTextRow r : list.getItems()) {
			if (r.getTag() instanceof LocationItem) {
				names.add(((LocationItem) r.getTag()).getName());
			}
		}
		return names;
	}

	private static void choose(LocationListScreen list, String name) {
		for (SelectableTextRow r : list.getItems()) {
			if (r.getTag() instanceof LocationItem && ((LocationItem) r.getTag()).getName().equals(name)) {
				// Selecting the row, then sending OK, is how the list takes a choice.
				list.selectItem(r);
				list.onCommand(ContentPage.okCommand, list);
				return;
			}
		}
		// Fails with the names the list did hold.
		throw new AssertionError("no " + name + " in " + rows(list));
	}

	/** Idles until the finder offers the given name (or 6 s pass); returns the names offered. */
	private static List<String> waitForResults(LocationFinderView finder, String name) {
		List<String> names = names(finder);
		// Up to 300 rounds of at least 20 ms, about 6 s, re-reading the names each round.
		for (int i = 0; i < 300 && !names.contains(name); i++) {
			idle();
			names = names(finder);
		}
		return names;
	}

	private static List<String> names(LocationFinderView finder) {
		List<String> names = new ArrayList<>();
		for (int p = 0; p < finder.resultAdapter.getCount(); p++) {
			// Each adapter item is read through String.valueOf, so the list shows what the adapter
			// holds as text.
			names.add(String.valueOf(finder.resultAdapter.getItem(p)));
		}
		return names;
	}

	private static void choose(LocationFinderView finder, String name) {
		ListView list = (ListView) finder.getView().findViewById(R.id.result_list);
		// The click position is the name's index in the adapter's current items.
		list.performItemClick(null, names(finder).indexOf(name), 0);
	}

	/** Picks the row of the page whose labels hold the given text, as a tap would. */
	private static void click(ContentPage page, String label) {
		idle();
		for (SelectableTextRow row : page.getItems()) {
			// Rows without labels are skipped, and a label must match exactly.
			if (row.getLabels() != null && Arrays.asList(row.getLabels()).contains(label)) {
				page.selectItem(row);
				page.getCommandListener().onCommand(ContentPage.okCommand, page);
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The short sleep gives other threads time to post their work before the next idle.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
