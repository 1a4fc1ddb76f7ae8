/*
 * A screen for one channel showing an update row, one row per stored news item, and an unsubscribe
 * row if the channel is not fixed. The update command and the first row open a WaitDialog; run
 * then loads the channel, saves it and rebuilds the rows. OK on a news item removes that item,
 * saves the channel, and shows the item in an info dialog. Unsubscribing is confirmed through a
 * QuitDialog whose answer arrives in onChanged.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

import java.util.Vector;

/**
 * Ausgabe des XML-Auftrags als List (über ContentPage).
 */
public final class RssChannelNewsScreen extends ContentPage implements CommandListener, ChangeListener, Runnable {

	private Screen returnScreen;
	private RssChannel channel;

	private WaitDialog fetchDialog;
	private Command updateCommand, markAllReadCommand;

	public RssChannelNewsScreen(Screen ret, RssChannel chan) {
		fetchDialog = null;
		updateCommand = new Command(LocalizedTexts.translate("CMD_CR_UPDATE"), Command.ACTION, 2);
		markAllReadCommand = new Command(LocalizedTexts.translate("RSS_MARK_ALL_READED"), Command.ACTION, 3);
		returnScreen = ret;
		channel = chan;
		addCommand(backCommand);
		addCommand(okCommand);
		addCommand(updateCommand);
		addCommand(markAllReadCommand);
		setCommandListener(this);
		if (channel.getIcon() != null)
			setSingleItem(new SelectableTextRow(new MenuIcon(channel.getIcon()), channel.getTitle(), channel.getDescription()));
		else
			setSingleItem(new SelectableTextRow(channel.getTitle(), channel.getDescription()));
		refreshLayouts();
	}

	private void refreshLayouts() {
		Vector headlines = new Vector();
		headlines.addElement(new SelectableTextRow(LocalizedTexts.translate("CMD_CR_UPDATE"), LocalizedTexts.translate("RSS_UPDATE_NEWS_HELP")));
		for (int i = 0; i < channel.getItemCount(); i++) {
			SelectableTextRow listItem = channel.getItem(i).createListItem();
			headlines.addElement(listItem);
		}
		if (!channel.isFixed())
			headlines.addElement(new SelectableTextRow(LocalizedTexts.translate("RSS_ABBESTELLEN"), LocalizedTexts.translate("RSS_ABBESTELLEN_HELP")));
		SelectableTextRow[] items;
		items = new SelectableTextRow[headlines.size()];
		headlines.copyInto(items);
		setTabs(items);
	}

	private void showFetchDialog() {
		fetchDialog = new WaitDialog(LocalizedTexts.translate("NEWS_FEED_INET_ACCESS"), this, this);
		Talnolor.showScreen(fetchDialog);
	}

	@Override
	public void run() {
		// Two progress steps: download, then save.
		fetchDialog.beginSteps(2);
		try {
			channel.load(fetchDialog);
		} catch (ConnectionException ex) {
			// On a connection error the channel is locked and saved, and any failure while doing
			// so is ignored.
			ex.addContext(channel.getName() + ": " + ex.getErrorMessage());
			Talnolor.showScreen(ex.createErrorDialog(this));
			fetchDialog = null;
			try {
				channel.setLocked(true);
				channel.save(true);
			} catch (Exception ex2) {
			}
			return;
		} catch (OutOfMemoryError ex) {
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
					LocalizedTexts.translate("ERR_HC_NOMEMORY") + ": "
					+ channel.getName(),
					returnScreen));
			fetchDialog = null;
			return;
		} catch (Exception ex) {
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
					LocalizedTexts.translate("RSS_ERR_RSS_PARSE") + ": " + channel.getName(),
					this));
			fetchDialog = null;
			try {
				channel.setLocked(true);
				channel.save(true);
			} catch (Exception ex2) {
			}
			return;
		}

		fetchDialog.setProgress(1);
		try {
			channel.save(true);
		} catch (Exception ex2) {
			// A failed save disables the channel and returns to the previous screen instead of
			// this one.
			channel.setEnabled(false);
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
					LocalizedTexts.translate("SYNC_CAP_RMS_ERR"),
					returnScreen));
			fetchDialog = null;
			return;
		}
		fetchDialog.setProgress(2);
		fetchDialog.endSteps();
		refreshLayouts();
		Talnolor.showScreen(this);
		fetchDialog = null;
	}

	@Override
	public void onCommand(Command c, Screen sender) {
		if (c.equals(backCommand)) {
			// The channel is reset before the previous screen is shown.
			channel.reset();
			Talnolor.showScreen(returnScreen);

		} else if (c.equals(okCommand)) {
			if (getSelectedIndex() == 0)
				showFetchDialog();
			else if (channel.isFixed() || getSelectedIndex() != getItemCount() - 1)
				unsubscribeCurrent();
			else
				Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("RSS_CHANNEL_UNSUBSCRIBE_FRAGE"), 0));

		} else if (c.equals(updateCommand)) {
			showFetchDialog();

		} else if (c.equals(markAllReadCommand)) {
			// Removes every item by repeatedly taking the first one, then saves the channel.
			while (channel.getItemCount() > 0) {
				RssItem item = channel.getItem(0);
				channel.removeItem(item);
			}
			try {
				channel.save(true);
			} catch (Exception ex2) {
				Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
						LocalizedTexts.translate("SYNC_CAP_RMS_ERR"),
						returnScreen));
				fetchDialog = null;
				return;
			}
			refreshLayouts();
		}
	}

	private void unsubscribeCurrent() {
		// Takes the news item at the selected row minus 1, removes it and saves the channel. It
		// then shows the title in bold and the description, with the item's link, in an info
		// dialog. Nothing happens if the channel has no items. A failed save shows an error that
		// returns to the previous screen.
		if (channel.getItemCount() == 0 || channel.getItem(getSelectedIndex() - 1) == null)
			return;
		RssItem item = channel.getItem(getSelectedIndex() - 1);
		channel.removeItem(item);
		try {
			channel.save(true);
		} catch (Exception ex2) {
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
					LocalizedTexts.translate("SYNC_CAP_RMS_ERR"), returnScreen));
			fetchDialog = null;
			return;
		}

		MessageDialog d = new MessageDialog(LocalizedTexts.translate("CAP_INFO"),
				item != null ? "<b>" + item.getTitle() + "</b><br><br>"
				+ item.getDescription() : "", item.getLink(), this);
		Talnolor.showScreen(d);
	}

	@Override
	protected void onShow() {
		// The selection is read before the rows are rebuilt and restored afterwards if it is still
		// in range.
		int selectedIndex = getSelectedIndex();
		refreshLayouts();
		super.onShow();
		if (selectedIndex < getItemCount())
			selectIndex(selectedIndex);
	}

	@Override
	public void onChanged(boolean canceled, int code) {
		// A true canceled flag unsubscribes and disables the channel, ignores any save failure and
		// returns to the list; otherwise this screen is shown again.
		if (canceled) {
			channel.setSubscribed(false);
			channel.setEnabled(false);
			try {
				channel.save(true);
			} catch (Exception ex) {
			}
			Talnolor.showScreen(returnScreen);
		}
		else
			Talnolor.showScreen(this);
	}
}
