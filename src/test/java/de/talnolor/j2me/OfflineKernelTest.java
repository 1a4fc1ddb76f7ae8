package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;

import de.talnolor.android.ConnectionQuery;
import de.talnolor.android.JniConverter;
import de.talnolor.android.TalnolorKernelManager;
import de.talnolor.jni.HTalnolorKernel;
import de.talnolor.jni.HTime;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The offline kernel (stand-in stubs/native/talnolor.c over src/main/assets/included-plan/planatr). */
@RunWith(RobolectricTestRunner.class)
public class OfflineKernelTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	private ActivityController<Talnolor> c;

	@Before
	public void forgetCachedRequest() {
		TalnolorKernelManager.reset();
	}

	/** The stores outlive a test: realtime goes back to its default, always. */
	@After
	public void forceRealtimeAgain() {
		if (c != null)
			KeyValueStore.getInstance("RT").putString("always", "1");
	}

	@Test
	public void searchBetweenPlanStationsListsKernelConnectionsPagesAndShowsStopovers() throws Exception {
		start();
		// "Muehl" is no stored station: the refiner takes the plan's one hit, Muehlbach, and the
		// loader prepares the kernel's search behind its progress dialog
		search("Talnolor Sued", "Muehl");
		assertTrue(shown(LocalizedTexts.translate("CORE_PROGRESS_CONNECTIONS") + ": Talnolor Sued - Muehlbach"));
		ConnectionOverview ov = (ConnectionOverview) AppHarness.current();
		assertTrue(ov.connectionData.hasFallbackSource());
		// S 1 leaves Talnolor Sued every 20 minutes and takes 18 minutes (the plan)
		assertRows("09:10", "09:28", "-", "0:18", "S 1", "09:30", "09:48", "-", "0:18", "S 1", "09:50");
		click(ov, "after");
		AppHarness.await(() -> texts().contains("11:08"));
		click(ov, "before");
		AppHarness.await(() -> texts().contains("08:28"));

		// the first journey's stopovers come from the plan, platforms as the server gives them
		click(ov, "con");
		AppHarness.waitFor(JourneyDetailScreen.class);
		JourneyDetailScreen jd = (JourneyDetailScreen) AppHarness.current();
		assertFalse(texts().contains("Talnolor Hbf\nPlatform 4"));
		AppHarness.menu(jd, LocalizedTexts.translate("CMD_ALLSTOPOVER_EIN"));
		AppHarness.await(() -> texts().contains("Talnolor Hbf\nPlatform 4"));
	}

	@Test
	public void typedPlanStationsAreAnsweredOfflineWithRealtimeAlwaysAndAStationBeyondThePlanIsNot() throws Exception {
		start();
		KeyValueStore.getInstance("RT").putString("always", "1"); // the starting setting
		AppHarness.networkOff();
		// both names are stored stations of the plan: the kernel answers (IC 20, then S 1)
		search("Flusshafen", "Muehlbach");
		AppHarness.await(() -> texts().contains("- offline -"));
		assertRows("10:30", "11:28", "1x", "0:58", "IC 20", "S 1");
		AppHarness.current().getCommandListener().onCommand(ContentPage.backCommand, AppHarness.current());
		AppHarness.waitFor(ConnectionRequestScreen.class);
		// Neumark Bf lies beyond the plan and has no stored relation: the request needs the network
		search("Flusshafen", "Neumark Bf");
		assertTrue(((MessageDialog) AppHarness.current()).getMessage().contains(LocalizedTexts.translate("INET_ERR_18")));
	}

	@Test
	public void typedPlanStationIsSuggestedAndAmbiguousNameIsRefinedToOneStation() throws Exception {
		start();
		ConnectionRequestScreen crs = (ConnectionRequestScreen) AppHarness.current();
		AutoCompleteTextView start = (AutoCompleteTextView) ((InputField) AppHarness.get(crs, "startStation")).editText;
		start.setText("Muehl");
		AppHarness.await(() -> start.getAdapter().getCount() > 0 && "Muehlbach".equals(AppHarness.get(start.getAdapter().getItem(0), "name")));
		assertEquals(Boolean.TRUE, AppHarness.get(start.getAdapter().getItem(0), "remote"));

		search("Talnolor", "Muehlbach");
		LocationListScreen list = (LocationListScreen) AppHarness.current();
		List<String> choice = AppHarness.texts(list.getView());
		assertTrue(choice.toString(), choice.containsAll(Arrays.asList("Talnolor Hbf", "Talnolor Nord", "Talnolor Sued")));
		for (int i = 0; i < list.getItemCount(); i++)
			if (list.getItemAt(i).getTag() instanceof LocationItem && ((LocationItem) list.getItemAt(i).getTag()).getName().equals("Talnolor Nord"))
				list.onClick(view(list, i));
		AppHarness.waitFor(ConnectionOverview.class);
		ConnectionOverview ov = (ConnectionOverview) AppHarness.current();
		JourneyRequest jr = ov.connectionData.getSettings();
		assertEquals(8000002, jr.getFrom().getLength());
		assertEquals(8000010, jr.getTo().getLength());
		assertTrue(ov.connectionData.hasFallbackSource() && ov.connectionData.getSize() > 0);
	}

	@Test
	public void withoutKernelLibraryAppStartsWithAlertUpdateRecopiesPlanAndUnknownStationGoesOnline() throws Exception {
		File lib = new File(System.getProperty("java.library.path"), System.mapLibraryName("talnolor"));
		File off = new File(lib.getPath() + ".off");
		TalnolorKernelManager.initialized = false;
		assertTrue(lib.renameTo(off));
		try {
			start();
		} finally {
			off.renameTo(lib);
		}
		assertFalse(Talnolor.useOfflineData());
		assertTrue(shown(LocalizedTexts.translate("CORE_OFFLINE_DATA")));

		// an older version left its plan copy; the first start after the update copies the new one
		File stale = new File(RuntimeEnvironment.getApplication().getFilesDir(), "included-plan");
		stale.mkdirs();
		Files.write(new File(stale, "planatr").toPath(), "STATION;1;Old;1;1\nSTATION;2;Older;2;2\nTRIP;X;0;06:00;60;07:00;1234567;1+0,2+5\n".getBytes());
		KeyValueStore.getInstance("firststart").putString("version", "0.9");
		c.pause().stop().destroy();
		start();
		assertTrue(Talnolor.useOfflineData());
		assertEquals(1, TalnolorKernelManager.findStations(new LocationItem("Muehlbach"), 1, false).size());

		// a station the plan doesn't hold: the request goes online, whose lookup offers places of that name
		search("Bergheim", "Zugspitze");
		assertEquals("Zugspitze, Talnolor Hbf", ((LocationItem) ((LocationListScreen) AppHarness.current()).getItemAt(0).getTag()).getName());
	}

	/** Rules under the offline search: time and date conversions, the one-hit station check, the search loop's stop. */
	@Test
	public void conversionsStationCheckAndSearchStop() {
		System.loadLibrary("talnolor");
		HTalnolorKernel.loadConfig("src/main/assets/included-plan/");
		TalnolorKernelManager.initialized = true;

		CalendarDate d = date(2028, Calendar.FEBRUARY, 29, 14, 30);
		assertEquals(1430, JniConverter.timeToInt(JniConverter.toHTime(d)));
		assertEquals(2505, JniConverter.timeToInt(new HTime(250500))); // the next day's 01:05
		assertEquals(-1, JniConverter.timeToInt(null));
		assertEquals(LocalizedTexts.dateToDayNumber(d), JniConverter.dateToInt(JniConverter.toHDate(d)));
		CalendarDate n = date(2026, Calendar.DECEMBER, 31, 0, 0);
		assertEquals(LocalizedTexts.dateToDayNumber(n), JniConverter.dateToInt(JniConverter.toHDate(n)));

		JourneyRequest jr = new JourneyRequest(station("Talnolor Hbf", 8000001), station("Waldau", 8000006), d);
		assertTrue(TalnolorKernelManager.matchesStations(jr));
		jr.setViaStation(station("Bergheim", 8000099));
		assertFalse(TalnolorKernelManager.matchesStations(jr));
		jr.setViaStation(station("Bergheim", 8000004));
		assertTrue(TalnolorKernelManager.matchesStations(jr));
		jr.setTo(station("Talnolor Nord", 8000006));
		assertFalse(TalnolorKernelManager.matchesStations(jr));

		// no product allowed: nothing is found, and the loops stop at once instead of waiting 5 s
		jr = new JourneyRequest(station("Talnolor Hbf", 8000001), station("Waldau", 8000006), d);
		jr.setViaFilter("00000");
		long t0 = System.currentTimeMillis();
		assertFalse(TalnolorKernelManager.isConnectionReady(jr));
		ConnectionQuery q = new ConnectionQuery(jr);
		assertEquals(0, q.getCount());
		assertFalse(q.hasNext() || q.hasPrevious());
		assertTrue(System.currentTimeMillis() - t0 < 2000);
	}

	/** Launches; the first-start info dialog, where one comes, is dismissed. */
	private void start() throws Exception {
		c = AppHarness.launch();
		AppHarness.await(() -> AppHarness.current() instanceof MessageDialog || AppHarness.current() instanceof ConnectionRequestScreen);
		if (AppHarness.current() instanceof MessageDialog)
			((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		KeyValueStore.getInstance("RT").putString("always", "0");
	}

	/** Types from and to, tomorrow 09:00, and presses search; waits for the overview or the choice. */
	private void search(String from, String to) throws Exception {
		ConnectionRequestScreen crs = (ConnectionRequestScreen) AppHarness.current();
		((InputField) AppHarness.get(crs, "startStation")).editText.setText(from);
		((InputField) AppHarness.get(crs, "targetStation")).editText.setText(to);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		// the next weekday: IC 20 runs Monday to Friday
		while (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			cal.add(Calendar.DAY_OF_MONTH, 1);
		crs.setTime(date(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 9, 0));
		for (int i = 0; i < crs.getItemCount(); i++)
			if (crs.getItemAt(i) == AppHarness.get(crs, "searchButton"))
				crs.onClick(view(crs, i));
		AppHarness.await(() -> AppHarness.current() instanceof ConnectionOverview || AppHarness.current() instanceof LocationListScreen
				|| AppHarness.current() instanceof MessageDialog);
	}

	private static CalendarDate date(int y, int m, int d, int h, int min) {
		Calendar cal = Calendar.getInstance();
		cal.set(y, m, d, h, min, 0);
		return new CalendarDate(cal.getTime());
	}

	private static LocationItem station(String name, int id) {
		LocationItem li = new LocationItem(name, id, 0, 0);
		li.setType(1);
		return li;
	}

	private static void click(ContentPage page, String mode) {
		for (int i = 0; i < page.getItemCount(); i++)
			if (mode.equals(page.getItemAt(i).getSelectMode())) {
				page.onClick(view(page, i));
				return;
			}
		throw new AssertionError("no " + mode + " row");
	}

	private static View view(ContentPage page, int index) {
		View v = new View(page.getView().getContext());
		v.setId(index);
		return v;
	}

	private List<String> texts() {
		return AppHarness.texts(c.get().getWindow().getDecorView());
	}

	private void assertRows(String... row) {
		assertTrue(texts().toString(), Collections.indexOfSubList(texts(), Arrays.asList(row)) >= 0);
	}

	/** Whether a dialog with this title or message was shown. */
	private static boolean shown(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && (text.equals("" + shadowOf((AlertDialog) d).getTitle()) || text.equals("" + shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}
}
