package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.talnolor.android.railteam.R;
import de.talnolor.android.trains.TrainOverlay;
import de.talnolor.android.trains.TrainPoint;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	/** LocationMenu's map row (through LayoutPlanScreen) shows the map centred on the position. */
	@Test
	public void locationMapCentresOnIt() {
		ActivityController<Talnolor> c = start();
		MapView map = locationMap(c).getMapView();
		assertEquals(new GeoPoint(50110000, 8680000), map.getMapCenter());
		assertEquals(16, map.getZoomLevel());
	}

	/** Stations here, satellite, my location and zoom work on a location's map, and live trains with their routes. */
	@Test
	public void mapToolsAndLiveTrainsWork() throws Exception {
		ActivityController<Talnolor> c = start();
		MapScreen ms = locationMap(c);
		MapView map = ms.getMapView();

		// Stations here: the server's stations near the centre, nearest first.
		press(ms, R.id.map_stations, 1);
		AppHarness.await(() -> ms.getMapModel().getPlaces() != null && AppHarness.current() == ms);
		Vector places = ms.getMapModel().getPlaces();
		assertEquals(10, places.size());
		assertEquals("Talnolor Hbf", places.get(0).toString());

		// The map mode button switches to satellite and back.
		press(ms, R.id.map_mapmode, 1);
		assertTrue(map.isSatellite());
		press(ms, R.id.map_mapmode, 1);
		assertFalse(map.isSatellite());

		// My location brings the map back to the fix.
		map.getController().setCenter(new GeoPoint(50300000, 8900000));
		press(ms, R.id.map_current_pos, 1);
		assertEquals(new GeoPoint(50110000, 8680000), map.getMapCenter());

		// Stations here is offered from zoom 11 only.
		press(ms, R.id.map_zoom_out, 5);
		assertTrue(ms.getView().findViewById(R.id.map_stations).isEnabled());
		press(ms, R.id.map_zoom_out, 1);
		assertFalse(ms.getView().findViewById(R.id.map_stations).isEnabled());
		press(ms, R.id.map_zoom_in, 1);

		// Live trains are drawn where the server puts them, labelled above zoom 8 only.
		press(ms, R.id.map_live, 1);
		TrainOverlay trains = (TrainOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
		JSONArray expected = null;
		for (int i = 0; i < 50 && (expected == null || !allNear(trains, map, expected)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(100);
			expected = serverTrains(map);
		}
		assertTrue(expected.length() > 0);
		assertTrue(allNear(trains, map, expected));
		assertEquals(expected.length(), draw(map).getTextHistoryCount());

		// A tap on a train loads its route, the server's stops of that train; no balloon opens.
		JSONObject t = expected.getJSONObject(0);
		Point xy = map.getProjection().toPixels(new GeoPoint(t.getInt("y"), t.getInt("x")), null);
		tap(map, xy.x + 5, xy.y - 5);
		Object route = AppHarness.get(trains, "selectedRoute");
		AppHarness.await(() -> AppHarness.get(route, "stops") != null);
		JSONArray stops = get("y?look_trainid=" + ((TrainPoint) AppHarness.get(route, "train")).getTrainId()).getJSONArray("stops");
		List<GeoPoint> want = new ArrayList<>();
		for (int i = 0; i < stops.length(); i++) {
			want.add(new GeoPoint(stops.getJSONObject(i).getInt("y"), stops.getJSONObject(i).getInt("x")));
		}
		assertEquals(want, Arrays.asList((GeoPoint[]) AppHarness.get(route, "stops")));
		assertFalse(map.getOverlays().get(map.getOverlays().size() - 1) instanceof MapBalloonOverlay);
		// A second tap on the selected train clears its route.
		xy = map.getProjection().toPixels((TrainPoint) AppHarness.get(route, "train"), null);
		tap(map, xy.x, xy.y);
		assertEquals(null, AppHarness.get(trains, "selectedRoute"));
		press(ms, R.id.map_zoom_out, 3);
		assertEquals(0, draw(map).getTextHistoryCount());
		press(ms, R.id.map_live, 1);
	}

	private static MapScreen locationMap(ActivityController<Talnolor> c) {
		fix(c, 50.11, 8.68);
		click(AppHarness.current(), LocalizedTexts.translate("REQ_LOCAL"));
		AppHarness.waitFor(LocationMenu.class);
		click(AppHarness.current(), LocalizedTexts.translate("LINFO_MAP"));
		return map();
	}

	/** A list's places on the map, fitted to them; a tap on a place opens its balloon, a tap on that its menu. */
	@Test
	public void placesMapFitsThePlacesAndATapOpensAPlacesMenu() {
		ActivityController<Talnolor> c = start();
		fix(c, 50.11, 8.68);
		click(AppHarness.current(), LocalizedTexts.translate("REQ_LOCAL"));
		AppHarness.waitFor(LocationMenu.class);
		click(AppHarness.current(), LocalizedTexts.translate("GPS_NEAR"));
		AppHarness.waitFor(PoiSelectionForm.class);
		click(AppHarness.current(), LocalizedTexts.translate("CMD_CONTINUE"));
		AppHarness.await(() -> AppHarness.current() instanceof LocationListScreen && ((ContentPage) AppHarness.current()).getItemCount() > 1);
		click(AppHarness.current(), LocalizedTexts.translate("DET_SHOW_MAP"));
		MapScreen ms = map();
		MapView map = ms.getMapView();
		List<GeoPoint> points = new ArrayList<>();
		for (Object p : ms.getMapModel().getPlaces()) {
			points.add(((LocationItem) p).toGeoPoint());
		}
		assertEquals(10, points.size());
		assertFitted(map, points, 9, new GeoPoint(50200000, 8750000));

		// A tap within 30 pixels of a place shows its balloon; a tap on the balloon opens its menu.
		Point xy = map.getProjection().toPixels(points.get(1), null);
		tap(map, xy.x + 20, xy.y + 10);
		MapBalloonOverlay balloon = (MapBalloonOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
		assertEquals("Talnolor Nord", balloon.getItem().getName());
		assertEquals(points.get(1), map.getMapCenter());
		draw(map);
		xy = map.getProjection().toPixels(points.get(1), null);
		tap(map, xy.x, xy.y - 50);
		AppHarness.waitFor(LocationMenu.class);
		assertTrue(AppHarness.texts(c.get().getWindow().getDecorView()).contains(LocalizedTexts.translate("FOR") + " Talnolor Nord"));
	}

	/** A journey's map shows its sections' points, fitted; stops are dotted and pickable from zoom 10 only. */
	@Test
	public void journeyMapShowsItsSectionsPoints() {
		start();
		JourneyDetailScreen jd = journey(StationStore.findStation("Talnolor Hbf"), "0:37");
		click(jd, LocalizedTexts.translate("DET_SHOW_MAP"));
		MapScreen ms = map();
		MapView map = ms.getMapView();
		List<GeoPoint> points = Arrays.asList(ms.getMapModel().getSegmentPoints());
		assertEquals(Arrays.asList(new GeoPoint(50110000, 8680000), new GeoPoint(50140000, 8690000), new GeoPoint(50200000, 8750000),
				new GeoPoint(50350000, 8900000)), points);
		// The list's start row shows the start closely; its route row fits the whole route.
		android.widget.Spinner list = (android.widget.Spinner) ((android.view.ViewGroup) ms.getView()).getChildAt(2);
		select(list, 1);
		assertEquals(points.get(0), map.getMapCenter());
		assertEquals(18, map.getZoomLevel());
		select(list, 0);
		assertFitted(map, points, 10, new GeoPoint(50230000, 8790000));
		assertEquals(8, draw(map).getCirclePaintHistoryCount());
		// The menu's "Map" hides the list, its "Text and map" shows it again.
		AppHarness.menu(ms, LocalizedTexts.translate("MAP_MAP"));
		assertEquals(View.INVISIBLE, list.getVisibility());
		AppHarness.menu(ms, LocalizedTexts.translate("MAP_TEXT_MAP"));
		assertEquals(View.VISIBLE, list.getVisibility());

		// Bergheim is only a stopover (no icon): a tap picks it at zoom 10; at zoom 9 it gives the tapped address.
		Point xy = map.getProjection().toPixels(points.get(2), null);
		tap(map, xy.x, xy.y);
		assertEquals("Bergheim", ((MapBalloonOverlay) map.getOverlays().get(map.getOverlays().size() - 1)).getItem().getName());
		press(ms, R.id.map_zoom_out, 1);
		assertEquals(0, draw(map).getCirclePaintHistoryCount());
		xy = map.getProjection().toPixels(points.get(2), null);
		tap(map, xy.x, xy.y);
		String name = ((MapBalloonOverlay) map.getOverlays().get(map.getOverlays().size() - 1)).getItem().getName();
		assertTrue(name, name.startsWith(LocalizedTexts.translate("ORTUNG")));
	}

	/** A footpath's map shows the server's walk geometry from the address to the station. */
	@Test
	public void footpathMapShowsTheServersWalk() {
		start();
		LocationItem from = new LocationItem("Goethestrasse 1", "A=2@O=Goethestrasse 1@X=8685000@Y=50118000@");
		from.setType(2);
		JourneyDetailScreen jd = journey(from, "0:39");
		click(jd, LocalizedTexts.translate("DET_FUSSWEG"));
		AppHarness.waitFor(RouteDetailScreen.class);
		click(AppHarness.current(), LocalizedTexts.translate("DET_SHOW_MAP"));
		MapScreen ms = map();
		assertEquals(Arrays.asList(new GeoPoint(50110600, 8680900), new GeoPoint(50110300, 8680900), new GeoPoint(50110300, 8680000),
				new GeoPoint(50110000, 8680000)), Arrays.asList(ms.getMapModel().getSegmentPoints()));
		ms.onCommand(ms.backCommand, ms);
		AppHarness.waitFor(JourneyDetailScreen.class);
	}

	/** Searches from the given place to Seestadt, picking the first offered address, and opens the first RE 30 (by its duration). */
	private static JourneyDetailScreen journey(LocationItem from, String duration) {
		ConnectionRequestScreen req = (ConnectionRequestScreen) AppHarness.current();
		req.onItemSelected(from, 3);
		req.onItemSelected(StationStore.findStation("Seestadt"), 4);
		shadowOf(Looper.getMainLooper()).idle();
		click(req, LocalizedTexts.translate("CR_SEARCH"));
		if (from.getType() != 1) {
			AppHarness.await(() -> AppHarness.current() instanceof LocationListScreen && ((ContentPage) AppHarness.current()).getItemCount() > 1);
			((ContentPage) AppHarness.current()).getItems()[0].getRowLayout().performClick();
		}
		AppHarness.waitFor(ConnectionOverview.class);
		click(AppHarness.current(), duration);
		AppHarness.waitFor(JourneyDetailScreen.class);
		return (JourneyDetailScreen) AppHarness.current();
	}

	/** The map is centred on the points' box, shows them all and is zoomed as closely as the box with its margins allows. */
	private static void assertFitted(MapView map, List<GeoPoint> points, int zoom, GeoPoint centre) {
		assertEquals(zoom, map.getZoomLevel());
		assertEquals(centre, map.getMapCenter());
		for (GeoPoint p : points) {
			Point xy = map.getProjection().toPixels(p, null);
			assertTrue(xy.x >= 0 && xy.y >= 0 && xy.x <= map.getWidth() && xy.y <= map.getHeight());
		}
	}

	private static boolean allNear(TrainOverlay trains, MapView map, JSONArray expected) throws Exception {
		for (int i = 0; i < expected.length(); i++) {
			JSONObject t = expected.getJSONObject(i);
			if (!trains.hasTrainNear(map.getProjection().toPixels(new GeoPoint(t.getInt("y"), t.getInt("x")), null), map)) {
				return false;
			}
		}
		return true;
	}

	/** The server's trains in the map's box, for the product classes shown at zoom 11. */
	private static JSONArray serverTrains(MapView map) throws Exception {
		GeoPoint c = map.getMapCenter();
		int lat = map.getLatitudeSpan() / 2, lon = map.getLongitudeSpan() / 2;
		return get("?look_productclass=15&look_minx=" + (c.getLongitudeE6() - lon) + "&look_maxx=" + (c.getLongitudeE6() + lon) + "&look_miny="
				+ (c.getLatitudeE6() - lat) + "&look_maxy=" + (c.getLatitudeE6() + lat)).getJSONObject("look").getJSONArray("trains");
	}

	/** The location server's JSON answer to the given rest of its address. */
	private static JSONObject get(String rest) throws Exception {
		URL u = new URL("http://" + Talnolor.config.get("URL_LOCATION_SERVER") + Talnolor.config.get("URL_LOCATION_DOCUMENT") + rest);
		try (InputStream in = u.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** Draws the map as the device would, on a canvas that records what is drawn. */
	private static ShadowCanvas draw(MapView map) {
		Canvas canvas = new Canvas();
		map.draw(canvas);
		return shadowOf(canvas);
	}

	/** Clicks a button of the map's bar the given number of times. */
	private static void press(MapScreen ms, int id, int times) {
		for (int i = 0; i < times; i++) {
			ms.getView().findViewById(id).performClick();
		}
	}

	private static void select(android.widget.Spinner list, int row) {
		list.setSelection(row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static MapScreen map() {
		AppHarness.waitFor(MapScreen.class);
		// lets the spinner report its first row, which fits a journey's map
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return (MapScreen) AppHarness.current();
	}

	/** A finger down and up at one point, then the double-tap timeout. */
	private static void tap(MapView map, int x, int y) {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void fix(ActivityController<Talnolor> c, double lat, double lon) {
		LocationManager lm = (LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(fix);
	}

	private static ActivityController<Talnolor> start() {
		LocationTracker.reset();
		ActivityController<Talnolor> c = AppHarness.launch();
		AppHarness.waitFor(MessageDialog.class);
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		return c;
	}

	/** Clicks the row of the page whose labels hold the given text. */
	private static void click(Object page, String label) {
		for (SelectableTextRow row : ((ContentPage) page).getItems()) {
			if (row.getLabels() != null && Arrays.asList(row.getLabels()).contains(label)) {
				row.getRowLayout().performClick();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}
}
