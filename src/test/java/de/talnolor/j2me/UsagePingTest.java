/*
 * Checks that usage pings reach the server only after the config flag ENABLE_WEBBUG is set. The
 * pings cover a realtime refresh, a connection search and a departure board. counts() reads the
 * server's running tallies, and each check subtracts the snapshot taken before anything was
 * enabled, so pings from earlier tests in the same run don't count. awaitPing idles the main
 * looper and polls until a difference shows up or 20 seconds pass.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsagePingTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void pingsReachTheServerOnlyWhileTheConfigEnablesThem() throws Exception {
		ConnectionRequestScreen crs = AppHarness.startToMainScreen();
		// Baseline tallies; every awaitPing result is measured against this one map.
		Map<String, Integer> before = counts();

		// Off by default: this search sends no ping.
		ConnectionOverview ov = search(crs);
		// The flag is set at runtime after the first search, so that search stays uncounted while
		// the next actions are counted.
		Talnolor.config.put("ENABLE_WEBBUG", "1");
		AppHarness.menu(ov, LocalizedTexts.translate("CMD_ECHTINF"));
		// The realtime menu action must produce exactly one ping of its own kind.
		assertEquals(1, awaitPing(before, "realtime"));
		AppHarness.waitFor(ConnectionOverview.class);
		ov.onCommand(ContentPage.backCommand, ov);
		AppHarness.waitFor(ConnectionRequestScreen.class);
		// Second search, now with pings on; the connection count against the baseline therefore
		// rules out the first search.
		ov = search(crs);
		// Only this search, made while pings are on, is counted.
		assertEquals(1, awaitPing(before, "connection"));
		ov.onCommand(ContentPage.backCommand, ov);
		AppHarness.waitFor(ConnectionRequestScreen.class);
		// The departure board row is found by its translated title; every row with that label is
		// clicked.
		for (SelectableTextRow r : crs.getItems()) {
			if (r.getLabels() != null && LocalizedTexts.translate("ANAB_TITLE").equals(r.getLabels()[0])) {
				AppHarness.click(crs, r);
			}
		}
		AppHarness.waitFor(DepartureInputScreen.class);
		// Pending main-thread work runs before the input rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		DepartureInputScreen in = (DepartureInputScreen) AppHarness.current();
		((InputField) in.getItems()[0]).editText.setText("Talnolor Hbf");
		// Every row labelled with the translated search text is pressed.
		for (SelectableTextRow r : in.getItems()) {
			if (r.getLabels() != null && LocalizedTexts.translate("CR_SEARCH").equals(r.getLabels()[0])) {
				AppHarness.click(in, r);
			}
		}
		AppHarness.waitFor(DepartureOverview.class);
		assertEquals(1, awaitPing(before, "board"));
	}

	/** Idles until the stand-in has counted a ping of the kind, with the version in dashes, since before. */
	private static int awaitPing(Map<String, Integer> before, String kind) throws Exception {
		// The key is the kind plus the version with dots turned into dashes: version 1.2.3 and
		// kind "board" give "board?v=1-2-3".
		String key = kind + "?v=" + Talnolor.getAppVersion().replace('.', '-');
		int n = 0;
		// Stops at the first nonzero difference or after 20 s. On a timeout it returns 0, and the
		// caller's assertEquals(1, ...) then fails.
		for (long end = System.currentTimeMillis() + 20000; n == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			n = counts().getOrDefault(key, 0) - before.getOrDefault(key, 0);
		}
		return n;
	}

	/** The pings the stand-in has seen, by path and query after /wb/. */
	private static Map<String, Integer> counts() throws Exception {
		// try-with-resources closes the stream after the tallies are read.
		try (InputStream in = new URL(Talnolor.config.get("URL_WEBBUG_HOST") + "/wb/count").openStream()) {
			Map<String, Integer> out = new HashMap<>();
			// Parses map-like text: for "{board?v=1-2-3=1}" the greedy key group backtracks to the
			// last '=', which gives key "board?v=1-2-3" and count 1.
			Matcher m = Pattern.compile("([^{}, ]+)=(\\d+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find()) {
				out.put(m.group(1), Integer.parseInt(m.group(2)));
			}
			return out;
		}
	}

	/** Searches Talnolor Hbf to Seestadt tomorrow at 09:00. */
	private static ConnectionOverview search(ConnectionRequestScreen crs) throws Exception {
		((InputField) AppHarness.get(crs, "startStation")).editText.setText("Talnolor Hbf");
		((InputField) AppHarness.get(crs, "targetStation")).editText.setText("Seestadt");
		// Tomorrow at 09:00; seconds and milliseconds stay as the current clock has them.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.add(java.util.Calendar.DAY_OF_MONTH, 1);
		cal.set(java.util.Calendar.HOUR_OF_DAY, 9);
		cal.set(java.util.Calendar.MINUTE, 0);
		crs.setTime(new CalendarDate(cal.getTime()));
		// Waiting for the overview before returning ensures the caller gets the result screen, not
		// the request form.
		AppHarness.click(crs, (SelectableTextRow) AppHarness.get(crs, "searchButton"));
		AppHarness.waitFor(ConnectionOverview.class);
		return (ConnectionOverview) AppHarness.current();
	}
}
