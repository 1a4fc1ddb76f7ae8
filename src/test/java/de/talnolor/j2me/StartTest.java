package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartShowsInfoDialogBeforeRequestScreenAndSecondStartDoesNot() {
		ActivityController<Talnolor> c = AppHarness.launch();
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
}
