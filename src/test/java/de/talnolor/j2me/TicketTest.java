package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Form;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void storedProfileGoesWithTheTicketRequestAndTheAddressOpens() throws Exception {
		ConnectionRequestScreen crs = AppHarness.startToMainScreen();

		// Settings, ticket profile: a password and first class, stored on leaving.
		AppHarness.menu(crs, LocalizedTexts.translate("CNF_CAP"));
		AppHarness.waitFor(SettingsMenu.class);
		SettingsMenu settings = (SettingsMenu) AppHarness.current();
		AppHarness.click(settings, row(settings, "TICKET_ENTER_PROFILE"));
		AppHarness.waitFor(TicketProfileForm.class);
		TicketProfileForm profile = (TicketProfileForm) AppHarness.current();
		// A password typed with the clear-text box ticked is kept: the profile shows it masked.
		AppHarness.click(profile, row(profile, "TICKET_PASSWORD"));
		AppHarness.waitFor(Form.class);
		((CheckBox) ((Vector<?>) AppHarness.get(AppHarness.get(profile, "passwordChoice"), "items")).elementAt(0)).performClick();
		((EditText) AppHarness.get(AppHarness.get(profile, "passwordField"), "plainInput")).setText("secret");
		profile.onCommand(ContentPage.okCommand, AppHarness.current());
		AppHarness.waitFor(TicketProfileForm.class);
		assertTrue(AppHarness.texts().toString(), AppHarness.texts().contains("< ******** >"));
		AppHarness.click(profile, row(profile, "TICKET_PASSWORD"));
		AppHarness.waitFor(Form.class);
		((EditText) AppHarness.get(AppHarness.get(profile, "passwordField"), "input")).setText("secret");
		profile.onCommand(ContentPage.okCommand, AppHarness.current());
		AppHarness.waitFor(TicketProfileForm.class);
		AppHarness.click(profile, row(profile, "TICKET_CLASS"));
		AppHarness.waitFor(TicketProfileForm.class);
		AppHarness.click(profile, row(profile, "TICKET_CLASS_1"));
		AppHarness.waitFor(TicketProfileForm.class);
		profile.onCommand(ContentPage.backCommand, profile);
		AppHarness.waitFor(SettingsMenu.class);
		settings.onCommand(ContentPage.backCommand, settings);
		AppHarness.waitFor(ConnectionRequestScreen.class);

		// A connection's ticket: https with the password fails on the stand-in, the retry without
		// it gets the address, which opens in the browser.
		ConnectionOverview ov = AppHarness.search(crs, "Talnolor Hbf", "Seestadt");
		// After a page of later connections the ticket still goes out.
		SelectableTextRow[] page = ov.getItems();
		for (SelectableTextRow r : page) {
			if ("after".equals(r.getSelectMode())) {
				AppHarness.click(ov, r);
			}
		}
		for (long end = System.currentTimeMillis() + 20000; (ov.getItems() == page || AppHarness.current() != ov) && System.currentTimeMillis() < end;) {
			AppHarness.waitFor(ConnectionOverview.class);
			Thread.sleep(20);
		}
		// The first connection row's long-press list offers the ticket.
		for (int i = 0; !"con".equals(ov.getSelectedItem().getSelectMode()); i++) {
			ov.selectIndex(i);
		}
		AppHarness.longPress(ov.getSelectedItem(), LocalizedTexts.translate("CMD_WAP"));
		Intent browser = browser();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		String url = browser.getDataString();
		assertTrue(url, url.matches("http://localhost:\\d+/ticket/show\\?from=8000001&to=8000005&time=\\d{12}&kl=1&price=\\d+"));

		// The connection's details offer the same ticket in their menu.
		AppHarness.waitFor(ConnectionOverview.class);
		AppHarness.click(ov, ov.getSelectedItem());
		AppHarness.waitFor(JourneyDetailScreen.class);
		AppHarness.menu(AppHarness.current(), LocalizedTexts.translate("CMD_WAP"));
		assertEquals(url, browser().getDataString());
	}

	@Test
	public void detailsOfAKernelJourneyOfferNoTicket() {
		ConnectionRequestScreen crs = AppHarness.startToMainScreen();
		// offline the plan answers; its journeys carry no ticket range
		AppHarness.networkOff();
		ConnectionOverview ov = AppHarness.search(crs, "Talnolor Sued", "Waldau");
		AppHarness.await(() -> !AppHarness.departures(ov).isEmpty());
		AppHarness.click(ov, AppHarness.row(ov, "con"));
		AppHarness.waitFor(JourneyDetailScreen.class);
		assertThrows(AssertionError.class, () -> AppHarness.menu(AppHarness.current(), LocalizedTexts.translate("CMD_WAP")));
	}

	/** Waits for the next activity the app starts (the browser). */
	private static Intent browser() throws InterruptedException {
		Intent browser;
		for (long end = System.currentTimeMillis() + 30000; (browser = shadowOf(BaseMapActivity.activity).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return browser;
	}

	private static SelectableTextRow row(ContentPage page, String key) {
		for (SelectableTextRow r : page.getItems()) {
			if (r.getLabels() != null && r.getLabels()[0].equals(LocalizedTexts.translate(key))) {
				return r;
			}
		}
		throw new AssertionError("no row " + key);
	}
}
