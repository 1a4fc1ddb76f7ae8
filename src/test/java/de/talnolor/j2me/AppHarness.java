package de.talnolor.j2me;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts Talnolor as a device would and lets tests wait for its screens. */
final class AppHarness {
	private AppHarness() {
	}

	private static Process server;

	/** The app of the last launch. */
	private static ActivityController<Talnolor> running;

	/** Closes the launched app after each test, as a device closes it, so that its screens stop their timers. */
	static TestRule closesApp() {
		return new ExternalResource() {
			@Override
			protected void after() {
				if (running != null && !running.get().isDestroyed()) {
					running.pause().stop().destroy();
				}
				running = null;
			}
		};
	}

	/** Starts the stand-in timetable server on the port the shipped config names, once. */
	static synchronized void startServer() {
		try {
			String config = new String(Files.readAllBytes(Paths.get("src/main/res/raw/config.properties")), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("localhost:(\\d+)").matcher(config);
			m.find();
			int port = Integer.parseInt(m.group(1));
			if (server != null || isOpen(port)) {
				return;
			}
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/TimetableServer.java",
					String.valueOf(port)).inheritIO().start();
			Process p = server;
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 300 && !isOpen(port); i++) {
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isOpen(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts the stand-in server, clears the statics that outlive one Robolectric test, then
	 * launches the activity.
	 */
	static ActivityController<Talnolor> launch() {
		return launch(null);
	}

	/** Launches the activity as {@link #launch()} does, with the given intent (null: the launcher's). */
	static ActivityController<Talnolor> launch(Intent intent) {
		startServer();
		setStatic(Navigator.class, "instance", null);
		setStatic(KeyValueStore.class, "instances", null);
		Talnolor.instance = null;
		BaseMapActivity.activity = null;
		BaseMapActivity.intentPending = false;
		RouteService.result = null;
		running = (intent == null ? Robolectric.buildActivity(Talnolor.class) : Robolectric.buildActivity(Talnolor.class, intent)).setup();
		return running;
	}

	/** Launches the app on a first start, dismisses the first-start dialog and returns the main screen. */
	static ConnectionRequestScreen startToMainScreen() {
		launch();
		waitFor(MessageDialog.class);
		((MessageDialog) current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(ConnectionRequestScreen.class);
		return (ConnectionRequestScreen) current();
	}

	/** Clicks a row of a page as a touch would. */
	static void click(ContentPage page, SelectableTextRow row) {
		View v = new View(BaseMapActivity.activity);
		v.setId(row.layoutId);
		page.onClick(v);
	}

	/** Long-presses a row as a finger would and picks the command with the given label from the list that opens. */
	static void longPress(SelectableTextRow row, String label) {
		row.getRowLayout().performLongClick();
		pickFromList(label);
	}

	/** Picks the command with the given label from the list a long press opened. */
	static void pickFromList(String label) {
		ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		list.clickOnItem(Arrays.asList(list.getItems()).indexOf(label));
	}

	/** The first row of a page with the given select mode. */
	static SelectableTextRow row(ContentPage page, String mode) {
		for (SelectableTextRow r : page.getItems()) {
			if (mode.equals(r.getSelectMode())) {
				return r;
			}
		}
		throw new AssertionError("no row " + mode);
	}

	/** Reads a field, declared in the object's class or a superclass, that the app keeps private. */
	static Object get(Object o, String name) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (ReflectiveOperationException e) {
				// look further up
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** The visible texts of the whole window. */
	static List<String> texts() {
		return texts(BaseMapActivity.activity.getWindow().getDecorView());
	}

	/** The given hour so many days from today. */
	static CalendarDate day(int days, int hour) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		return new CalendarDate(cal.getTime());
	}

	/** Types from and to, sets tomorrow 09:00 and runs the search; returns the overview. */
	static ConnectionOverview search(ConnectionRequestScreen crs, String from, String to) {
		((InputField) get(crs, "startStation")).editText.setText(from);
		((InputField) get(crs, "targetStation")).editText.setText(to);
		crs.setTime(day(1, 9));
		click(crs, (SelectableTextRow) get(crs, "searchButton"));
		waitFor(ConnectionOverview.class);
		return (ConnectionOverview) current();
	}

	/** The departure times of the overview's connection rows. */
	static List<Integer> departures(ConnectionOverview ov) {
		List<Integer> out = new ArrayList<>();
		for (SelectableTextRow r : ov.getItems()) {
			if ("con".equals(r.getSelectMode())) {
				out.add(((TimetableModel) r.getTag()).getArrival(0));
			}
		}
		return out;
	}

	/** Picks the screen's options-menu command with the given label, from the menu or its "more" submenu. */
	static void menu(Screen s, String label) {
		RoboMenu m = new RoboMenu();
		s.populateMenu(m);
		if (!pick(s, m, label)) {
			throw new AssertionError("no command " + label);
		}
	}

	private static boolean pick(Screen s, Menu m, String label) {
		for (int i = 0; i < m.size(); i++) {
			MenuItem item = m.getItem(i);
			if (item.hasSubMenu() ? pick(s, item.getSubMenu(), label) : label.equals(String.valueOf(item.getTitle()))
					&& s.onMenuItemSelected(item)) {
				return true;
			}
		}
		return false;
	}

	/** Takes mobile data and wifi down, as flight mode would. */
	static void networkOff() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) BaseMapActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	static Screen current() {
		return Navigator.getInstance(null).getCurrent();
	}

	/** Idles the main looper until the current screen is of the given type; returns the types seen. */
	static List<Class<?>> waitFor(Class<?> type) {
		List<Class<?>> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Screen s = current();
			if (s != null && (seen.isEmpty() || seen.get(seen.size() - 1) != s.getClass())) {
				seen.add(s.getClass());
			}
			if (type.isInstance(s)) {
				return seen;
			}
			sleep();
		}
		fail("no " + type.getSimpleName() + " after " + seen);
		return seen;
	}

	/** Idles the main looper until the condition holds, 20 seconds at most. */
	static void await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); sleep()) {
			assertTrue("timed out on " + current(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts of the visible text views under the given view, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
