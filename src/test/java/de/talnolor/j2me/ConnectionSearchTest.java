/*
 * Drives the app's connection search end to end under Robolectric against the timetable server
 * that AppHarness starts. Each test calls start() to get past the first-start dialog, fills the
 * request screen's private fields through AppHarness.get, then clicks rows and menu commands.
 * After each action it lets AppHarness.waitFor or await idle the main looper until the expected
 * screen or data shows up. Each test runs as one script in which every step depends on the screen
 * and field values the step before left behind. Times from departures() are hour*100+minute
 * integers, so 923 means 09:23.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.talnolor.j2me.AppHarness.click;
import static de.talnolor.j2me.AppHarness.day;
import static de.talnolor.j2me.AppHarness.departures;
import static de.talnolor.j2me.AppHarness.get;
import static de.talnolor.j2me.AppHarness.row;
import static de.talnolor.j2me.AppHarness.search;
import static de.talnolor.j2me.AppHarness.texts;

import android.content.DialogInterface;
import android.provider.CalendarContract;
import android.view.View;

import de.talnolor.android.app.BaseMapActivity;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

/** Connection search online, the overview and its pages, journey details. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSearchTest {
	/**
	 * Destroys the activity after each test so that screen timers from one test do not fire during
	 * the next.
	 */
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void searchListsServerConnectionsPagesAndOpensDetails() throws Exception {
		ConnectionRequestScreen crs = start();
		ConnectionOverview ov = search(crs, "Talnolor Hbf", "Seestadt");
		// RE 30 leaves Talnolor Hbf at hh:23 hourly (arrives hh+1:00), ICE 10 at even hours (arrives :30)
		assertEquals(Arrays.asList(923, 1000, 1023, 1123, 1200, 1223), departures(ov));
		click(ov, row(ov, "after"));
		// Paging reloads the same overview object in place, so the wait checks both the new times
		// and that the current screen is still ov.
		AppHarness.await(() -> departures(ov).equals(Arrays.asList(1323, 1400, 1423, 1523, 1600, 1623)) && AppHarness.current() == ov);
		click(ov, row(ov, "before"));
		AppHarness.await(() -> departures(ov).equals(Arrays.asList(923, 1000, 1023, 1123, 1200, 1223)) && AppHarness.current() == ov);
		// The page object is kept so that the reload can be detected by identity: the await below
		// passes only once getSecondaryData returns a different object.
		Object page = ov.connectionData.getSecondaryData();
		AppHarness.menu(ov, LocalizedTexts.translate("CMD_ECHTINF"));
		AppHarness.await(() -> ov.connectionData.getSecondaryData() != page && AppHarness.current() == ov);
		// The realtime reload must still start at 09:23, the first departure of the original page.
		assertEquals(923, (int) departures(ov).get(0));

		click(ov, row(ov, "con"));
		AppHarness.waitFor(JourneyDetailScreen.class);
		JourneyDetailScreen jd = (JourneyDetailScreen) AppHarness.current();
		// The window's visible texts are joined by List.toString, so the expected strings below
		// include the newlines inside single text views.
		String details = texts().toString();
		assertTrue(details, details.contains("09:23, Talnolor Hbf\nPlatform 6, Arr., 10:00, Seestadt\nPlatform 2"));
		assertTrue(details, details.contains(LocalizedTexts.translate("TO") + " Seestadt"));
		click(jd, row(jd, "info"));
		AppHarness.waitFor(TrainStopoverScreen.class);
		TrainStopoverScreen ts = (TrainStopoverScreen) AppHarness.current();
		assertFalse(texts().toString().contains("Bergheim"));
		// The stopover screen first shows only part of the train's stops; Bergheim appears only
		// after this command, and TRAIN_AUS hides it again.
		AppHarness.menu(ts, LocalizedTexts.translate("TRAIN_EIN"));
		AppHarness.await(() -> AppHarness.current() == ts && texts().toString().contains("Bergheim"));
		String stops = texts().toString();
		assertTrue(stops, stops.contains("09:15, Talnolor Sued\nPlatform 8, Dep., 09:23, Talnolor Hbf\nPlatform 6, Dep., 09:30, Talnolor Nord"));
		assertTrue(stops, stops.contains("09:42, Bergheim\nPlatform 1, Arr., 10:00, Seestadt"));
		AppHarness.menu(ts, LocalizedTexts.translate("TRAIN_AUS"));
		AppHarness.await(() -> !texts().toString().contains("Bergheim"));

		// ts is the current screen here, so its own back command returns to the journey detail.
		ts.onCommand(ContentPage.backCommand, ts);
		AppHarness.waitFor(JourneyDetailScreen.class);
		// The train row's long-press list opens its stops at once.
		AppHarness.longPress(row(jd, "info"), LocalizedTexts.translate("TRAIN_EIN"));
		AppHarness.await(() -> AppHarness.current() instanceof TrainStopoverScreen && texts().toString().contains("09:42, Bergheim"));
		// The long press opened a new stopover screen, not ts, so the back command goes through
		// the current screen's listener.
		AppHarness.current().getCommandListener().onCommand(ContentPage.backCommand, AppHarness.current());
		AppHarness.waitFor(JourneyDetailScreen.class);
		ShadowContentResolver calendar = shadowOf(BaseMapActivity.activity.getContentResolver());
		RoboCursor calendars = new RoboCursor();
		// The calendar provider is given one calendar whose access level is owner; saving needs a
		// calendar to write its event into.
		calendars.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL));
		calendars.setResults(new Object[][] { { 3, "Personal", CalendarContract.Calendars.CAL_ACCESS_OWNER } });
		calendar.setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
		AppHarness.menu(jd, LocalizedTexts.translate("CMD_SAVE_CALEN"));
		// Exactly one event must be inserted. Its title and description are read from the insert's
		// content values, not from any UI.
		assertEquals(1, calendar.getInsertStatements().size());
		String title = calendar.getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.TITLE);
		assertTrue(title, title.contains("Talnolor Hbf") && title.contains("Seestadt") && title.contains("Changes: 0x;"));
		String description = calendar.getInsertStatements().get(0).getContentValues().getAsString(CalendarContract.Events.DESCRIPTION);
		assertTrue(description, description.contains("Arr. 10:00 Seestadt, 2\n"));
		// Saving reports success in a message dialog whose text must be the CAL_SAVED translation.
		AppHarness.waitFor(MessageDialog.class);
		assertEquals(LocalizedTexts.translate("CAL_SAVED"), ((MessageDialog) AppHarness.current()).getMessage());
	}

	@Test
	public void addressChoiceFetchesFootpathAndOpensRouteDetail() throws Exception {
		ConnectionRequestScreen crs = start();
		((InputField) get(crs, "startStation")).editText.setText("Marktstr");
		((InputField) get(crs, "targetStation")).editText.setText("Seestadt");
		// Tomorrow at 10:00, the time the by-arrival expectation below is measured against.
		crs.setTime(day(1, 10));
		View arrival = new View(BaseMapActivity.activity);
		// DateTimeTest shows that a click on id 66 switches the panel to arrival, which turns this
		// into a search by arrival time.
		arrival.setId(66);
		((DateTimePanel) get(crs, "dateField")).onClick(arrival);
		click(crs, (SelectableTextRow) get(crs, "searchButton"));
		// the lookup finds the street beside three stations: the user picks one
		AppHarness.waitFor(LocationListScreen.class);
		LocationListScreen lls = (LocationListScreen) AppHarness.current();
		// The location list fills asynchronously, so the test waits for all three entries before
		// reading the first.
		AppHarness.await(() -> lls.getItems().length == 3);
		assertEquals("Marktstr, Talnolor Hbf", ((LocationItem) lls.getItems()[0].getTag()).getName());
		click(lls, lls.getItems()[0]);
		AppHarness.waitFor(ConnectionOverview.class);
		ConnectionOverview ov = (ConnectionOverview) AppHarness.current();
		// by arrival: the six arriving last by 10:00 (ICE 10 at 06:00 and 08:00, RE 30 at hh:23 until
		// 09:23), each after a walk of 2 minutes to Talnolor Hbf
		assertEquals(Arrays.asList(558, 621, 721, 758, 821, 921), departures(ov));
		click(ov, row(ov, "con"));
		AppHarness.waitFor(JourneyDetailScreen.class);
		JourneyDetailScreen jd = (JourneyDetailScreen) AppHarness.current();
		// The journey field is private, so it is read by reflection. The same object is checked
		// again after the route detail opens.
		RealtimeConnection walk = (RealtimeConnection) get(jd, "journey");
		assertEquals(1, walk.getState(0));
		assertEquals(0, walk.getMinValue(0));
		// For this walking section the info row leads to a RouteDetailScreen, not to a train's
		// stopover list as in the first test.
		click(jd, row(jd, "info"));
		AppHarness.waitFor(RouteDetailScreen.class);
		// the walk's geometry came from the footpath request
		assertEquals(4, walk.getMinValue(0));
		assertEquals("Marktstr, Talnolor Hbf", walk.getSectionTitle(0, 0));
		String detail = texts().toString();
		assertTrue(detail, detail.contains("Talnolor Hbf (92 m)"));
		// the detail's map row shows the walk's map, whose text command leads back to a detail
		RouteDetailScreen rd = (RouteDetailScreen) AppHarness.current();
		click(rd, (SelectableTextRow) get(rd, "mapItem"));
		// await is used with instanceof because the map screen type is not known in advance and
		// may take several looper passes.
		AppHarness.await(() -> AppHarness.current() instanceof MapScreen);
		AppHarness.menu(AppHarness.current(), LocalizedTexts.translate("MAP_TEXT"));
		AppHarness.waitFor(RouteDetailScreen.class);
	}

	@Test
	public void incompleteUnknownFailedAndEmptySearchesSayWhy() throws Exception {
		ConnectionRequestScreen crs = start();
		// The same button reference is reused for every search below. The station fields keep
		// their text between steps unless set again.
		SelectableTextRow searchButton = (SelectableTextRow) get(crs, "searchButton");
		// an empty from or to field: nothing is asked
		((InputField) get(crs, "targetStation")).editText.setText("Seestadt");
		// Only the target is filled, so the search stops with the incomplete-request message.
		click(crs, searchButton);
		assertEquals(LocalizedTexts.translate("CR_UNVOLLST"), dismiss());
		// a via station the location lookup does not know
		((InputField) get(crs, "startStation")).editText.setText("Talnolor Hbf");
		click(crs, (SelectableTextRow) get(crs, "optionsPanel"));
		((InputField) get(crs, "viaStation")).editText.setText("Xyzzy");
		click(crs, searchButton);
		assertEquals(LocalizedTexts.translate("LV_ERR_OUTPUTEMPTY"), dismiss());
		((InputField) get(crs, "viaStation")).editText.setText("");
		// a station remembered on the device that the server no longer knows: an error status
		StationStore.saveStation(new LocationItem("Lindenhof", "A=1@L=8000099@"));
		((InputField) get(crs, "startStation")).editText.setText("Lindenhof");
		// The station saved above is found on the device, so the request reaches the server, which
		// answers with an error status.
		click(crs, searchButton);
		String error = dismiss();
		// Only the prefix is compared, so any text the server's error adds after the translated
		// message is allowed.
		assertTrue(error, error.startsWith(LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_1")));
		// trains only, from a station that only buses serve on Saturdays: no connections
		click(crs, (SelectableTextRow) get(crs, "productsButton"));
		AppHarness.waitFor(ProductFilterForm.class);
		ProductFilterForm products = (ProductFilterForm) AppHarness.current();
		// Toggles the second row of the filter form; the back command then returns to the request
		// screen with the filter kept.
		click(products, products.getItems()[1]);
		products.onCommand(ContentPage.backCommand, products);
		AppHarness.waitFor(ConnectionRequestScreen.class);
		((InputField) get(crs, "startStation")).editText.setText("Altdorf");
		((InputField) get(crs, "targetStation")).editText.setText("Muehlbach");
		// Days until the next Saturday, from 1 to 7, at 00:00. Today Wednesday (4): (7-4+6)%7+1 =
		// 3. Today Saturday (7): (0+6)%7+1 = 7, the following week, never today.
		crs.setTime(day((Calendar.SATURDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7 + 1, 0));
		click(crs, searchButton);
		error = dismiss();
		assertTrue(error, error.startsWith(LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_8")));
	}

	/** Waits for a message over the request screen, closes it and returns its text. */
	private static String dismiss() throws Exception {
		// The dialog field is checked as well as the screen type, because the button click below
		// needs the built dialog.
		AppHarness.await(() -> AppHarness.current() instanceof MessageDialog && ((MessageDialog) AppHarness.current()).dialog != null);
		MessageDialog md = (MessageDialog) AppHarness.current();
		md.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waiting for the request screen lets the caller's next step act on crs again.
		AppHarness.waitFor(ConnectionRequestScreen.class);
		// The message is read from the kept reference after the dialog has closed.
		return md.getMessage();
	}

	/** Launches the app, dismisses the first-start dialog and returns the request screen. */
	private static ConnectionRequestScreen start() {
		// launch starts the server if needed and clears the static state left over from an earlier
		// test.
		AppHarness.launch();
		AppHarness.waitFor(MessageDialog.class);
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		return (ConnectionRequestScreen) AppHarness.current();
	}
}
