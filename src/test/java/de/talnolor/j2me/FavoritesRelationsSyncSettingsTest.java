/*
 * Drives the app through Robolectric as a user would, checking the history and favourites, stored
 * relations, timetable sync, settings and the main menu. The UI tests share the static before
 * field. Each action helper (row, pick, menu, back, and search) records the screen current at that
 * moment. await then accepts only a screen of the wanted type that is a different instance, so a
 * screen still showing from before the action does not count. All app work runs on the main
 * looper, which idle pumps in short slices with real sleeps between them. fresh sets up the config
 * and an empty database without launching the app, for the tests that call the stores directly.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import de.talnolor.android.framework.db.SQLiteFileConnector;
import de.talnolor.android.map.ListScreen;
import de.talnolor.android.map.Screen;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Favourites and history, stored relations, sync, settings and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesRelationsSyncSettingsTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	/**
	 * Shared start and target for the tests that call the favourite and timetable stores directly
	 * rather than through the screens.
	 */
	private static final LocationItem HBF = new LocationItem("Talnolor Hbf", "A=1@L=8000001@");
	private static final LocationItem SEE = new LocationItem("Seestadt", "A=1@L=8000005@");

	/**
	 * Two searches go into the history, and the later one must be listed first. One is then fixed
	 * as a favourite and the other deleted. Grouping by destination is checked, and the favourite
	 * is run again from the favourites list.
	 */
	@Test
	public void searchesStandInTheHistoryWhereTheyAreFixedSortedDeletedAndRunAgain() {
		ActivityController<Talnolor> c = start();
		search(c, "Talnolor Hbf", "Bergheim", true);
		search(c, "Talnolor Hbf", "Seestadt", true);
		click("Favourites");
		await(FavoritesScreen.class);
		click("History");
		await(FavoritesScreen.class);
		List<String> t = texts();
		// History rows show start and target on two lines. indexOf gives -1 for a missing row, so
		// see must also be checked against 0; a missing Bergheim row (-1) fails see < berg.
		int see = t.indexOf("Talnolor Hbf\nSeestadt"), berg = t.indexOf("Talnolor Hbf\nBergheim");
		assertTrue(t.toString(), see >= 0 && see < berg);
		// The long-press opens the row's command list, and the command is picked there by its
		// label.
		longPress("Bergheim", "Mark as favourite");
		longPress("Seestadt", "Delete");
		// Confirms the delete in the dialog that the command opens.
		click("Yes");
		await(FavoritesScreen.class);
		t = texts();
		assertFalse(t.toString(), t.contains("Talnolor Hbf\nSeestadt"));
		// Grouped by destination: the group header, then its entry.
		menu("Destination");
		await(FavoritesScreen.class);
		t = texts();
		// The entry under a destination header names its start after an arrow, so it must sit at
		// the header's index plus one.
		assertEquals(t.indexOf("Bergheim") + 1, t.indexOf(" <- Talnolor Hbf"));
		back(c);
		await(ConnectionRequestScreen.class);
		// the fixed favourite is listed among the favourites; a click runs it again
		click("Favourites");
		await(FavoritesScreen.class);
		click("Bergheim");
		// Running the favourite fills the request screen, whose first two rows carry the start and
		// the target as tags; their string forms are the names.
		SelectableTextRow[] rows = ((ContentPage) await(ConnectionRequestScreen.class)).getItems();
		assertEquals("Talnolor Hbf Bergheim", rows[0].getTag() + " " + rows[1].getTag());
	}

	/**
	 * A relation present at start is listed under the stored connections. It is opened with the
	 * network off, its overview must come from stored data, and it is then deleted.
	 */
	@Test
	public void importedRelationIsListedAndShowsItsConnectionsWithoutNetwork() {
		ActivityController<Talnolor> c = start();
		menu("Stored connections");
		await(TimetableStore.class);
		assertTrue(texts().toString(), texts().contains(" -> Seestadt | Talnolor Hbf - Seestadt"));
		// With the network off, the overview that follows has to be built from the stored plan,
		// which the "- offline -" marker shows.
		AppHarness.networkOff();
		click("Talnolor Hbf");
		ConnectionRequestScreen crs = (ConnectionRequestScreen) await(ConnectionRequestScreen.class);
		// Records the request screen as the screen before the OK command, as search does for its
		// own command.
		before = crs;
		crs.onCommand(crs.okCommand, crs);
		await(ConnectionOverview.class);
		assertTrue(texts().toString(), texts().contains("- offline -"));
		// After the offline run, currentRequest must hold results and primary data.
		assertTrue(Talnolor.currentRequest.getSize() > 0 && Talnolor.currentRequest.getPrimaryData() != null);
		// deleting the only stored relation leaves the list empty
		back(c);
		menu("Stored connections");
		await(TimetableStore.class);
		longPress("Talnolor Hbf", "Delete");
		click("Yes");
		await(TimetableStore.class);
		assertFalse(texts().toString(), texts().toString().contains("Seestadt"));
	}

	/**
	 * Orders a timetable for a relation, accepts the server's message, synchronises it from the
	 * sync form, and then finds it without network.
	 */
	@Test
	public void syncStoresTheOrderedRelationWhichThenShowsOffline() {
		ActivityController<Talnolor> c = start();
		search(c, "Talnolor Nord", "Seestadt", false);
		// The search left the app on the overview (back was false), which is where the order
		// command is found.
		click("Order timetable");
		// the server's order: ready in about a minute, then the form to synchronise it
		await(MessageDialog.class);
		back(c);
		await(SyncForm.class);
		// The order leaves a pending request in the sync form until synchronising consumes it, as
		// the next assertions show.
		assertTrue(SyncForm.hasRequest("Talnolor Nord", "Seestadt"));
		menu("Synchronise");
		// The success message is the translated caption followed by one space.
		assertEquals(LocalizedTexts.translate("SYNC_CAP_SUCCESS") + " ", ((MessageDialog) await(MessageDialog.class)).getMessage());
		assertFalse(SyncForm.hasRequest("Talnolor Nord", "Seestadt"));
		back(c);
		AppHarness.networkOff();
		// Offline now, the same search must still show connections from the synchronised plan.
		search(c, "Talnolor Nord", "Seestadt", false);
		assertTrue(texts().toString(), texts().contains("- offline -"));
		assertTrue(Talnolor.currentRequest.getSize() > 0 && Talnolor.currentRequest.getPrimaryData() != null);
	}

	/**
	 * Changes font size, real-time, home location, connection cache and language. It restarts the
	 * app and checks that each value held, then runs Info and Reset.
	 */
	@Test
	public void settingsHoldAfterANewStartAndResetEmptiesTheStores() {
		ActivityController<Talnolor> c = start();
		menu("News");
		await(RssChannelListScreen.class);
		back(c);
		await(ConnectionRequestScreen.class);
		menu("Settings");
		SettingsMenu settings = (SettingsMenu) await(SettingsMenu.class);
		click("Font size");
		// Index 2 of the font size list; after the restart the font size must read 2.
		pick(await(ListScreen.class), 2);
		await(ConnectionRequestScreen.class);
		menu("Settings");
		settings = (SettingsMenu) await(SettingsMenu.class);
		click("Real-time information");
		// Index 1 of the real-time list turns the always-on setting off, as checked after the
		// restart.
		pick(await(ListScreen.class), 1);
		await(SettingsMenu.class);
		// Hands the home location over the way a finder result reaches the settings menu, with 2
		// as the slot argument. After the restart the home location reads Bergheim.
		settings.onItemSelected(StationStore.findStation("Bergheim"), 2);
		click("Connection cache");
		// Index 1 of the cache list empties the relation store at once and leaves the cache
		// store's active value at "0".
		pick(await(ListScreen.class), 1);
		await(SettingsMenu.class);
		assertTrue(KeyValueStore.getInstance("relationlist").isEmpty());
		click("Language");
		// Choosing a language asks to quit. No keeps the app running, yet the choice is already
		// stored, as the i18n store's CNF_LANG entry shows after the restart.
		pick(await(ListScreen.class), 0);
		await(QuitDialog.class);
		click("No");
		// Ends the activity fully, then launches again to read the stored settings back. This
		// launch waits for the request screen directly, with no first-start dialog to dismiss.
		c.pause().stop().destroy();
		c = AppHarness.launch();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertEquals(2, SelectableTextRow.getFontSize());
		assertFalse(SettingsMenu.isRealtimeAlways());
		assertEquals("Bergheim", SettingsMenu.getHomeLocation().getName());
		assertEquals("0", KeyValueStore.getInstance("CacheP2W").getString("active"));
		assertTrue(KeyValueStore.getInstance("i18n").getString("loc").contains("CNF_LANG="));
		menu("Settings");
		await(SettingsMenu.class);
		click("Info");
		await(MessageDialog.class);
		back(c);
		await(SettingsMenu.class);
		// Reset asks for confirmation. Yes restores real-time to always on and clears the home
		// location.
		click("Reset");
		await(QuitDialog.class);
		click("Yes");
		assertTrue(SettingsMenu.isRealtimeAlways());
		assertEquals(null, SettingsMenu.getHomeLocation());
	}

	/**
	 * With MAX_FAV at 2, one fixed favourite plus three added unfixed ones must keep the fixed
	 * entry and drop the oldest unfixed one.
	 */
	@Test
	public void fixedFavouriteStaysWhenTheListIsFull() throws Exception {
		fresh();
		Talnolor.config.put("MAX_FAV", "2");
		FavoritesScreen.setFavorite(new JourneyRequest(HBF, SEE, null), true);
		for (String to : new String[] { "Bergheim", "Waldau", "Altdorf" }) {
			// Keeps the three additions apart in time so that Bergheim, added first, is clearly
			// the oldest unfixed entry.
			Thread.sleep(3);
			FavoritesScreen.addFavorite(new JourneyRequest(HBF, new LocationItem(to), null));
		}
		// MAX_FAV unfixed entries plus the fixed one; the oldest unfixed one went.
		assertEquals(3, KeyValueStore.getInstance("favoritenlist1").size());
		assertTrue(FavoritesScreen.isFavorite(new JourneyRequest(HBF, SEE, null)));
		// Bergheim is the one removed; Waldau, Altdorf and the fixed Seestadt entry remain.
		assertEquals(null, FavoritesScreen.findFavorite(HBF, new LocationItem("Bergheim")));
		assertEquals(1, FavoritesScreen.getFixCount());
	}

	/**
	 * Stores an expired plan and a current one for the same relation. It checks validity by date
	 * and that removing expired plans leaves a single entry.
	 */
	@Test
	public void relationIsValidOnItsDaysAndExpiredOnesAreRemoved() throws Exception {
		fresh();
		// Day numbers turn the date arithmetic below into plain integer steps from today.
		int today = LocalizedTexts.dateToDayNumber(new CalendarDate());
		// This plan covers today-9 to today-1, so it ended yesterday.
		TimetableStore.saveRelation(HBF, SEE, plan(today - 9, today - 1));
		// This plan covers today through today+6.
		TimetableStore.saveRelation(HBF, SEE, plan(today, today + 6));
		JourneyRequest r = new JourneyRequest(HBF, SEE, null);
		r.setActive(false);
		// Both ends count: today+6 lies in the current plan, today+7 lies past its last day.
		assertTrue(TimetableStore.isValid(r, LocalizedTexts.dayNumberToDate(today + 6)));
		assertFalse(TimetableStore.isValid(r, LocalizedTexts.dayNumberToDate(today + 7)));
		// Yesterday is still valid through the expired plan until removeExpired drops it.
		assertTrue(TimetableStore.isValid(r, LocalizedTexts.dayNumberToDate(today - 1)));
		TimetableStore.removeExpired(HBF, SEE);
		assertFalse(TimetableStore.isValid(r, LocalizedTexts.dayNumberToDate(today - 1)));
		// Only one relation entry remains in the store after the expired plan is removed.
		assertEquals(1, KeyValueStore.getInstance("relationlist").size());
		// The stored plan gives connections for a day it covers.
		NewsFeedModel m = new NewsFeedModel(r);
		// A time on today+1, a day inside the current plan, must be accepted.
		assertTrue(m.acceptPosition(LocalizedTexts.makeDateTime(today + 1, 800)));
	}

	/**
	 * parseDelay turns the server's delay text into an absolute time from now. The m, h and d
	 * units give 15, 120 and 1440 minutes, and an empty text falls back to 5 minutes.
	 */
	@Test
	public void syncPollTimeIsNowPlusTheServersDelay() {
		long now = new CalendarDate().getMillis();
		assertEquals(15, minutesFrom(now, ConnectionRequest.parseDelay("15m")));
		assertEquals(120, minutesFrom(now, ConnectionRequest.parseDelay("2h")));
		assertEquals(1440, minutesFrom(now, ConnectionRequest.parseDelay("1d")));
		assertEquals(5, minutesFrom(now, ConnectionRequest.parseDelay("")));
	}

	/**
	 * Rounding absorbs the few milliseconds between this now and the time parseDelay reads. For
	 * example, 900003 ms gives 15.00005, which rounds to 15.
	 */
	private static long minutesFrom(long now, CalendarDate d) {
		return Math.round((d.getMillis() - now) / 60000.0);
	}

	/** Launches the app, dismisses the first-start dialog and waits for the request screen. */
	private static ActivityController<Talnolor> start() {
		ActivityController<Talnolor> c = AppHarness.launch();
		AppHarness.waitFor(MessageDialog.class);
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		// Clears before so that the next await can accept the request screen that is already
		// current.
		before = null;
		return c;
	}

	/** Searches from the request screen as the location finders hand on, and returns to it. */
	private static void search(ActivityController<Talnolor> c, String from, String to, boolean back) {
		ConnectionRequestScreen crs = (ConnectionRequestScreen) await(ConnectionRequestScreen.class);
		// The second argument selects the slot: 3 for the start and 4 for the target, as used
		// here.
		crs.onItemSelected(StationStore.findStation(from), 3);
		crs.onItemSelected(StationStore.findStation(to), 4);
		crs.refresh();
		// Marks the request screen as before, so await waits for the overview that the command
		// opens.
		before = crs;
		crs.onCommand(crs.okCommand, crs);
		await(ConnectionOverview.class);
		if (back) {
			back(c);
			await(ConnectionRequestScreen.class);
		}
	}

	/** The screen current before the last user action. */
	private static Screen before;

	/** Idles the main looper until a screen of the type, other than the one of the last action, is current. */
	private static Screen await(Class<?> type) {
		// Polls for up to 20 s of wall time, idling 20 ms per round. The identity check skips a
		// same-type screen that was current before the action, such as the FavoritesScreen a
		// delete replaces.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			idle(20);
			if (type.isInstance(AppHarness.current()) && AppHarness.current() != before) {
				// An extra 300 ms lets the new screen finish building its views before callers
				// read them.
				idle(300);
				return AppHarness.current();
			}
		}
		// The message names the type that was wanted and the screen that is current instead.
		throw new AssertionError("no " + type.getSimpleName() + " but " + AppHarness.current());
	}

	/**
	 * Pumps the main looper repeatedly for ms of wall time, sleeping 10 ms between passes so other
	 * threads get time to post their results.
	 */
	private static void idle(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static View root() {
		idle(100);
		Screen s = AppHarness.current();
		// A dialog screen lives in its own window, so its texts are read from the dialog's decor
		// view rather than from the screen's view.
		return s.getDialog() != null ? s.getDialog().getWindow().getDecorView() : s.getView();
	}

	private static List<String> texts() {
		return AppHarness.texts(root());
	}

	/** Picks the item of a list screen as a finger on its row would. */
	private static void pick(Screen list, int index) {
		// Records the list screen as before, so await skips it and waits for the screen the pick
		// leads to.
		before = list;
		((AbsListView) find(root(), v -> v instanceof AbsListView)).performItemClick(null, index, index);
		idle(300);
	}

	/** The nearest view that takes clicks around the first visible text view containing text. */
	private static View row(String text, boolean longClick) {
		// Takes the first visible match in depth-first tree order. It uses contains, not equals,
		// so a two-line row such as "Talnolor Hbf\nBergheim" matches "Bergheim".
		View v = find(root(), f -> f instanceof TextView && f.isShown() && ((TextView) f).getText().toString().contains(text));
		// Climbs to the nearest ancestor that takes the kind of click wanted. Passing the root's
		// null parent means no row qualifies.
		while (v != null && !(longClick ? v.isLongClickable() : v.hasOnClickListeners())) {
			v = (View) v.getParent();
		}
		if (v == null) {
			throw new AssertionError("no row " + text + " in " + texts());
		}
		before = AppHarness.current();
		return v;
	}

	private static void click(String text) {
		row(text, false).performClick();
		idle(300);
	}

	/** Long-presses a row and picks the command from the list that opens. */
	private static void longPress(String text, String command) {
		row(text, true).performLongClick();
		idle(100);
		AppHarness.pickFromList(command);
		idle(300);
	}

	/** Picks a command from the options menu, or from its submenu. */
	private static void menu(String label) {
		idle(300);
		// Builds the options menu fresh into a Robolectric menu through the screen's own
		// populateMenu, then hands the matching item back to the screen.
		Screen s = before = AppHarness.current();
		RoboMenu m = new RoboMenu(RuntimeEnvironment.getApplication());
		s.populateMenu(m);
		for (int i = 0; i < m.size(); i++) {
			// An item with a submenu is searched inside that submenu. Any other item makes the
			// loop search the top menu itself, so top-level labels are found too.
			Menu sub = m.getItem(i).hasSubMenu() ? m.getItem(i).getSubMenu() : m;
			for (int j = 0; j < sub.size(); j++) {
				if (sub.getItem(j).getTitle().toString().equals(label)) {
					s.onMenuItemSelected(sub.getItem(j));
					idle(300);
					return;
				}
			}
		}
		throw new AssertionError("no menu " + label);
	}

	private static void back(ActivityController<Talnolor> c) {
		before = AppHarness.current();
		// Back is sent straight to the activity's onKeyDown as a key-down event.
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(300);
	}

	/**
	 * Depth-first, testing a parent before its children; returns null when nothing matches.
	 */
	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The bundled plan with other validity days. */
	private static byte[] plan(int first, int last) throws Exception {
		// Copies the bundled plan and overwrites bytes 40 to 43 with first and last as two 16-bit
		// values, low byte first. For example, day 19000 (0x4A38) becomes 0x38, 0x4A. Only the low
		// 16 bits of each day are kept.
		byte[] b = Files.readAllBytes(Paths.get("src/main/res/raw/plandata"));
		b[40] = (byte) first;
		b[41] = (byte) (first >> 8);
		b[42] = (byte) last;
		b[43] = (byte) (last >> 8);
		return b;
	}

	/** Empty stores in a fresh database and the shipped config, without starting the app. */
	private static void fresh() throws Exception {
		// Each call points the database at a new temporary file before deleting all stores, and it
		// drops the timetable cache as well.
		Talnolor.config = TextCodec.parseProperties(Files.readAllBytes(Paths.get("src/main/res/raw/config.properties")));
		SQLiteFileConnector.databasePath = File.createTempFile("talnolor", ".db");
		KeyValueStore.deleteAllStores();
		TimetableStore.clearCache();
	}
}
