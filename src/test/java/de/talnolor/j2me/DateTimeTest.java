package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import b.a.a.j;
import de.talnolor.android.KernelListener;
import de.talnolor.android.TimeDialog;
import de.talnolor.android.app.BaseMapActivity;

@RunWith(RobolectricTestRunner.class)
public class DateTimeTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void dateTimeRowWheelsSetTheRequestTimeAbortLeavesItAndTheToggleFlips() throws Exception {
		ConnectionRequestScreen crs = AppHarness.startToMainScreen();
		DateTimePanel row = (DateTimePanel) AppHarness.get(crs, "dateField");
		CalendarDate before = new CalendarDate((CalendarDate) row.getTag());

		// One step down on each wheel: the next day, the next hour, the next five minutes.
		AlertDialog dialog = openDialog(row);
		for (j wheel : wheels(dialog.getWindow().getDecorView(), new ArrayList<j>())) {
			tap(wheel);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		CalendarDate after = (CalendarDate) row.getTag();
		Calendar expect = Calendar.getInstance();
		expect.setTimeInMillis(before.getMillis());
		expect.add(Calendar.DATE, 1);
		assertEquals(expect.get(Calendar.DAY_OF_MONTH), after.getField(Calendar.DAY_OF_MONTH));
		assertEquals(expect.get(Calendar.MONTH), after.getField(Calendar.MONTH));
		assertEquals(expect.get(Calendar.YEAR), after.getField(Calendar.YEAR));
		assertEquals((before.getField(Calendar.HOUR_OF_DAY) + 1) % 24, after.getField(Calendar.HOUR_OF_DAY));
		assertEquals((Math.min((before.getField(Calendar.MINUTE) + 2) / 5, 11) + 1) % 12 * 5, after.getField(Calendar.MINUTE));
		assertTrue(AppHarness.texts(crs.getView()).contains(LocalizedTexts.formatHourMinute(after)));

		// Abort leaves the date and time as they were.
		long chosen = after.getMillis();
		dialog = openDialog(row);
		tap(wheels(dialog.getWindow().getDecorView(), new ArrayList<j>()).get(0));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertEquals(chosen, ((CalendarDate) row.getTag()).getMillis());

		// The arrival label flips the request to arrival, the departure label back.
		clickable(row.getRowLayout(), 66).performClick();
		assertFalse(row.isDeparture());
		clickable(row.getRowLayout(), 65).performClick();
		assertTrue(row.isDeparture());

		// Settings, date and time: an hour on in the time field sets the clock correction.
		AppHarness.menu(crs, LocalizedTexts.translate("CNF_CAP"));
		AppHarness.waitFor(SettingsMenu.class);
		click((ContentPage) AppHarness.current(), "CNF_TIMEZONE");
		AppHarness.waitFor(DateTimeInputForm.class);
		DateTimeInputForm form = (DateTimeInputForm) AppHarness.current();
		SelectableTextRow time = click(form, "CAL_TIME");
		AppHarness.waitFor(DialogScreen.class);
		dialog = (AlertDialog) AppHarness.current().getDialog();
		tap(wheels(dialog.getWindow().getDecorView(), new ArrayList<j>()).get(1));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor(DateTimeInputForm.class);
		int hour = ((CalendarDate) time.getTag()).getField(Calendar.HOUR_OF_DAY);
		assertEquals((new CalendarDate().getField(Calendar.HOUR_OF_DAY) + 1) % 24, hour);
		click(form, "ACCEPT");
		AppHarness.waitFor(SettingsMenu.class);
		try {
			assertEquals(hour, new CalendarDate().getField(Calendar.HOUR_OF_DAY));
		} finally {
			KeyValueStore.deleteStore("MyCalendar");
			CalendarDate.initOffsets();
		}
	}

	@Test
	public void dayPositionsLeapYearsRollOverAndMinuteRounding() throws Exception {
		BaseMapActivity.activity = Robolectric.buildActivity(Talnolor.class).get();
		final int[] got = new int[5];
		TimeDialog td = new TimeDialog(new KernelListener() {
			public void onToggle(boolean ok, int h, int m) {
				got[0] = ok ? h : -1;
				got[1] = m;
			}

			public void onStateChanged(boolean ok, int d, int m, int y) {
				got[2] = d;
				got[3] = m;
				got[4] = ok ? y : -1;
			}
		});
		// Each date comes back from its day position, in the leap base year and the years after.
		int[][] dates = { { 2024, Calendar.FEBRUARY, 29 }, { 2024, Calendar.MARCH, 1 }, { 2024, Calendar.DECEMBER, 31 },
				{ 2025, Calendar.MARCH, 5 }, { 2026, Calendar.JANUARY, 1 }, { 2027, Calendar.DECEMBER, 31 } };
		for (int[] d : dates) {
			td.setDate(d[0], d[1], d[2], true);
			td.onClick(null, DialogInterface.BUTTON_POSITIVE);
			assertEquals(d[0] + "-" + d[1] + "-" + d[2], d[2] + "/" + d[1] + "/" + d[0], got[2] + "/" + got[3] + "/" + got[4]);
		}
		// One day on from the last day of the four years rolls over into the next four.
		tap((j) AppHarness.get(td, "dayWheel"));
		td.onClick(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1/0/2028", got[2] + "/" + got[3] + "/" + got[4]);

		// Minutes round to the nearest five within the hour.
		int[][] times = { { 10, 7, 5 }, { 10, 8, 10 }, { 10, 0, 0 }, { 23, 58, 55 } };
		for (int[] t : times) {
			td.setTime(t[0], t[1], true);
			td.onClick(null, DialogInterface.BUTTON_POSITIVE);
			assertEquals(t[0] + ":" + t[2], got[0] + ":" + got[1]);
		}
		// Abort reports the values as not accepted.
		td.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-1, got[0]);
		assertEquals(-1, got[4]);
	}

	private static AlertDialog openDialog(DateTimePanel row) {
		row.getRowLayout().performClick();
		AppHarness.waitFor(DialogScreen.class);
		return (AlertDialog) AppHarness.current().getDialog();
	}

	/** Clicks the row with the given label as a touch on its view would. */
	private static SelectableTextRow click(ContentPage page, String key) {
		for (SelectableTextRow r : page.getItems()) {
			if (r.getLabels() != null && LocalizedTexts.translate(key).equals(r.getLabels()[0])) {
				AppHarness.click(page, r);
				return r;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** The view a tap on the label with the given id reaches. */
	private static View clickable(View v, int id) {
		if (v.getId() == id && v.hasOnClickListeners()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = clickable(((ViewGroup) v).getChildAt(i), id);
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static List<j> wheels(View v, List<j> out) {
		if (v instanceof j) {
			out.add((j) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				wheels(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** A tap on the lower half of a wheel moves it one item on. */
	private static void tap(j wheel) {
		long t = SystemClock.uptimeMillis();
		float y = wheel.getHeight() * 0.75f + 1;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, y, 0));
	}
}
