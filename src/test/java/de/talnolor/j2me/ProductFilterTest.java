package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;




import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductFilterTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void filterPresetSetsTheProductsTheNextSearchSends() throws Exception {
		ConnectionRequestScreen crs = AppHarness.startToMainScreen();
		// With the options closed no filter goes out: the ICE at even hours and the RE at :23 come back.
		ConnectionOverview ov = AppHarness.search(crs, "Talnolor Hbf", "Seestadt");
		assertEquals("", products(ov));
		assertTrue(AppHarness.departures(ov).toString(), AppHarness.departures(ov).contains(1000));

		// The "no fast trains" preset, taken by the form's Accept row, leaves the ICE out of the next search.
		ov.onCommand(ContentPage.backCommand, ov);
		AppHarness.waitFor(ConnectionRequestScreen.class);
		AppHarness.click(crs, (SelectableTextRow) AppHarness.get(crs, "optionsPanel"));
		AppHarness.waitFor(ConnectionRequestScreen.class);
		AppHarness.click(crs, (SelectableTextRow) AppHarness.get(crs, "productsButton"));
		AppHarness.waitFor(ProductFilterForm.class);
		ProductFilterForm form = (ProductFilterForm) AppHarness.current();
		for (String key : new String[] { "PRODFILTER_NOFAST", "ACCEPT" }) {
			for (SelectableTextRow r : form.getItems()) {
				if (LocalizedTexts.translate(key).equals(r.getLabels()[0])) {
					AppHarness.click(form, r);
				}
			}
		}
		AppHarness.waitFor(ConnectionRequestScreen.class);
		assertTrue(AppHarness.texts(crs.getView()).contains(form.toString()));
		ov = AppHarness.search(crs, "Talnolor Hbf", "Seestadt");
		assertEquals("01111001", products(ov));
		for (int dep : AppHarness.departures(ov)) {
			assertEquals(23, dep % 100);
		}
	}

	private static String products(ConnectionOverview ov) throws Exception {
		return ov.connectionData.getSettings().getViaFilter();
	}

}
