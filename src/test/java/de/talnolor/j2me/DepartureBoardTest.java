package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.LockSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The departure and arrival board, against the stand-in server's timetable. */
@RunWith(RobolectricTestRunner.class)
public class DepartureBoardTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	private ActivityController<Talnolor> c;

	@Test
	public void boardFromStartListsDeparturesAndATrainsStops() {
		DepartureInputScreen in = openInput();
		enter(in, "Talnolor Hbf");
		click(in, LocalizedTexts.translate("CR_SEARCH"));
		List<String> board = show(DepartureOverview.class);
		// Tomorrow 08:00 at the Hbf: ICE 10 and S 2 leave at 08:00, S 1 at 08:18; ICE 11 ends here.
		int i = board.indexOf("08:00");
		assertEquals(board.toString(), "ICE 10", board.get(i + 1));
		assertTrue(board.get(i + 2).startsWith("Neumark Bf"));
		assertTrue(board.contains("08:18") && board.contains("S 1") && !board.contains("ICE 11"));

		// A row's tap shows the train; its menu's train command loads that run's stops.
		click((ContentPage) AppHarness.current(), "S 1");
		assertFalse(show(TrainStopoverScreen.class).toString().contains("Waldau"));
		TrainStopoverScreen ts = (TrainStopoverScreen) AppHarness.current();
		AppHarness.menu(ts, LocalizedTexts.translate("TRAIN_EIN"));
		AppHarness.await(() -> AppHarness.current() == ts && AppHarness.texts().toString().contains("Waldau"));
		ts.onCommand(ContentPage.backCommand, ts);
		AppHarness.waitFor(DepartureOverview.class);

		// A row's train command (long press) shows that run's stops.
		AppHarness.longPress(row((ContentPage) AppHarness.current(), "S 1"), LocalizedTexts.translate("TRAIN_EIN"));
		String stops = String.join("|", show(TrainStopoverScreen.class));
		assertTrue(stops, stops.matches("(?s).*08:00.*Waldau.*08:10.*Talnolor Sued.*08:18.*Talnolor Hbf.*08:28.*Muehlbach.*"));

		// A stop's local menu opens the board for that place.
		for (SelectableTextRow r : ((ContentPage) AppHarness.current()).getItems()) {
			if (r.getTag() instanceof Vector && "Muehlbach".equals(((Vector) r.getTag()).elementAt(0))) {
				r.getRowLayout().performClick();
			}
		}
		AppHarness.waitFor(LocationMenu.class);
		click((ContentPage) AppHarness.current(), LocalizedTexts.translate("ANAB_TITLE1"));
		AppHarness.waitFor(DepartureInputScreen.class);
		click((ContentPage) AppHarness.current(), LocalizedTexts.translate("CR_SEARCH"));
		board = show(DepartureOverview.class);
		assertTrue(board.toString(), board.contains("Muehlbach") && board.contains("S 2"));

		// The order row sends the board order; the server answers with a poll time.
		click((ContentPage) AppHarness.current(), LocalizedTexts.translate("CALL_P2W"));
		AppHarness.waitFor(MessageDialog.class);
		assertTrue(((MessageDialog) AppHarness.current()).getMessage().startsWith(LocalizedTexts.translate("CP2W_VALID_MSG_1")));
	}

	@Test
	public void emptyStationFiltersArrivalsAndReload() {
		DepartureInputScreen in = openInput();
		// An empty station field asks for one instead of searching.
		click(in, LocalizedTexts.translate("CR_SEARCH"));
		AppHarness.waitFor(MessageDialog.class);
		assertEquals(LocalizedTexts.translate("CR_UNVOLLST"), ((MessageDialog) AppHarness.current()).getMessage());
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(DepartureInputScreen.class);

		// Direction and text filters narrow the departures to the RE 30 towards Seestadt.
		enter(in, "Talnolor Hbf");
		click(in, LocalizedTexts.translate("CR_MORE"));
		shadowOf(Looper.getMainLooper()).idle();
		((InputField) row(in, LocalizedTexts.translate("AN_AB_DIRECTION"))).editText.setText("Seestadt");
		((InputField) row(in, LocalizedTexts.translate("AN_AB_TEXT"))).editText.setText("RE");
		click(in, LocalizedTexts.translate("CR_SEARCH"));
		List<String> board = show(DepartureOverview.class);
		assertEquals(board.toString(), "RE 30", board.get(board.indexOf("08:23") + 1));
		assertFalse(board.contains("RE 31") || board.contains("ICE 10") || board.contains("S 1"));

		// Arrivals with the same filters: the RE 31 from Seestadt; the realtime command reloads.
		AppHarness.current().getCommandListener().onCommand(ContentPage.backCommand, AppHarness.current());
		AppHarness.waitFor(DepartureInputScreen.class);
		tap(in.getItems()[1].getRowLayout().findViewById(66));
		click(in, LocalizedTexts.translate("CR_SEARCH"));
		board = show(DepartureOverview.class);
		assertEquals(board.toString(), "RE 31", board.get(board.indexOf("08:22") + 1));
		assertTrue(board.contains(LocalizedTexts.translate("AN_AB_ANKUNFT")) && !board.contains("RE 30"));
		DepartureOverview ov = (DepartureOverview) AppHarness.current();
		SelectableTextRow[] before = ov.getItems();
		AppHarness.menu(ov, LocalizedTexts.translate("CMD_ECHTINF"));
		for (long end = System.currentTimeMillis() + 10000; ov.getItems() == before && System.currentTimeMillis() < end;) {
			AppHarness.waitFor(DepartureOverview.class);
			LockSupport.parkNanos(20000000L);
		}
		assertNotSame(before, ov.getItems());
		assertTrue(show(DepartureOverview.class).contains("RE 31"));

		// With the same filters Altdorf has no arrivals: the board shows its empty row, and tapping it keeps the board.
		ov.getCommandListener().onCommand(ContentPage.backCommand, ov);
		AppHarness.waitFor(DepartureInputScreen.class);
		enter(in, "Altdorf");
		click(in, LocalizedTexts.translate("CR_SEARCH"));
		assertTrue(show(DepartureOverview.class).contains(LocalizedTexts.translate("OV_NOFOUND")));
		DepartureOverview empty = (DepartureOverview) AppHarness.current();
		AppHarness.click(empty, row(empty, LocalizedTexts.translate("OV_NOFOUND")));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(empty, AppHarness.current());
	}

	@Test
	public void boardRowsReadDatesDelaysCancellationsAndJourneyHandle() {
		DepartureInputScreen in = openInput();
		JourneyRequest req = new JourneyRequest(StationStore.findStation("Talnolor Hbf"), "", new CalendarDate());
		DepartureOverview ov = new DepartureOverview(new RouteCollection(req, null, null, null), in);
		ov.onBegin();
		CalendarDate day = new CalendarDate();
		day.setField(Calendar.YEAR, 2026);
		day.setField(Calendar.MONTH, Calendar.DECEMBER);
		day.setField(Calendar.DAY_OF_MONTH, 16);
		int expected = LocalizedTexts.dateToDayNumber(day);
		for (String date : new String[] { "16.12.2026", "16/12/2026", "16-12-26" }) {
			TimetableModel m = ov.parseJourney(journey("fpDate", date, "fpTime", "08:05"));
			assertEquals(date, expected, m.getCurrentIndex());
			assertEquals(805, m.getArrival(0));
		}
		Talnolor.config.put("DATE_REFORMAT", "yes");
		assertEquals(expected, ov.parseJourney(journey("fpDate", "2026-12-16", "fpTime", "08:05")).getCurrentIndex());
		Talnolor.config.remove("DATE_REFORMAT");
		assertEquals(null, ov.parseJourney(journey("fpDate", "16.x.2026", "fpTime", "08:05")));

		// e_delay wins over delay; "cancel" marks a cancelled train; no delay means no realtime.
		TimetableModel late = ov.parseJourney(journey("fpTime", "08:10", "prod", "S 1#Suburban", "e_delay", "7", "delay", "2"));
		TimetableModel cancelled = ov.parseJourney(journey("fpTime", "08:20", "prod", "RE 30", "delay", "cancel"));
		TimetableModel planned = ov.parseJourney(journey("fpTime", "08:30", "prod", "ICE 10"));
		// The board shows the delay and the cancellation in the delay column.
		RouteCollection rc = new RouteCollection(req, null, null, null);
		rc.setSecondarySource(new ConnectionSpan(req, new Vector<>(Arrays.asList(late, cancelled, planned))));
		DepartureOverview board = new DepartureOverview(rc, in);
		board.reloadForTime(req.getTime());
		List<String> labels = trains(board);
		assertEquals(3, labels.size());
		assertTrue(labels.toString(), labels.get(0).startsWith("08:10,+7,S 1"));
		assertTrue(labels.toString(), labels.get(1).startsWith("08:20," + LocalizedTexts.translate("RT_CANCEL") + ",RE 30"));
		assertTrue(labels.toString(), labels.get(2).startsWith("08:30,,ICE 10"));

		// A request for one train run (as from a stop's local menu) fetches the journey handle,
		// then a board of that run only: the S 1 leaving Talnolor Sued at 08:10 is at the Hbf at 08:18.
		CalendarDate dep = new CalendarDate(day);
		dep.setField(Calendar.HOUR_OF_DAY, 8);
		dep.setField(Calendar.MINUTE, 10);
		JourneyRequest run = new JourneyRequest(StationStore.findStation("Talnolor Hbf"), "S 1", dep);
		run.setPage("S 1", dep, 8000003, 8000001);
		run.setServerType(0);
		Talnolor.startRequest(run, in);
		AppHarness.waitFor(DepartureOverview.class);
		labels = trains((DepartureOverview) AppHarness.current());
		assertEquals(1, labels.size());
		// The stand-in's pseudo realtime delays some runs of today, so the delay column varies by day.
		assertTrue(labels.toString(), labels.get(0).matches("(?s)08:18,(\\+\\d+)?,S 1.*"));
	}

	/** The labels of the board's train rows, joined by commas. */
	private static List<String> trains(DepartureOverview board) {
		List<String> labels = new java.util.ArrayList<>();
		for (SelectableTextRow r : board.getItems()) {
			if (r.getTag() instanceof TimetableModel) {
				labels.add(String.join(",", r.getLabels()));
			}
		}
		return labels;
	}

	/** Starts the app and opens the board input from the main request screen, set to tomorrow 08:00. */
	private DepartureInputScreen openInput() {
		c = AppHarness.launch();
		AppHarness.waitFor(MessageDialog.class);
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		click((ContentPage) AppHarness.current(), LocalizedTexts.translate("ANAB_TITLE"));
		AppHarness.waitFor(DepartureInputScreen.class);
		DepartureInputScreen in = (DepartureInputScreen) AppHarness.current();
		CalendarDate t = new CalendarDate();
		t.setMillis(t.getMillis() + 24 * 3600 * 1000L);
		t.setField(Calendar.HOUR_OF_DAY, 8);
		t.setField(Calendar.MINUTE, 0);
		((DateTimePanel) in.getItems()[1]).applyValue(t);
		AppHarness.waitFor(DepartureInputScreen.class);
		shadowOf(Looper.getMainLooper()).idle();
		return in;
	}

	private static Hashtable<String, String> journey(String... kv) {
		Hashtable<String, String> t = new Hashtable<>();
		for (int i = 0; i < kv.length; i += 2) {
			t.put(kv[i], kv[i + 1]);
		}
		return t;
	}

	/** Types the station into the station field. */
	private static void enter(DepartureInputScreen in, String station) {
		((InputField) in.getItems()[0]).editText.setText(station);
	}

	/** Waits for the screen type and returns the visible texts. */
	private List<String> show(Class<?> type) {
		AppHarness.waitFor(type);
		shadowOf(Looper.getMainLooper()).idle();
		return AppHarness.texts(c.get().getWindow().getDecorView());
	}

	/** The row whose labels hold the given text. */
	private static SelectableTextRow row(ContentPage page, String label) {
		for (SelectableTextRow row : page.getItems()) {
			if (row.getLabels() != null && Arrays.asList(row.getLabels()).contains(label)) {
				return row;
			}
		}
		throw new AssertionError("no row " + label);
	}

	private static void click(ContentPage page, String label) {
		row(page, label).getRowLayout().performClick();
	}

	/** Taps the view, or the first clickable view in it. */
	private static boolean tap(View v) {
		if (v.hasOnClickListeners()) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (tap(((ViewGroup) v).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

}
