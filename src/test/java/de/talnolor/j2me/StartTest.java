/*
 * Checks app start-up through AppHarness. A first launch passes through StartScreen and an info
 * MessageDialog before the request screen, while a relaunch in the same test goes straight to the
 * request screen. A config that reports another DATA_VERSION wipes stored key-value data and shows
 * the reset notice. OlderDataApp serves as the Robolectric application for that second test and
 * feeds a one-line config only on the first read.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.res.Resources;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.railteam.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void firstStartShowsInfoDialogBeforeRequestScreenAndSecondStartDoesNot() {
		ActivityController<Talnolor> c = AppHarness.launch();
		// waitFor returns, in order, the classes of the screens it saw on the way, so the exact
		// start sequence can be compared.
		List<Class<?>> seen = AppHarness.waitFor(MessageDialog.class);
		assertEquals(Arrays.asList(StartScreen.class, MessageDialog.class), seen);
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(ConnectionRequestScreen.class);
		List<String> texts = AppHarness.texts(c.get().getWindow().getDecorView());
		System.out.println("Main request screen " + AppHarness.current().getClass().getName() + ": " + texts);
		assertTrue(texts.toString(), texts.contains(LocalizedTexts.translate("CR_SEARCH")));

		// A second start of the same installation skips the first-start dialog.
		c.pause().stop().destroy();
		AppHarness.launch();
		assertEquals(Arrays.asList(StartScreen.class, ConnectionRequestScreen.class), AppHarness.waitFor(ConnectionRequestScreen.class));
	}

	/** Answers an older DATA_VERSION on the first read of the config, as data of an older install would. */
	public static class OlderDataApp extends Application {
		/**
		 * Created once and cached, so every later call returns the same wrapped Resources.
		 */
		private Resources resources;
		/**
		 * Only the first openRawResource of R.raw.config is answered with the one-line config;
		 * later reads get the real file.
		 */
		private boolean configRead;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources r = super.getResources();
				resources = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						if (id == R.raw.config && !configRead) {
							configRead = true;
							return new ByteArrayInputStream("DATA_VERSION=3\n".getBytes());
						}
						// All other resources, and the config after its first read, come from the
						// real Resources.
						return super.openRawResource(id);
					}
				};
			}
			return resources;
		}
	}

	@Test
	@Config(application = OlderDataApp.class)
	public void otherDataVersionWipesTheStoresAndShowsTheResetNotice() {
		// A plain Activity is placed in the static field before the store is written below, ahead
		// of any launch.
		BaseMapActivity.activity = Robolectric.buildActivity(Activity.class).get();
		// Written before launch so that the wipe can be observed afterwards.
		KeyValueStore.getInstance("favorites").putString("old", "entry");
		AppHarness.launch();
		AppHarness.waitFor(MessageDialog.class);
		assertEquals(LocalizedTexts.translate("TALNOLOR_INFO_RESET"), ((MessageDialog) AppHarness.current()).getMessage());
		// The entry is gone, so the version mismatch cleared the store and not just the dialog
		// text.
		assertFalse(KeyValueStore.getInstance("favorites").contains("old"));
	}
}
