/*
 * A screen that lists news channels below an update row, with commands to refresh, open, subscribe
 * and unsubscribe. Row 0 is the update row, so channel i is shown at row i + 1. Refreshing opens a
 * WaitDialog for this screen, and run then does the work. It downloads the channel list from the
 * config URL and parses it through onBegin and handle into channels. It then loads each fixed or
 * subscribed channel, saves every channel, and finally saves the whole list. Subscribing is
 * confirmed through a QuitDialog whose answer arrives in onChanged with the channel index.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Ausgabe des XML-Auftrags als List (über ContentPage).
 */
public final class RssChannelListScreen extends ContentPage implements CommandListener, ValueListener, ActionHandler,
		ChangeListener, Runnable {
	/**
	 * Set by handle when a newschannel element lacks an id or a link; run then treats the whole
	 * download as a parse failure.
	 */
	private boolean parseFailed;

	private Vector channels;
	private Command subscribeCommand, unsubscribeCommand, updateCommand;
	/**
	 * True until the first onShow, which fetches automatically only if no channels are stored.
	 */
	private boolean firstRun;

	private WaitDialog fetchDialog;
	private Screen returnScreen;

	public RssChannelListScreen(Screen ret) {
		channels = new Vector();
		fetchDialog = null;
		firstRun = true;
		// Subscribe and unsubscribe use Talnolor.defaultValue as their command type, unlike the
		// update command.
		subscribeCommand = new Command(LocalizedTexts.translate("RSS_ABONNIEREN"), Talnolor.defaultValue, 2);
		unsubscribeCommand = new Command(LocalizedTexts.translate("RSS_ABBESTELLEN"), Talnolor.defaultValue, 2);
		updateCommand = new Command(LocalizedTexts.translate("CMD_CR_UPDATE"), Command.ACTION, 2);
		returnScreen = ret;
		addCommand(backCommand);
		addCommand(okCommand);
		addCommand(updateCommand);
		addCommand(subscribeCommand);
		addCommand(unsubscribeCommand);
		setCommandListener(this);
		setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.newsFeedIcon),
				LocalizedTexts.translate(LocalizedTexts.translate("NEWS_FEED"))));
		// The stored channels are shown until a download replaces them.
		channels = RssChannel.loadAll();
	}

	/**
	 * Rebuilds all rows and restores the previous selection if that row still exists; a negative
	 * selection falls back to row 0.
	 */
	private void refreshLayouts() {
		int selectedIndex = getSelectedIndex();
		if (selectedIndex < 0)
			selectedIndex = 0;
		Vector items = new Vector();
		items.addElement(new SelectableTextRow(LocalizedTexts.translate("CMD_CR_UPDATE"), LocalizedTexts.translate("RSS_UPDATE_CHANNELS_HELP")));
		for (int i = 0; i < channels.size(); i++) {
			RssChannel c = (RssChannel) channels.elementAt(i);
			SelectableTextRow item = c.createListItem();
			items.addElement(item);
		}
		SelectableTextRow[] itemArray = new SelectableTextRow[items.size()];
		items.copyInto(itemArray);
		setTabs(itemArray);

		if (selectedIndex < getItemCount())
			selectIndex(selectedIndex);
	}

	@Override
	public void onCommand(Command c, Screen sender) {
		if (c.equals(backCommand)) {
			Talnolor.showScreen(returnScreen);

		} else if (c.equals(subscribeCommand)) {
			// The channel index is the selected row minus 1. Fixed or already subscribed channels
			// are ignored.
			if (getSelectedIndex() >= 1) {
				RssChannel selectedChannel = (RssChannel) channels.elementAt(getSelectedIndex() - 1);
				if (!selectedChannel.isFixed() && !selectedChannel.isSubscribed())
					Talnolor.showScreen(new QuitDialog(this, LocalizedTexts
							.translate("RSS_CHANNEL_SUBSCRIBE_FRAGE"),
							getSelectedIndex() - 1));
			}

		} else if (c.equals(unsubscribeCommand)) {
			if (getSelectedIndex() >= 1) {
				RssChannel selectedChannel = (RssChannel) channels.elementAt(getSelectedIndex() - 1);
				if (!selectedChannel.isFixed() && selectedChannel.isSubscribed()) {
					// The channel is unsubscribed, disabled and saved. A failed save is ignored
					// and the rows are rebuilt anyway.
					selectedChannel.setSubscribed(false);
					selectedChannel.setEnabled(false);
					try {
						selectedChannel.save(true);
					} catch (Exception ex) {
					}
					refreshLayouts();
				}
			}

		} else if (c.equals(updateCommand)) {
			onValueChanged(0);

		} else if (c.equals(okCommand)) {
			// OK on the update row starts a refresh. On an unsubscribed channel it acts like the
			// subscribe command.
			if (getSelectedIndex() == 0) {
				onValueChanged(0);
			} else {
				RssChannel selectedChannel = (RssChannel) channels.elementAt(getSelectedIndex() - 1);
				if (selectedChannel.isSubscribed())
					Talnolor.showScreen(new RssChannelNewsScreen(this, selectedChannel));
				else
					onCommand(subscribeCommand, this);
			}
		}
	}

	private void scheduleFetch() {
		// Runs the callback task once, with no delay, on a new Timer thread.
		new Timer().schedule(new TimerCallbackTask(this, 1), 0);
	}

	@Override
	public void onValueChanged(int code) {
		fetchDialog = new WaitDialog(LocalizedTexts.translate("NEWS_FEED_INET_ACCESS"), this, this);
		Talnolor.showScreen(fetchDialog);
	}

	@Override
	public void run() {
		// Two progress steps: the channel list download, then the loads of the individual
		// channels.
		fetchDialog.beginSteps(2);
		
		String url = null;
		// Without a configured list URL, an error is shown and nothing is downloaded.
		Object o = LocalizedTexts.loadPropertyTable("config").get("RSS_CHANNEL_LIST_URL");
		if (o != null)
			url = (String) o;
		else {
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("RSS_ERR_RSS_LIST"),
					this));
			fetchDialog = null;
			return;
		}

		try {
			XmlParser parser = new XmlParser(this);
			byte[] data = InternetControl.downloadBytes(url, fetchDialog);
			// The parser fills channels through onBegin() and handle().
			parser.parse(data);
			// A missing id or link becomes a generic exception, so the catch below restores the
			// stored list and shows a parse error.
			if (parseFailed)
				throw new Exception();
		} catch (ConnectionException ex) {
			Talnolor.showScreen(ex.createErrorDialog(this));
			fetchDialog = null;
			return;
		} catch (Exception ex) {
			// Parsing may already have cleared or partly filled channels, so the stored list is
			// loaded again.
			channels = RssChannel.loadAll();
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
					LocalizedTexts.translate("RSS_ERR_RSS_LIST_PARSE"), this));
			fetchDialog = null;
			return;
		}

		fetchDialog.setProgress(1);
		fetchDialog.beginSteps(channels.size());

		Screen lastErrorAction = null;
		for (int i = 0; i < channels.size(); i++) {
			// On cancel the stored list is reloaded and the loop stops; nothing more is saved.
			if (fetchDialog.isCancelled()) {
				channels = RssChannel.loadAll();
				return;
			}

			RssChannel channel = (RssChannel) channels.elementAt(i);
			try {
				channel.setLocked(false);
			} catch (Exception ex) {
			}
			// Positions are 1-based and follow the list order.
			channel.setPosition(i + 1);
			// Only fixed or subscribed channels are downloaded; all others are only saved below.
			if (channel.isFixed() || channel.isSubscribed()) {
				try {
					channel.load(fetchDialog);
				} catch (ConnectionException ex) {
					// A connection error locks and resets the channel and keeps it in the list; if
					// that fails, the channel is removed. In both cases the finally block records
					// an error dialog with the channel name prefixed.
					try {
						channel.setLocked(true);
						channel.reset();
					} catch (Exception ex2) {
						// the next channel moves up to this index
						channels.removeElementAt(i);
						i--;
						continue;
					} finally {
						ex.addContext(channel.getName() + ": " + ex.getErrorMessage());
						lastErrorAction = ex.createErrorDialog(this);
					}
					continue;
				} catch (OutOfMemoryError ex) {
					Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
							LocalizedTexts.translate("ERR_HC_NOMEMORY"),
							returnScreen));
					fetchDialog = null;
					return;
				} catch (Exception ex) {
					// Any other load failure removes the channel and records a parse error naming
					// it.
					channels.removeElementAt(i);
					i--;
					lastErrorAction = new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
							LocalizedTexts.translate("RSS_ERR_RSS_PARSE") + ": " + channel.getName(),
							this);
					continue;
				}
			}

			// Each remaining channel is saved on its own; a failed save removes it from the list.
			try {
				channel.save(true);
			} catch (Exception ex) {
				channels.removeElementAt(i);
				i--;
				lastErrorAction = new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
						LocalizedTexts.translate("SYNC_CAP_RMS_ERR"), this);
				continue;
			}

			fetchDialog.setProgress(i + 1);
		}

		// After the loop the whole list, without the removed channels, is saved.
		RssChannel.saveAll(channels);

		fetchDialog.setProgress(2);
		fetchDialog.endSteps();

		refreshLayouts();

		// Only the last recorded error is shown; otherwise this screen is shown again.
		if (lastErrorAction != null)
			Talnolor.showScreen(lastErrorAction);
		else
			Talnolor.showScreen(this);
		fetchDialog = null;
	}

	@Override
	protected void onShow() {
		super.onShow();
		refreshLayouts();

		if (channels.size() == 0 && firstRun)
			scheduleFetch();
		firstRun = false;
	}

	/*
	 * Parser-Callbacks
	 */

	@Override
	public void onBegin() {
		channels.removeAllElements();
		parseFailed = false;
	}

	@Override
	public boolean handle(String elem, Hashtable attribs, boolean finished, String cdata) {
		// Only newschannel elements create channels. A channel is fixed only when the attribute is
		// exactly "true", and a missing icon does not count as a parse failure.
		if (elem == null || !elem.equals("newschannel"))
			return false;

		RssChannel newChan = new RssChannel("", "", "");
		Object o = attribs.get("id");
		if (o != null)
			newChan.setId((String) o);
		else
			parseFailed = true;
		o = attribs.get("fixed");
		if (o != null)
			newChan.setFixed(((String) o).equals("true"));
		else
			newChan.setFixed(false);
		o = attribs.get("link");
		if (o != null)
			newChan.setLink((String) o);
		else
			parseFailed = true;
		o = attribs.get("icon");
		if (o != null)
			newChan.iconUrl = (String) o;
		
		channels.addElement(newChan);
		return false;
	}

	@Override
	public void onFinish() {
		refreshLayouts();
	}

	@Override
	public void onChanged(boolean canceled, int code) {
		Talnolor.showScreen(this);
		// A true canceled flag from the QuitDialog subscribes the channel and starts a fetch. A
		// false one only returns to this screen.
		if (canceled) {
			// The code is the channel index given to the QuitDialog. If saving fails, the
			// channel is removed and no download is started.
			RssChannel selectedChannel = (RssChannel) channels.elementAt(code);
			selectedChannel.setSubscribed(true);
			try {
				selectedChannel.save(true);
			} catch (Exception ex) {
				channels.removeElementAt(code);
				Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts
						.translate("SYNC_CAP_RMS_ERR"),
						this));
				fetchDialog = null;
				return;
			}
			scheduleFetch();
		}
	}
}
