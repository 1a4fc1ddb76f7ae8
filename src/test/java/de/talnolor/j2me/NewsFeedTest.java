/*
 * Drives the news section end to end through AppHarness under Robolectric. The first test goes
 * from the main screen's news row to the channel list, subscribes a channel through its confirm
 * dialog, opens the fixed channel's item list and then one item in a dialog's WebView, and finally
 * marks all items read. The second test loads an RssChannel directly from a feed address built
 * from the configured channel list URL, and checks that a feed without items yields only command
 * rows. The helpers read each row's first label and search a view tree for the WebView.
 */
package de.talnolor.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;


import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
	@Rule
	public final TestRule app = AppHarness.closesApp();

	@Test
	public void newsRowLoadsChannelsSubscribesListsItemsAndOpensOne() throws Exception {
		ConnectionRequestScreen crs = AppHarness.startToMainScreen();
		AppHarness.click(crs, (SelectableTextRow) AppHarness.get(crs, "newsButton"));
		AppHarness.waitFor(RssChannelListScreen.class);
		// Kept in a local so the await below can check that this list, not a dialog, is on top
		// again once loading ends.
		RssChannelListScreen list = (RssChannelListScreen) AppHarness.current();
		// The first show loads the channel list; only the fixed channel's feed is fetched.
		AppHarness.await(() -> AppHarness.current() == list && labels(list).equals(List.of(LocalizedTexts.translate("CMD_CR_UPDATE"), "Lines", "stations")));

		// Subscribing the second channel fetches its feed too.
		AppHarness.click(list, list.getItems()[2]);
		// Subscribing asks for confirmation first; its positive button accepts.
		AppHarness.waitFor(QuitDialog.class);
		((QuitDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new row's label "Stations" comes from the fetched feed, so it only appears after the
		// load finishes.
		AppHarness.await(() -> AppHarness.current() == list && labels(list).contains("Stations"));

		// The fixed channel lists one item per line of the stand-in's timetable.
		AppHarness.click(list, list.getItems()[1]);
		AppHarness.waitFor(RssChannelNewsScreen.class);
		RssChannelNewsScreen news = (RssChannelNewsScreen) AppHarness.current();
		List<String> items = labels(news);
		// The 12 labels include the update command row as well as the items.
		assertEquals(12, items.size());
		// Passing the label list as the message shows every row if this fails.
		assertTrue(items.toString(), items.contains("ICE 10: Talnolor Hbf - Neumark Bf"));

		// An item opens its link in the dialog's WebView.
		AppHarness.click(news, news.getItems()[1]);
		// Row 1 is the first item, since row 0 is the update command; that is why the expected
		// link ends in item index 0.
		AppHarness.waitFor(MessageDialog.class);
		WebView web = webView(((MessageDialog) AppHarness.current()).dialog.getWindow().getDecorView());
		String url = shadowOf(web).getLastLoadedUrl();
		// Any port is accepted, so only the path and the query marker are fixed.
		assertTrue(url, url.matches("http://localhost:\\d+/news/item/lines/0\\?.*"));

		// Back on the channel, "Mark all as read" removes every item.
		((MessageDialog) AppHarness.current()).dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(RssChannelNewsScreen.class);
		// The menu entry is matched by this literal English text, not by a translated key.
		AppHarness.menu(news, "Mark all as read");
		assertEquals(List.of(LocalizedTexts.translate("CMD_CR_UPDATE")), labels(news));
	}

	@Test
	public void aFeedWithoutItemsListsOnlyItsCommandRows() throws Exception {
		AppHarness.startToMainScreen();
		// Deriving the feed address from RSS_CHANNEL_LIST_URL keeps it on the same server as the
		// channel list.
		String link = ((String) Talnolor.config.get("RSS_CHANNEL_LIST_URL")).replace("channels", "feed/none");
		RssChannel none = new RssChannel("none", link, "");
		none.load(new WaitDialog("", null, null));
		assertEquals(0, none.getItemCount());
		assertEquals("Stations", none.getName());
		// Built directly with the current page as parent, so the rows can be read without any
		// navigation.
		RssChannelNewsScreen news = new RssChannelNewsScreen(AppHarness.current(), none);
		assertEquals(List.of(LocalizedTexts.translate("CMD_CR_UPDATE"), LocalizedTexts.translate("RSS_ABBESTELLEN")), labels(news));
	}

	/**
	 * Reads the first label of each row in row order; every row must have at least one label.
	 */
	private static List<String> labels(ContentPage page) {
		List<String> out = new ArrayList<>();
		for (SelectableTextRow r : page.getItems()) {
			out.add(r.getLabels()[0]);
		}
		return out;
	}

	/**
	 * Depth-first search that returns the first WebView in child order, or null when the tree has
	 * none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		// The instanceof test in the loop condition makes a non-group leaf skip the loop and
		// return null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}
}
