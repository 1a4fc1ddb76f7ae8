/*
 * Runs the app's network clients against a server and checks what they parse from its answers. The
 * first test launches the app, dismisses the opening dialog with its negative button and keeps the
 * request screen as home. It then fetches locations by name and category, requests a connection
 * page and the page after it, loads one train's stops, and provokes two server errors whose dialog
 * messages message() reads back. The second test starts a local HttpServer that echoes each
 * request, and checks how InternetControl.downloadBytes splits parameters, follows redirects and
 * treats error statuses.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Screen;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The stand-in server answers the app's own clients: InternetControl and the parsers of each answer. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	/** Progress that is never cancelled. */
	private static final ExtendedEditor PROGRESS = new ExtendedEditor() {
		public void step() {
		}

		public void setText(String s) {
		}

		public void advance(int steps) {
		}

		public void showMessage(String text) {
		}

		public void setProgress(int progress) {
		}

		public void beginSteps(int count) {
		}

		public boolean isCancelled() {
			return false;
		}

		public void endSteps() {
		}
	};

	/**
	 * Set once the request screen shows; message() switches back to it after each error dialog, so
	 * it must be set before the first message() call.
	 */
	private Screen home;

	@Test
	public void locationsConnectionsPagesAndStopoversComeFromTheServersTimetable() {
		AppHarness.launch();
		AppHarness.waitFor(MessageDialog.class);
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		home = AppHarness.current();

		// R1 by name (MLc XML), R2 places of one category near a station
		Vector found = LocationListScreen.fetchDefaultLocations(PROGRESS, new LocationItem("talnolor"));
		assertEquals("[Talnolor Hbf 1 A=1@L=8000001@X=8680000@Y=50110000@, Talnolor Nord 1 A=1@L=8000002@X=8690000@Y=50140000@, "
				+ "Talnolor Sued 1 A=1@L=8000003@X=8670000@Y=50080000@]", describe(found));
		LocationItem hbf = (LocationItem) found.get(0);
		// The first hit for "Seestadt" becomes the journey's destination.
		LocationItem sea = (LocationItem) LocationListScreen.fetchDefaultLocations(PROGRESS, new LocationItem("Seestadt")).get(0);
		Vector pois = LocationListScreen.fetchLocations(PROGRESS, hbf, 4, "FOOD", 0);
		assertEquals("Cafe Talnolor Hbf 3 POI_FOOD", describe(pois).substring(1, 29));

		// R7 arriving by 10:00 tomorrow (DataFile read by RealtimeConnection), R8 the later page
		Calendar cal = Calendar.getInstance();
		// Tomorrow at 10:00; the seconds and milliseconds are left as the current time's.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		JourneyRequest req = new JourneyRequest(hbf, sea, new CalendarDate(cal.getTime()));
		// With departure off, the time is the one to arrive by, so every listed arrival is at most
		// 1000.
		req.setDeparture(false);
		DataFile page = ConnectionRequest.requestConnections(PROGRESS, req, null, req.getTime());
		assertEquals("[600-630, 623-700, 723-800, 800-830, 823-900, 923-1000]", times(page).toString());
		// getLevel() is the number of connections on the page, as times() shows, so this index is
		// the last one, 923-1000 here.
		RealtimeConnection last = new RealtimeConnection(page, page.getLevel() - 1);
		assertEquals("Talnolor Hbf RE    30 Seestadt", last.getTimeAt(0) + " " + last.getLine(0) + " " + last.getDuration(0));
		// Passes the first page's caption, start id and note; the answer continues from 1000
		// onwards.
		DataFile later = ConnectionRequest.requestNextPage(PROGRESS, page.getCaption(), page.getStartId(), page.getNote(), true, null);
		assertEquals("[1000-1030, 1023-1100, 1123-1200, 1200-1230, 1223-1300, 1323-1400]", times(later).toString());

		// R9 the stops of that train arriving at Seestadt (St XML read by the stopover screen)
		TrainStopoverScreen ts = new TrainStopoverScreen(last, new RouteCollection(req, null, null, null), null);
		Vector stops = ts.loadStopovers(PROGRESS, 0);
		List<String> rows = new ArrayList<>();
		for (Object r : stops) {
			rows.add(((SelectableTextRow) r).getDefaultLabel());
		}
		assertEquals(5, ts.stopoverPoints.size());
		assertTrue(rows.toString(), rows.get(0).contains("Dep. 09:15") && rows.get(4).startsWith("Arr. 10:00"));
		last.setColumns(stops, 0);
		assertEquals("1 4", last.getStart(0) + " " + last.getEnd(0));
		// a stop time before the first one is on the next day
		TrainStopoverScreen night = new TrainStopoverScreen(last, null, null);
		// 00:10 after 23:50 is counted past midnight as 2410, and an empty time gives -1.
		assertEquals("2350 2410 -1", night.parseTimeHhmm("23:50") + " " + night.parseTimeHhmm("00:10") + " " + night.parseTimeHhmm(""));

		// the same station at both ends: no connections (error 8); an unknown station: error 1
		req.setTo(hbf);
		// A null page means the request failed, and an error dialog is shown instead.
		assertNull(ConnectionRequest.requestConnections(PROGRESS, req, null, req.getTime()));
		assertEquals(LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_8") + " (30 9360)", message());
		req.setTo(new LocationItem("Nowhere", "A=1@L=1"));
		assertNull(ConnectionRequest.requestConnections(PROGRESS, req, null, req.getTime()));
		assertEquals(LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_1") + " (40 0)", message());
	}

	@Test
	public void getParamsStayInTheUrlRedirectsAreFollowedAndErrorBodiesRead() throws Exception {
		// InternetControl.prepare() runs after the static activity is set.
		BaseMapActivity.activity = Robolectric.buildActivity(Activity.class).setup().get();
		InternetControl.prepare();
		// Port 0 lets the system pick a free port, which is read back below to build the host.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
			byte[] body = ex.getRequestBody().readAllBytes();
			// "/status/" is 8 characters long, so "/status/404" gives 404; any other path answers
			// 200.
			int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
			// Only a 3xx with a query gets a Location header, pointing to /echo with the same
			// query; /status/302 without a query has none and fails with code 9.
			if (code / 100 == 3 && q != null) {
				ex.getResponseHeaders().set("Location", "/echo?" + q);
			}
			// The echo reads "method path query|body"; a missing query prints as null.
			byte[] out = (ex.getRequestMethod() + " " + path + " " + q + "|" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(code, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		String host = "http://localhost:" + server.getAddress().getPort();
		try {
			// With an empty config no parameter is kept in the URL, so the whole query is sent as
			// the POST body, trailing "&" included.
			Talnolor.config = new Hashtable();
			assertEquals("POST /echo null|v=2&a=%e4+b&", get(host + "/echo?v=2&a=%e4+b&"));
			Talnolor.config.put("GETPARAMS", "androidversion, v");
			// Only the names listed in GETPARAMS stay in the query; the rest becomes the body
			// without its trailing "&".
			assertEquals("POST /echo androidversion=1&v=2|a=%e4+b", get(host + "/echo?androidversion=1&a=%e4+b&v=2&"));
			// When every parameter stays in the URL, the request is a GET with an empty body.
			assertEquals("GET /echo v=2|", get(host + "/echo?v=2&"));
			// A query that is not name=value pairs, such as this XML, is posted as the body
			// unchanged.
			assertEquals("POST /echo null|<ReqC v=\"1\"/>", get(host + "/echo?<ReqC v=\"1\"/>"));

			// a redirect is followed with the body sent again
			for (int code : new int[] { 301, 302, 303, 307 }) {
				// The code is the assertion's message, so a failure names the redirect status.
				assertEquals(code + "", "POST /echo v=2|a=1", get(host + "/status/" + code + "?v=2&a=1&"));
			}
			// 404 and 410 bodies are the answer; other statuses fail with code 3, a redirect
			// without a target with code 9
			assertEquals("GET /status/404 v=2|", get(host + "/status/404?v=2&"));
			assertEquals("GET /status/410 v=2|", get(host + "/status/410?v=2&"));
			assertEquals(3, code(host + "/status/500?v=2&"));
			assertEquals(9, code(host + "/status/302"));
		} finally {
			server.stop(0);
		}
	}

	private static String get(String url) {
		return new String(InternetControl.downloadBytes(url, PROGRESS), StandardCharsets.UTF_8);
	}

	private static int code(String url) {
		try {
			get(url);
			fail(url);
		} catch (ConnectionException e) {
			// A failed download is reported through ConnectionException's error code.
			return e.getErrorCode();
		}
		return 0;
	}

	private static String describe(Vector locations) {
		List<String> out = new ArrayList<>();
		for (Object o : locations) {
			LocationItem l = (LocationItem) o;
			// Shows the details when present, or else the encoded value, as in the expected
			// "A=1@L=..." strings.
			out.add(l.getName() + " " + l.getType() + " " + (l.getDetails() != null ? l.getDetails() : l.getEncodedValue()));
		}
		return out.toString();
	}

	/** Departure and arrival (hhmm) of each connection of the file. */
	private static List<String> times(DataFile f) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < f.getLevel(); i++) {
			RealtimeConnection c = new RealtimeConnection(f, i);
			out.add(c.getArrival(0) + "-" + c.getTrack(c.getSize() - 1));
		}
		return out;
	}

	/** The message of the error dialog now shown; the request screen comes back. */
	private String message() {
		// Waits for the error dialog, then shows home again so the next request starts from the
		// request screen.
		AppHarness.waitFor(MessageDialog.class);
		MessageDialog d = (MessageDialog) AppHarness.current();
		Talnolor.showScreen(home);
		return d.getMessage();
	}
}
