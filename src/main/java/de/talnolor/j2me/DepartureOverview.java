package de.talnolor.j2me;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Shows the departures or arrivals of a station
 * 
 */
public class DepartureOverview extends ContentPage implements CommandListener,
		ValueListener, ActionHandler, Runnable {
	private boolean enabled = true;

	/**
	 * the command for "Add to favorites"
	 */
	private Command favoriteCommand = new Command(LocalizedTexts
			.translate("CMD_FAVORITE"), Command.ACTION, 10);

	/**
	 * the command for "information about operation activities"
	 */
	private Command runsCommand = new Command(LocalizedTexts
			.translate("CMD_RUNS"), Talnolor.defaultValue, 9);

	/**
	 * the command for "check realtime updates"
	 */
	private Command echtInfCommand = new Command(LocalizedTexts
			.translate("CMD_ECHTINF"), Command.ACTION, 7);

	/**
	 * the command for "get the planned timetable"
	 */
	private Command fahrplanCommand = new Command(LocalizedTexts
			.translate("CMD_FAHRPLAN"), Command.ACTION, 8);

	/**
	 * switches the display modus to the single list
	 */
	private Command singleListCommand = new Command(LocalizedTexts
			.translate("CMD_SINGLE_LISTE"), Command.ACTION, 10);

	/**
	 * switches the display modus to the double list
	 */
	private Command doubleListCommand = new Command(LocalizedTexts
			.translate("CMD_DOUBLE_LISTE"), Command.ACTION, 10);

	/**
	 * shows the information text of the requested destination
	 */
	private Command capInfoCommand = new Command(LocalizedTexts
			.translate("CAP_INFO"), Command.ACTION, 11);

	/**
	 * show the train data for the selected departure
	 */
	private Command trainEinCommand = new Command(LocalizedTexts
			.translate("TRAIN_EIN"), Talnolor.defaultValue, 5);

	/**
	 * the display modus in which all information is displayed or not
	 */
	private static int displayModus = 0;

	/**
	 * timer that causes the view to refresh itself every minute
	 */
	private Timer refreshTimer = null;

	/**
	 * Labels for the header of the departurelist for short display
	 */
	private String[] shortHeaders = { LocalizedTexts.translate("OV_SHORT"), "" };
	
	private String[] platformTags = {"BL", "BR"};

	/**
	 * Column hints for a departure row
	 */
	private String[] rowLabelsDefault = {"BR00:00", "  ", "BLZUGNAMEN", "  ", "  " };

	/**
	 * Column hints for a departure row if the secondary source is active
	 */
	private String[] rowLabelsDelay = {"BR00:00", " R+00", "BLZUGNAMEN", "  ", "  " };

	/**
	 * Column hints for the header row
	 */
	private String[] rowLabelsAlt = {"BL00:00", "  ", "B ZUGNAMEN", "  ", "  " };

	/**
	 * Column hints for the header row if the secondary source is active
	 */
	private String[] rowLabelsAltDelay = {"BL00:00", " R+00", "B ZUGNAMEN", "  ", "  " };
	
	/**
	 * The Column labels (displayed at the top of the departure list)
	 */
	private String[] headerTitles = null;

	/**
	 * Colors for departures with a red status
	 */
	private int[] cancelledColors = { 0x000000, 0xFF0000, 0x000000 };

	/**
	 * Colors for delayed departures
	 */
	private int[] delayedColors = { 0x000000, 0xFFC000, 0x000000 };

	/**
	 * Colors for normal departures
	 */
	 private int[] normalColors = { 0x000000, 0x00AA00, 0x000000 };

	/**
	 * reference to the parent screen we return to by the "back" command
	 */
	private Screen parentScreen;

	/**
	 * reference to the RouteCollection this DepartureOverview was created with
	 */
	private RouteCollection context;

	/**
	 * reference to an object that handles the update-request to the server (if any)
	 */
	private WaitDialog infoTask;

	/**
	 * the time used for the next request
	 */
	private CalendarDate selectedTime = null;

	/**
	 * Collector for the RouteDetailItems that will be displayed in the list
	 */
	Vector journeys = null;

	/**
	 * Collector for global information texts, keyed by their header
	 */
	Hashtable infoTexts = null;

	private ChoiceItem choiceItem = null;
	/**
	 * Same label as favoriteCommand but a separate object. onCommand tells them apart by identity:
	 * this one toggles, the other only adds.
	 */
	private Command favoriteToggleCommand = new Command(LocalizedTexts.translate("CMD_FAVORITE"), Command.ACTION, 10);

	// time of the last refresh of the highlighted item
	CalendarDate lastUpdate;
	private SelectableTextRow favoriteItem;

	/**
	 * Construct a DepartureOverview for the given timetable data
	 * @param context the timetable data
	 * @param parent the parent screen
	 */
	public DepartureOverview(RouteCollection context, Screen parent) {
		// store the parameters
		this.parentScreen = parent;
		this.context = context;

		// build the header titles
		headerTitles = new String[] {
				(context.getSettings().isDeparture()) ?
					LocalizedTexts.translate("OV_HEAD_AB") :
						LocalizedTexts.translate("OV_HEAD_AN"), 
				"",
				LocalizedTexts.translate("OV_HEAD_NR"),
				(context.getSettings().isDeparture()) ?
					LocalizedTexts.translate("OV_HEAD_DIR") :
						LocalizedTexts.translate("OV_HEAD_ANDIR"),
				""
		};
		
		// add commands
		addCommand(okCommand);
		addCommand(backCommand);
		// Opened from a RequestScreen, the overview offers no favourite command.
		if (! (parentScreen instanceof RequestScreen)) {
			addCommand(favoriteCommand);
		}
		addCommand(capInfoCommand);
		if (Talnolor.hasAbfahrtstafelServer()) {
			addCommand(runsCommand);
		}
		addCommand(trainEinCommand);
		addCommand(echtInfCommand);
		
		// set the commandlistener and focusable properties
		setCommandListener(this);
		this.focusable = false;
		this.scrollable = false;

		// Outside extended mode the overview is modal.
		if (!canScroll()) {
			this.modal = true;
		}

		// activate the display modus
		displayModus = resetDisplayModus();
		
		// display the header
		(new MenuIcon[1])[0] = new MenuIcon(Talnolor.logoImage);
		shortHeaders[0] = (context.getSettings().isDeparture()) ?
				LocalizedTexts.translate("AN_AB_ABFAHRTEN") :
					LocalizedTexts.translate("AN_AB_ANKUNFT");
		// Placeholder content shown until the first rebuildList.
		setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), shortHeaders[0]));
		showItem(new SelectableTextRow(LocalizedTexts.translate("OV_NOFOUND")));
	}

	/**
	 * reloads the dataset for a certain CalendarDate
	 * @param time the requested time
	 */
	public void reloadForTime(CalendarDate time) {
		// The selection restored by rebuildList is replaced by the first entry at or after the
		// given time.
		rebuildList();
		selectIndex(context.indexAfter(time));
	}

	/**
	 * rebuildList() rebuild the data shown in the dialog 
	 * This method does not load new data, but only rebuild the existing data structures 
	 * to the displayed data structures
	 */
	private synchronized void rebuildList() {

		// remember the selection to restore it after the rebuild
		int selectedIndex = getSelectedIndex();

		// collect (and afterwards) add the resulting departure-items to this vector - this is then set using setTabsAt() 
		Vector rows = new Vector();

		// time when this screen was last updated (used to refresh the display every minute, see onShow)
		lastUpdate = new CalendarDate();

		shortHeaders[1] = "";

		// number of detaildisplays
		int count = context.getSize();

		// set the diverse menu icons							
		favoriteItem = new SelectableTextRow("");			
		// favoriteItem is recreated on every rebuild, and its icon reflects the stored favourite
		// state at that moment.
		if (FavoritesScreen.isFavorite(context.getSettings())) {
			favoriteItem.addIcon(new MenuIcon("buttons", "FAV"));
		} else {
			favoriteItem.addIcon(new MenuIcon("buttons", "FAV_OFF"));
		}

		// The settings of the request this timetable was computed for
		JourneyRequest settings = context.getSettings();

		// does the requesttype (realtime departure or planned arrival?)
		boolean isRealDepartureRequest = settings.isDeparture();

		// build the info box for the station
		if (! settings.getFrom().isEmpty()) {
			SelectableTextRow stationItem0 = new SelectableTextRow("");
			SelectableTextRow stationItem1 = null;

			if (settings.getTo() == null || settings.getTo().getName() == null) {
				// Without a destination name, the empty first item also fills the destination
				// slot.
				stationItem1 = stationItem0;
			} else {
				stationItem1 = new SelectableTextRow(settings.getTo().getName());
			}

			MenuIcon iconDetail = new MenuIcon("buttons", "UNKNOWN");

			InfoBoxView infoBoxView = new InfoBoxView(
					new SelectableTextRow[] {
							new SelectableTextRow(settings.getFrom().getName()), // from
							favoriteItem
					},
					new SelectableTextRow[] { 
							stationItem1, // to
							new SelectableTextRow(iconDetail,"") 
					}, 
					favoriteToggleCommand,
					this
			);
			infoBoxView.setGroup("TA_INFOBOX");
			infoBoxView.setSelectMode("no select");
			rows.addElement(infoBoxView);
		}

		// Add separator
		SelectableTextRow separatorItem = null;
		// A timetable that prefers the fallback source shows an offline label in the separator.
		if (context.isPreferFallback()) {
			separatorItem = new SelectableTextRow("- " + LocalizedTexts.translate("OFFLINE") + " -");
		} else {
			separatorItem = new SelectableTextRow("");
		}
		// to make the Item smaller
		separatorItem.setBold(true);
		separatorItem.setHints(new String[] { " L" });
		separatorItem.setSelectMode("no select");
		separatorItem.setGroup("TA_SEPARATOR");
		rows.addElement(separatorItem);

		// without any data source show the choice item
		if (context.getPrimaryData() == null && ! context.hasSecondarySource() && ! context.hasFallbackSource()) {

			// Created once and reused on every rebuild, so its state survives rebuilds.
			if (choiceItem == null) {
				choiceItem = new ChoiceItem(null, null, "");
			}

			choiceItem.setListener(this);
			choiceItem.setSelectMode("no select");
			rows.addElement(choiceItem);
		}
		
		// realtime link item (created but not added to the list)
		if (count > 0) {
			SelectableTextRow firstListItem = new SelectableTextRow(new MenuIcon("buttons","WEITER"), LocalizedTexts.translate("CMD_ECHTINF"));
			firstListItem.setSelectMode("rt");
			firstListItem.setGroup("TA_BUTTON_TYPE1");
		}
		
		// add the link for earlier departures (not if Secondary source is active)
		if (! context.hasSecondarySource() && count > 0) {
			// Offered only when there are entries and no secondary source.
			SelectableTextRow item = new SelectableTextRow(new MenuIcon("buttons","EALIER"), LocalizedTexts.translate("ANAB_BEFORE"));

			item.setSelectMode("before");
			item.setGroup("TA_UP_DOWN");

			rows.addElement(item);
		}
		

			// iterate over the items of the timetable
			int currentDay = 0;
			SelectableTextRow labelRowItem = null;
			// currentDay starts at 0, so an entry whose day index is 0 never gets a date header.
			// The column header row is then the first row before it.
			for (int i = 0; i < count; i++) {
				// for every single item generate a row in the panel
				TimetableModel m = context.getItem(i);

				// if this is a new day, then add the label
				if (currentDay != m.getCurrentIndex()) {
					currentDay = m.getCurrentIndex();

					// add date header
					SelectableTextRow headerItem = new SelectableTextRow(LocalizedTexts
							.formatDay(currentDay));
					// The first date header joins the info group. Later ones join the member group
					// with the same alternating flag as the departure rows.
					headerItem.setSelectMode("no select");
					if (i == 0)
						headerItem.setGroup("TA_LIST_INFO");
					else
						headerItem
						.setGroupWithFlag(
								(isRealDepartureRequest) ? "TA_ANAB_DEP_MEMBER"
										: "TA_ANAB_ARR_MEMBER",
										(i % 2 == 0));
					headerItem.setLabelColors(new int[] {
					0xE9631F });
					rows.addElement(headerItem);
				}

				// if it is the first entry add the column header row
				if (labelRowItem == null) {
					// Built once, just before the first departure row, after that row's date
					// header.
					labelRowItem = new SelectableTextRow(null, headerTitles, rowLabelsAlt);

					if (context.hasSecondarySource()) {
						labelRowItem.setHints(rowLabelsAltDelay);
					}

					labelRowItem.setIconsAndPositions(new MenuIcon[] { new MenuIcon(
							"products", "empty") }, null,
							new int[] { 2 });
					labelRowItem.setSelectMode("no select");
					labelRowItem.setGroup("TA_LIST_INFO");

					rows.addElement(labelRowItem);
				}

				MenuIcon[] logoIcon = null;

				// A failing product logo lookup leaves the row without a logo.
				try {
					logoIcon = new MenuIcon[] { TextCodec.productLogo(m, 0)
					};
				} catch (Exception e) {
				}

				String trainName = m.getLine(0);

				// retrieve the trainshort name
				String shortTrainNumber = m.getTrimmedText(0);

				// the columns of this departure row
				String[] columns = new String[] {
						LocalizedTexts.formatTime(m.getArrival(0)), // AB
						"", // DELAY
						shortTrainNumber, // NUMMER
						"", // TARGET                                    
						""
				};

				// build the tooltip
				StringBuffer tooltip = new StringBuffer();
				// Color for the item text
				int[] labelColor = normalColors;
				// hints for the columns
				String[] rowLabels = rowLabelsDefault;

				if (context.hasSecondarySource()) {
					rowLabels = rowLabelsDelay;
				}

				if (m.isLoaded()) {
					// Only the exact cancel and delay status colours switch the palette. Any other
					// status keeps the normal colours.
					if (TextCodec.colorForStatus(m.getMode(), true) == TextCodec.RED) {
						labelColor = cancelledColors;
					} else if (TextCodec.colorForStatus(m.getMode(), true) == TextCodec.ORANGE) {
						labelColor = delayedColors;
					}

					// if the train has been cancelled, display it in the "Delay Column"
					if (m.getTotal() == -2) {
						// A total of -2 marks a cancelled train. Its row uses the default hints
						// even when the secondary source is active.
						columns[1] = LocalizedTexts.translate("RT_CANCEL");
						rowLabels = rowLabelsDefault;
					}

					// display the delay (if any)
					int delay = TextCodec.identity(m.getMode());
					// A non-negative delay from the mode replaces the cancellation text written
					// just above. The cancel text stays only when the delay is negative.
					if (delay >= 0) {
						columns[1] = "+" + delay;
					}
				} // end if isLoaded

				// these labels are looked up without being used
				LocalizedTexts.translate("FROM");

				if (! context.getSettings().isDeparture()) {
					LocalizedTexts.translate("TO");
				}

				// compares the station with the requested one (without effect)
				if (m.getTimeAt(0).length() != 0) {
					if (! m.getTimeAt(0).equals(context.getSettings().getFrom().getName())) {
					}
				}

				// add the abfahrts-/ankunftszeit to the tooltip
				tooltip.append((context.getSettings().isDeparture()) ? LocalizedTexts
						.translate("OV_HEAD_AB")
						: LocalizedTexts.translate("OV_HEAD_AN")).append(" ")
						.append(columns[0]);

				// add the delay to the tooltip
				tooltip.append(" ").append(columns[1]);

				// add the name of the station to the tooltip
				tooltip.append(" ").append(m.getTimeAt(0)).append("<br>");

				// create two vectors for the (possibly) multiple icons and their positions
				Vector iconVector = new Vector();
				Vector idVector = new Vector();

				if (m.isLoaded()) {
					// determine the maximum value over all linked entries
					int type = m.getType(0);
					int maxDelay = -1;

					// Follows the chain of linked entries starting at getType(0) until a link of
					// 0, keeping the largest numeric destination value. Entries that do not parse
					// are skipped, so "2", "5", "x" gives 5.
					while (type != 0) {
						try {
							if (Integer.parseInt(m.getDestination(type)) > maxDelay) {
								maxDelay = Integer.parseInt(m
										.getDestination(type));
							}
						} catch (Exception e) {
						}

						type = m.getType(type);
					}

					// add the realtime icon for the maximum value
					if (maxDelay != -1) {
						try {
							iconVector.addElement(new MenuIcon("rt", "" + maxDelay));
							idVector.addElement(new Integer(3));
						} catch (Exception e) {
						}
					}
				}

				// if the track information could be loaded via realtime, then
				// extend it
				if (m.isLoaded() && ! m.getLabelFor(0, true).equals("---")) {
					
					// The realtime platform wins over the planned one. columns[3] starts empty, so
					// the result begins with a line break.
					columns[3] += "\n" + LocalizedTexts.translate("CAL_HEUTE")
							+ " " + m.getLabelFor(0, true).trim();

					tooltip.append(LocalizedTexts.translate("CAL_HEUTE") + " "
							+ LocalizedTexts.translate("PLATF") + " "
							+ m.getLabelFor(0, true).trim() + "<br>");

				// if not, then add the planned label to the output
				} else if (!m.getTime(0).equals("---")) {
					columns[3] += "\n" + LocalizedTexts.translate("PLATF")
							+ " " + m.getTime(0);

					tooltip.append(LocalizedTexts.translate("PLATF") + " "
							+ m.getTime(0) + "<br>");
				}

				// add the note (if any) to the tooltip
				if (m.getLabel() != null && ! m.getLabel().equals("---")) {
					tooltip.append(m.getLabel()).append("<br>");
				}

				// create new item in the traindisplay and and set the content of the items
				SelectableTextRow trainDetailItem = new SelectableTextRow(null, columns, rowLabels);

				// and set the tooltip
				trainDetailItem.setDefaultLabel(tooltip.toString());

				// show the last column either as "To ..." or "From ..."
				String labelText = LocalizedTexts.translate("TO");

				if (!context.getSettings().isDeparture()) {
					labelText = LocalizedTexts.translate("FROM");
				}

				// "---" is the marker for "no value" used throughout parseJourney's output. The
				// destination falls back to getDuration(0) when no train name is known.
				if (!trainName.equals("---")) {
					if (displayModus == 0)
						trainDetailItem.setHint(labelText + " " + trainName);
					else
						columns[3] = trainName + " " + columns[3];

				} else if (!m.getDuration(0).equals("---")) {
					if (displayModus == 0)
						trainDetailItem.setHint(labelText + " " + m.getDuration(0));
					else
						columns[3] = labelText + " " + m.getDuration(0) + " " + columns[3];
				}

				// set the necessary group of the traindisplay
				if (i == 0) {
					// The first row always takes the TOP group, even when it is also the last. The
					// flag passed with the others alternates with the row index.
					trainDetailItem.setGroup((isRealDepartureRequest) ? "TA_ANAB_DEP_TOP" : "TA_ANAB_ARR_TOP");
				} else if (i == count - 1) {
					trainDetailItem.setGroupWithFlag((isRealDepartureRequest) ?
							"TA_ANAB_DEP_LAST" :
								"TA_ANAB_ARR_LAST", (i % 2 == 0));
				} else {
					trainDetailItem.
					setGroupWithFlag((isRealDepartureRequest) ? "TA_ANAB_DEP_MEMBER": "TA_ANAB_ARR_MEMBER", (i % 2 == 0));
				}

				// set the Colors for the Labels
				trainDetailItem.setLabelColors(labelColor);
				// The colours are both stored and announced, so the row repaints them.
				trainDetailItem.onLabelColorsChanged(labelColor);

				trainDetailItem.onSpacingChanged(1);

				// mark this item as selectable
				trainDetailItem.setSelectMode("con");

				// and finally store the traintable for later use
				trainDetailItem.setTag(m);

				// add the trainicon (if any)
				if (logoIcon != null) {
					// The product logo goes in front of any realtime icon. Both vectors must stay
					// the same length, because positions are paired with icons by index: logo at
					// 2, realtime at 3.
					iconVector.insertElementAt(logoIcon[0], 0);
					idVector.insertElementAt(new Integer(2), 0);
				}

				// add the icons and their position (if any)
				if (iconVector.size() != 0) {
					MenuIcon[] icons = new MenuIcon[iconVector.size()];
					iconVector.copyInto(icons);

					int[] symbolPos = new int[idVector.size()];

					for (int q = 0; q < symbolPos.length; q++) {
						symbolPos[q] = ((Integer) idVector.elementAt(q))
						.intValue();
					}

					trainDetailItem.setIconsAndPositions(icons, null, symbolPos);
				}

				// add the element to the station list
				rows.addElement(trainDetailItem);
			} // end for - iterate over the items of the timetable


			// add the "Later" button
			if (((context.hasSecondarySource() && context.getPrimaryData() == null) || canScroll()) && count != 0) {
				// Offered with entries when only the secondary source exists, or in extended mode.
				SelectableTextRow item = new SelectableTextRow(
						new MenuIcon("buttons","LATER"),
						context.getSettings().isDeparture()
						? LocalizedTexts.translate("AB_AFTER")
								: LocalizedTexts.translate("AN_AFTER"));

				item.setSelectMode("after");
				item.setGroup("TA_UP_DOWN");
				rows.addElement(item);
			}
			
			// add the possibility of a P2W-request
			if (Talnolor.hasAbfahrtstafelServer() &&
					context.getSettings().isDeparture() && 
					! TimetableStore.isValid(settings, null) &&
					context.hasSecondarySource()) 
			{
				SelectableTextRow seperatorItem2 = new SelectableTextRow("");
				seperatorItem2.setSelectMode("no select");
				seperatorItem2.setGroup("TA_SEPARATOR");
				rows.addElement(seperatorItem2);

				SelectableTextRow domusRequestItem = new SelectableTextRow(new MenuIcon("buttons","OTHERS"), LocalizedTexts.translate("CALL_P2W"));
				domusRequestItem.setSelectMode("p2w");
				domusRequestItem.setGroup("TA_BUTTON_TYPE2");
				rows.addElement(domusRequestItem);
			}

		// if there is no result show the corresponding message
		if ((context.getPrimaryData() != null || context.hasSecondarySource() || context.hasFallbackSource()) && context.getSize() == 0) {
			// The empty-result message appears only when some source exists. With no source at
			// all, the choice item is shown instead.
			SelectableTextRow item = new SelectableTextRow(LocalizedTexts.translate("OV_NOFOUND"));
			item.setGroup("TA_EMPTY");
			rows.addElement(item);
		}

		// Create the array that can be displayed
		SelectableTextRow[] items = new SelectableTextRow[rows.size()];
		rows.copyInto(items);

		// to the actual station-list
		this.setTabsAt(items, selectedIndex);

		// refresh the information
		highlightNextDeparture();
	}

	/**
	 * highlights the first departure that is not in the past
	 *
	 */
	public void highlightNextDeparture() {
		// Highlights only the first departure at or after now and stops there. Rows after it are
		// not reset, so they keep any earlier highlight.
		lastUpdate = new CalendarDate();

		// find which train is the actual train in the future
		for (int i = 0; i < getItemCount(); i++) {
			SelectableTextRow item = getItemAt(i);

			if (item.getTag() != null && item.getTag() instanceof TimetableModel) {
				item.setHighlighted(-1);
				TimetableModel model = (TimetableModel) item.getTag();

				if (LocalizedTexts.makeDateTime(model
						.getCurrentIndex(), model.getArrival(0))
						.getMinutes() >= lastUpdate.getMinutes()) {
					item.setHighlighted(0xFF0000);
					invalidateView();
					return;
				}
			}
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		// The highlight is recomputed only when the minute changed since the last update.
		if ((lastUpdate == null)
				|| (lastUpdate.getMinutes() != (new CalendarDate())
						.getMinutes())) {
			highlightNextDeparture();
		}

		TimerCallbackTask timerTask = new TimerCallbackTask(this);
		refreshTimer = new Timer();
		// Waits only until the next full minute, not a whole minute. For example, at 12:34:45.300
		// the remainder is 45300 ms, so the task runs after 14700 ms. The Timer is one-shot;
		// onValueChanged re-arms it the same way.
		refreshTimer.schedule(timerTask, ((60 * 1000L) - ((new Date())
				.getTime()) % (60 * 1000L)));
	}

	/**
	 * stop the refresh task every minute
	 */
	@Override
	public void onHide() {
		super.onHide();

		// refreshTimer is null until the first onShow or onValueChanged.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	// Command listener
	@Override
	public void onCommand(Command cmd, Screen sender) {
		SelectableTextRow item = getSelectedItem();
		// Rows without a tag yield a null mdl, so the detail commands below do nothing for them.
		TimetableModel mdl = (item != null) ? (TimetableModel) item.getTag()
				: null;

		//##################################################################################################################
		// 1 - respond to the "Back-Button"
		//##################################################################################################################
		if (cmd == backCommand) {
			Talnolor.showScreen(parentScreen);

		} else if (cmd == favoriteCommand) {
			FavoritesScreen.setFavorite(context.getSettings(), true);						            	
			Talnolor.showScreen(new FavoritesScreen(0, 2, this));

		//##################################################################################################################
		// 2 - respond to operation informations (when available)
		//##################################################################################################################
		} else if (cmd == runsCommand && mdl != null) {
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_RUNS"), mdl.getTitle(), this));

		//##################################################################################################################
		// 3 - respond to the local "add to favorites" button
		//##################################################################################################################
		} else if (cmd == favoriteToggleCommand) {
			String msg = "";
			if (FavoritesScreen.isFavorite(context.getSettings())) {
				FavoritesScreen.setFavorite(context.getSettings(), false);
				favoriteItem.addIcon(new MenuIcon("buttons", "FAV_OFF"));
				msg = LocalizedTexts.translate("FAV_OFF");
			} else {
				FavoritesScreen.setFavorite(context.getSettings(), true);
				favoriteItem.addIcon(new MenuIcon("buttons", "FAV"));
				msg = LocalizedTexts.translate("FAV_ON");
			}
			// The toast is posted through runOnUiThread so it is shown on the Android UI thread.
			BaseMapActivity.activity.runOnUiThread(new ToastRunnable(this, msg));

		//##################################################################################################################
		// 4 - respond to the refresh-button
		//##################################################################################################################
		} else if (cmd == echtInfCommand || (cmd == okCommand && item.getSelectMode() != null && item.getSelectMode().equals("rt"))) {

			// Without a time in the settings, the current time is used.
			selectedTime = context.getSettings().getTime();
			if (selectedTime == null) {
				selectedTime = new CalendarDate();
			}

			// The WaitDialog receives this overview as its Runnable. run() then loads data into it
			// for selectedTime.
			infoTask = new WaitDialog(LocalizedTexts.translate("CMD_ECHTINF"), this, this);
			Talnolor.showScreen(infoTask);

		//##################################################################################################################
		// 5 - respond to the menu-item used to retrieve the planned departure rows
		//##################################################################################################################
		} else if (cmd == fahrplanCommand) { 
			// Dropping the loaded journeys and messages leaves the list built from the timetable
			// alone.
			journeys = null;
			infoTexts = null;

			rebuildList();

		//##################################################################################################################
		// 6 - respond to the menu-item used to switch to the double list mode
		//##################################################################################################################
		} else if (cmd == doubleListCommand) {
			// Modus 0 is the double list, where the destination goes into the row hint. Modus 1
			// puts it into the fourth column instead.
			setDisplayModus(0);
			rebuildList();

		//##################################################################################################################
		// 7 - respond to the menu-item used to switch to the single list mode
		//##################################################################################################################
		} else if (cmd == singleListCommand) {
			setDisplayModus(1);
			rebuildList();

		//##################################################################################################################
		// 8 - respond to the train data command for the selected departure
		//##################################################################################################################
		} else if (cmd == trainEinCommand && mdl != null) {
			TrainStopoverScreen tsp = new TrainStopoverScreen(mdl, context, this);
			tsp.setExtraInfo(item.getDefaultLabel());
			// Triggers the stopover screen's board action directly instead of showing the screen.
			tsp.onCommand(tsp.boardButton, tsp);

		//##################################################################################################################
		// 9 - respond to the station information command
		//##################################################################################################################
		} else if (cmd == capInfoCommand && context.getSettings().getTo() != null && context.getSettings().getTo().getName() != null) {
			Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("AN_AB_ABFAHRTEN"), context.getSettings().getTo().getName(), this));

		//##################################################################################################################
		// 10 - respond to the "Ok-Button" 
		//##################################################################################################################
		} else if (cmd == okCommand) {
			// 10.1 - load earlier departures
			if (item != null && item.getSelectMode() != null && item.getSelectMode().equals("before")) {
				// a new request is needed
				if(context.hasSecondarySource()) { 
					TimetableModel temp = context.getItem(0);
					// The first entry's time becomes the new request time. The "before" row exists
					// only when there is at least one entry.
					selectedTime = LocalizedTexts.makeDateTime(temp.getCurrentIndex(), temp.getArrival(0));

					JourneyRequest settings = context.getSettings();
					settings.setTime(selectedTime);
					settings.setForceRefresh(true);
					Talnolor.startRequest(settings, parentScreen);

				// the existing data covers the earlier departures
				} else {
					context.canLoadEarlier();

					TimetableModel temp = context.getItem(0);
					selectedTime = LocalizedTexts.makeDateTime(temp.getCurrentIndex(), temp.getArrival(0));

					context.covers(selectedTime);
					selectIndex(0);
					rebuildList();
				}


			// 10.2 - load later departures
			} else if(item != null && item.getSelectMode() != null && item.getSelectMode().equals("after")) {
				// The time of the last entry starts the next page. A new request is made only when
				// the secondary source is active.
				TimetableModel temp = context.getItem(context.getSize()-1);
				selectedTime = LocalizedTexts.makeDateTime(temp.getCurrentIndex(), temp.getArrival(0));

				if(context.hasSecondarySource()) {
					JourneyRequest settings = context.getSettings();
					settings.setTime(selectedTime);
					settings.setForceRefresh(false);
					Talnolor.startRequest(settings, parentScreen);

				} else {
					context.covers(selectedTime);
					selectIndex(0);
					rebuildList();
				}

			} else if (item != null && item.getSelectMode() != null && item.getSelectMode().equals("p2w")) {
				JourneyRequest settings = context.getSettings();
				// Switches the request to server type 1 before it is sent again.
				settings.setServerType(1);
				new ConnectionRequest(settings, new DepartureInputScreen(Talnolor.createRequestScreen()), 20);

			// 10.3 - default behaviour: show the details of the selected departure
			} else if (mdl != null) {
				TrainStopoverScreen tsp = new TrainStopoverScreen(mdl, context, this);
				tsp.setExtraInfo(item.getDefaultLabel());
				Talnolor.showScreen(tsp);
			}	
		} // end decision tree for commands
		
	} // end method onCommand

	/**
	 * Callback when a value has changed
	 * @param itemIndex the changed value
	 */
	@Override
	public void onValueChanged(int itemIndex) {
		// refresh information from being outdated state
		highlightNextDeparture();

		// restart refresh task every minute
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}

		TimerCallbackTask timerTask = new TimerCallbackTask(this);

		refreshTimer = new Timer();
		// Same next-full-minute delay as in onShow. Cancelling the old Timer first leaves at most
		// one pending refresh per overview.
		refreshTimer.schedule(timerTask, ((60 * 1000L) - ((new Date())
				.getTime()) % (60 * 1000L)));
	}

	/**
	 * loads the realtime data from the server
	 * @param tracker	shows the progress of the loading
	 * @param time		the time the data is requested for
	 * @param elem		the screen used for error messages
	 */
	public void loadData(ExtendedEditor tracker, CalendarDate time, Screen elem) {
		// fill the progress bar
		tracker.beginSteps(3);
		// Realtime is loaded first and the timetable only when that did not stop. The progress bar
		// moves through 3 steps.
		boolean errorOccured = loadRealtime(tracker, elem);

		if(errorOccured == false) {
			tracker.setProgress(1);
			errorOccured = loadEzTimetable(tracker, time, elem);
			if (errorOccured == false) {
				tracker.setProgress(2);
				// The parsed journeys become the secondary source before the list is rebuilt from
				// it.
				this.context.setSecondarySource(new ConnectionSpan(this.context.getSettings(), journeys));
				selectIndex(0);
				rebuildList();
				// Global messages are joined with a blank line after each. infoTexts is cleared
				// only by the planned-timetable command, so messages collect across loads.
				if (infoTexts == null)
					Talnolor.showScreen(this);
				else {
					String addText = "";

					for (Enumeration elements = infoTexts.elements(); elements
					.hasMoreElements();) {
						addText += (String) elements.nextElement() + "\n\n";
					}

					MessageDialog ms = new MessageDialog(LocalizedTexts
							.translate("RT_GEFINFO"), addText, this);
					Talnolor.showScreen(ms);
				}

				tracker.endSteps();
			}
		}
	}

	/**
	 * loads the realtime data for the selected time
	 */
	@Override
	public void run() {
		// Runs the load for the time chosen in onCommand, with the wait dialog as progress
		// tracker.
		loadData(infoTask, selectedTime, this);
	}

	/**
	 * Returns true when loading must stop, after an error dialog or a missing journey. Nothing is
	 * requested unless a page token is set and getJourneyId() is -1.
	 */
	private boolean loadRealtime(ExtendedEditor km, Screen elem) {
		boolean loadedData = false; // true if the loading has to stop

		JourneyRequest settings = this.context.getSettings();
		
		// determine, whether there is a jID that can be used to retrieve Realtime Data
		if (settings.getPageToken() != null && settings.getJourneyId() == -1) {
			// 2.1 - set the number of loading steps shown in the progressbar
			km.beginSteps(3);
			
			// 2.2 - create the XML url
			UrlBuilder ub = new UrlBuilder((String) Talnolor.config.get("URL_TID_SERVER"), (String) Talnolor.config.get("URL_TID_DOCUMENT"));
			Talnolor.addClientParams(ub);

			// insert the standard parameters (if required)
			for (int index = 0;; index++) {
			     // Default parameters are read for consecutive indices from 0. The first missing
			     // URL_TID_VAL_n ends the loop, so a gap hides all later pairs.
			     if (Talnolor.config.containsKey("URL_TID_VAL_" + index)) {
			    	ub.addParam((String) Talnolor.config.get("URL_TID_KEY_" + index),
			    			(String) Talnolor.config.get("URL_TID_VAL_" + index));
			     } else {
			    	 break;
			     }
			}

			// add the necessary parameters for this call
			ub.addParam((String) Talnolor.config .get("URL_TID_KEY_STID"), "" + settings.getPageIndex());

			ub.addParam((String) Talnolor.config
					.get("URL_TID_KEY_LOCF_STID"), "" + settings.getPageCount());

			// also add the values for the productfilter
			if(! settings.getViaFilter().equals("")) {
				ub.addParam((String) Talnolor.config
						.get("URL_TID_KEY_PRODF"), this.context.getSettings().getViaFilter());	
			} else {
				// getViaFilter() must not be null. An empty filter is replaced by the fixed
				// default filter value.
				ub.addParam((String) Talnolor.config.get("URL_TID_KEY_PRODF"), "11111111111111");
			}

			// add the journey identifier
			ub.addParam((String) Talnolor.config.get("URL_TID_KEY_TEXTF"), settings.getPageToken());

			// get the time this page was constructed for
			CalendarDate ca = settings.getPageTime();
			int time = LocalizedTexts.timeToHhmm(ca);

			// build the string representation of the time
			StringBuffer sb = new StringBuffer();
			// timeToHhmm yields HHMM as an int. Hours are wrapped at 24 and both parts are
			// zero-padded, so 905 becomes "09:05" and 2430 becomes "00:30".
			if ((time / 100) % 24 < 10) {
				sb.append("0");
			}

			sb.append((time / 100) % 24);
			sb.append(":");

			if ((time % 100) < 10) {
				sb.append("0");
			}

			sb.append((time % 100));

			// and add the Time (Value) with the time
			ub.addParam((String) Talnolor.config.get("URL_TID_KEY_TIME"),
					sb.toString());

			// add the requested date to this call
			ub.addParam((String) Talnolor.config.get("URL_TID_KEY_DATE"),
					LocalizedTexts.formatDateNumeric(ca));

			// 2.3 - advance the progressbar
			km.setProgress(1);

			// 2.4 - retrieve the data as an array of bytes
			byte[] temp = null;
			
			// retrieve the requested information
			try {
				String addr = ub.build();
				addr = LocalizedTexts.replaceLangPlaceholders(addr);
				temp = InternetControl.downloadBytes(addr, km);

			// ConnectionException occured
			} catch (ConnectionException ce) {
				// When the tracker reports editable, this returns without showing the error
				// dialog.
				if (km.isCancelled()) {
					return true;
				}

				// display error message
				MessageDialog md = ce.createErrorDialog(elem);
				Talnolor.showScreen(md);
				return true;
			}

			// 2.5 - ProgressBar advances
			km.setProgress(2);

			// 2.6 - create an instance of the XML-parser and parse the delivered XML file
			XmlParser xml = new XmlParser(this);

			try {
				// The parser reports back to this object through onBegin and handle, which fill
				// journeys and infoTexts.
				xml.parse(temp);
			} catch (Exception e) {
				Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), e.getMessage(), elem));
				e.printStackTrace();
				return true;
			}

			// 2.7 - the journey could not be found
			if (settings.getJourneyId() == -1) {
				loadedData = true;
				Talnolor.showScreen(new MessageDialog(LocalizedTexts .translate("CAP_ERROR"), settings.getPageToken() + " notfound", elem));

			// 2.8 - otherwise complete the progressbar
			} else {
				km.setProgress(3);
				km.endSteps();
			}
		}

		return loadedData;
	}

	/**
	 * Returns true only on failure. A successful load always returns false, whatever the response
	 * held.
	 */
	private boolean loadEzTimetable(ExtendedEditor km, CalendarDate ca, Screen elem) {
		boolean foundTimetable = false;
		km.beginSteps(3);

		Screen owner = this;

		// create the URL
		UrlBuilder ub = new UrlBuilder((String) Talnolor.config.get("URL_EZ_SERVER"), (String) Talnolor.config.get("URL_EZ_DOCUMENT"));
		Talnolor.addClientParams(ub);

		// add standard parameters if there are some
		for (int index = 0;; index++) {
			// Same consecutive-index rule as in loadRealtime. The first missing URL_EZ_KEY_n stops
			// the loop.
			if (Talnolor.config.containsKey("URL_EZ_KEY_" + index)) {
				ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_" + index), (String) Talnolor.config.get("URL_EZ_VAL_" + index));
			} else {
				break;
			}
		}

		// add the time of the request
		int time = LocalizedTexts.timeToHhmm(ca);

		// build the string representation of the time
		StringBuffer sb = new StringBuffer();
		// Same HHMM-to-"hh:mm" formatting as in loadRealtime. For example, 1407 becomes "14:07".
		if ((time / 100) % 24 < 10) {
			sb.append("0");
		}

		sb.append((time / 100) % 24);
		sb.append(":");

		if ((time % 100) < 10)
			sb.append("0");
		sb.append((time % 100));

		// and write this to the URL
		ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_TIME"), sb.toString());

		// add the journey handle if one is known
		if(this.context.getSettings().getJourneyId() != -1) {
			// The journey handle parameters are added only when the configuration defines the
			// journey id key. Their presence also removes the maxJourneys parameter.
			if(Talnolor.config.get("URL_EZ_KEY_JOURNEY_ID") != null) {
				ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_TIME"), sb.toString());
				ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_ID"), Integer.toString(this.context.getSettings().getJourneyId()));
				ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_CYCLE"), Integer.toString(this.context.getSettings().getJourneyCycle()));
				ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_JOURNEY_PUIC"), Integer.toString(this.context.getSettings().getJourneyPuic()));
				ub.removeParam("maxJourneys");
			}
		}

		// set the date of the request
		ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_DATE"), LocalizedTexts.formatDateNumeric(ca));

		// set the board type of the request (AB or AN)
		if (this.context.getSettings().isDeparture()) {
			ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_BOARDTYPE"),(String) Talnolor.config.get("URL_EZ_VAL_AB"));
		} else {
			ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_BOARDTYPE"),(String) Talnolor.config.get("URL_EZ_VAL_AN"));
		}

		ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_STATION"), this.context.getSettings().getFrom().getEncodedValue());

		// add the productfilter request
		if(! this.context.getSettings().getViaFilter().equals("")) {
			ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_PRODF"), this.context.getSettings().getViaFilter());	
		} else {
			// An empty product filter is replaced by the same fixed default as in loadRealtime.
			ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_PRODF"), "11111111111111");
		}

		// add the text filter (if any)
		if (this.context.getSettings().getRequestTag() != null) {
			ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_TEXTF"),this.context.getSettings().getRequestTag());
		}

		// if there is a list of via-stations add the first one
		if(this.context.getSettings().getViaStations() != null) {
			try {
				// A numeric via id is sent as a station id. A non-numeric id makes parseInt throw,
				// and it is then sent unchanged under the triple-id key.
				ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_LOCF_STID"), "" + Integer.parseInt(this.context.getSettings().getViaStations()[0].getEncodedValue()));
			} catch(Exception e) {
				ub.addParam((String) Talnolor.config.get("URL_EZ_KEY_LOCF_TRIPLEID"),this.context.getSettings().getViaStations()[0].getEncodedValue());
			}
		}

		// retrieve the bytes from the HTTP server
		byte[] temp = null;

		// show the progressbar for the transfer
		km.setProgress(1);

		// retrieve the requested information
		try {
			String adr = ub.build();
			adr = LocalizedTexts.replaceLangPlaceholders(adr); 
			temp = InternetControl.downloadBytes(adr, km);

		} catch(ConnectionException ce) {
			// As in loadRealtime, an editable tracker suppresses the error dialog.
			if(km.isCancelled()) {
				return true;
			}

			// display error message
			MessageDialog md = ce.createErrorDialog(elem);

			Talnolor.showScreen(md);
			return true;
		}

		// ProgressBar advances
		km.setProgress(2);

		// create an instance of the XML-parser and parse the XML file
		XmlParser xml = new XmlParser(this);

		try {
			xml.parse(temp);
		} catch (Exception e) {
			// the received data is invalid
			e.printStackTrace();
			journeys = null;
			km.endSteps();

			String text = LocalizedTexts.translate("LINFO_INFO_MSG");

			// display the error message
			Talnolor.showScreen( new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
					text, (this.context.getSize() > 0) ? owner : this.parentScreen));
			return true;
		}

		// show progress as complete
		km.setProgress(3);
		km.endSteps();
		return foundTimetable;
	}

	// methods for the XML parser callbacks
	@Override
	public void onBegin() {
		// Every parse starts with an empty journey list and drops the current secondary source.
		journeys = new Vector();
		context.setSecondarySource(null);
	}

	/**
	 * Always returns false. Journey elements add to journeys, HIM messages go to parseHimMessage,
	 * and an Err element discards the journeys collected so far.
	 */
	@Override
	public boolean handle(String item, Hashtable table, boolean content, String cnContent) {
		if (item.equals("Journey")) {
			TimetableModel routeItem = parseJourney(table);

			if (routeItem != null)
				journeys.addElement(routeItem);
		} else if (item.equals("HIMMessage")) {
			// read the information messages
			parseHimMessage(table);
		} else if (item.equals("Err")) {
			journeys = null;

			// log the error messages
			for (Enumeration elements = table.elements(); elements
			.hasMoreElements();) {
				System.out.println((String) elements.nextElement());
			}
		} else if (item.equals("JHandle")) {
			// store the journey handle
			if ((table.get("cycle") != null) && (table.get("puic") != null)
					&& (table.get("tNr") != null)) {
				// All three attributes must be present. Any parse failure leaves the previous
				// journey handle as it was.
				try {
					String fpTime = (String) table.get("fpTime");

					String[] temp = TextCodec.split(fpTime, ":");

					int journeyId = Integer.parseInt((String) table.get("tNr"));
					int cycle = Integer.parseInt((String) table.get("cycle"));
					int puic = Integer.parseInt((String) table
							.get("puic"));

					this.context.getSettings().setJourneyHandle(journeyId, cycle, puic);
				} catch (Exception e) {
				}
			}
		}

		return false;
	}

	@Override
	public void onFinish() {

	}

	// special methods for parsing the real responses 
	public TimetableModel parseJourney(Hashtable table) {
		// Starts as the current date and time. Only the fields delivered in fpTime and fpDate are
		// overwritten, and fpTimeAsHhmm stays 0 when fpTime is absent.
		CalendarDate fpTime = new CalendarDate();

		int fpTimeAsHhmm = 0;
		int dayIndex = LocalizedTexts.dateToDayNumber(fpTime);

		String platform = "---";
		String realPlatform = "---";
		String fpTarget = "---";
		String productName = LocalizedTexts.translate("NO_VT_INFO");
		String fromName = this.context.getSettings().getFrom().getName();
		String trainLabel = null;
		String talnolorName = null;
		String iconClass = null;

		int journeyDelay = -1;

		// direction numbers depending on the request type
		int journeyNumber = 0;
		int stationNumber = 0;

		String delayReason = "---";
		String stationName = null;
		String trainClass = null;

		String operationRuns[] = null;

		// an unreadable fpTime makes the entry worthless
		if (table.get("fpTime") != null) {
			try {
				String[] tempFPTime = TextCodec.split((String) table .get("fpTime"), ":");
				// The hour and minute strings are joined before parsing, so "09:05" becomes
				// "0905", which is 905. That HHMM value is compared with getArrival(0) of the
				// planned entries below.
				fpTimeAsHhmm = Integer.parseInt(tempFPTime[0] + tempFPTime[1]);

				fpTime.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(tempFPTime[0]));
				fpTime.setField(Calendar.MINUTE, Integer.parseInt(tempFPTime[1]));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		// set the date
		if (table.get("fpDate") != null) {
			try {
				String delim = ".";

				// A '-' in the date wins over '/'. Without either, '.' is used as the separator.
				if (((String) table.get("fpDate")).indexOf("-") != -1) {
					delim = "-";
				} else if (((String) table.get("fpDate")).indexOf("/") != -1) {
					delim = "/";
				}

				String[] fpDate;
				// With DATE_REFORMAT set to "yes" the date is read year first. Otherwise it is
				// read day first.
				if (Talnolor.config.containsKey("DATE_REFORMAT")
						&& ((String) Talnolor.config.get("DATE_REFORMAT"))
						.equals("yes")) {
					// year first: yyyy-mm-dd
					fpDate = TextCodec.split((String) table.get("fpDate"), delim);
					fpTime.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(fpDate[2]));
					// Calendar months are zero-based, so "03" becomes 2.
					fpTime.setField(Calendar.MONTH, Integer.parseInt(fpDate[1]) - 1);

					int year = Integer.parseInt(fpDate[0]);
					// A year below 2000 has 2000 added, so "24" becomes 2024.
					fpTime.setField(Calendar.YEAR, (year < 2000) ? year + 2000 : year);
				} else {
					// day first: dd.mm.yyyy
					fpDate = TextCodec.split((String) table.get("fpDate"), delim);

					fpTime.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(fpDate[0]));

					fpTime.setField(Calendar.MONTH, Integer.parseInt(fpDate[1]) - 1);
					int year = Integer.parseInt(fpDate[2]);
					fpTime.setField(Calendar.YEAR, (year < 2000) ? year + 2000 : year);
				}

				dayIndex = LocalizedTexts.dateToDayNumber(fpTime);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		// retrieve the delay if e_delay or delay has been set
		String tempDelay = null;

		// e_delay takes precedence over delay when both are present.
		if (table.get("e_delay") != null) {
			tempDelay = (String) table.get("e_delay");
		} else if (table.get("delay") != null) {
			tempDelay = (String) table.get("delay");
		}
		
		if (table.get("class") != null) {
			// get the internal productclass
			iconClass = (String) table.get("class");
		}

		if (table.get("hafasname") != null) {
			// dito the productname
			talnolorName = (String) table.get("hafasname");
		}

		// convert the delay, -2 marks a cancelled train
		if ((tempDelay != null) && (tempDelay.length() != 0)) {
			// -2 marks a cancelled train. -1 (the initial value) means no delay was delivered.
			// Anything else is left to parseIntOrCancel.
			journeyDelay = (tempDelay.equals("cancel")) ? -2 : TextCodec.parseIntOrCancel(tempDelay);
		}

		if (table.get("newpl") != null) {
			// if available retrieve the correct (realtime) platform
			realPlatform = (String) table.get("newpl");
		}

		// retrieve the standard platform
		if (table.get("platform") != null) {
			platform = (String) table.get("platform");
		}

		// retrieve the target station (depends on the request type)
		if ((table.get("dir") != null) && context.getSettings().isDeparture()) {
			fpTarget = (String) table.get("dir");
		} else if (table.get("targetLoc") != null) {
			fpTarget = (String) table.get("targetLoc");
		}

		// retrieve the direction number
		if (table.get("dirnr") != null) {
			try {
				// dirnr goes into journeyNumber for departures and stationNumber for arrivals, and
				// the other stays 0. A value that does not parse leaves both at 0.
				if (context.getSettings().isDeparture()) {
					journeyNumber = Integer.parseInt((String) table.get("dirnr"));
					stationNumber = 0;
				} else {
					stationNumber = Integer.parseInt((String) table.get("dirnr"));
					journeyNumber = 0;
				}
			} catch (Exception e) {
				journeyNumber = 0;
				stationNumber = 0;
			}
		}

		// get the reason for the delay (set to "---" if no Reason is known)
		if (table.get("delayReason") != null) {
			delayReason = (String) table.get("delayReason");
		}

		// get the name of the departure station
		stationName = (table.get("depStation") != null) ? (String)table.get("depStation") : fromName;

		// get the name of the icon
		if (table.get("icon") != null) {
			trainClass = (String) table.get("icon");
		}

		// retrieve the product name
		if (table.get("prod") != null) {
			trainLabel = (String) table.get("prod");

			// Everything from the first '#' on is dropped, so "ABC 12#x" becomes "ABC 12".
			if(trainLabel.indexOf("#") != -1) {
				trainLabel = trainLabel.substring(0,trainLabel.indexOf("#"));
			}
		} else {
			trainLabel = "";
		}

		// for the first journey align the existing data to its time
		if (this.journeys.size() == 0) { 	
			context.covers(fpTime);
		}

		// Linear search from the first entry at or after this time. The first planned entry with
		// the same padded product name and the same HHMM time supplies the verbose title and the
		// list of stops.
		int index = context.indexAfter(fpTime);
		boolean checker = false;

		// look for the matching planned entry to take over its title and stops
		while (checker == false &&	index < context.getSize()) {
			TimetableModel stopover = context.getItem(index);

			if (stopover.getDescription(0).trim().equals(TimetableModel.padName(trainLabel))
					&& stopover.getArrival(0) == fpTimeAsHhmm) {
				productName = stopover.getTitle();

				// also add the list of stops
				operationRuns = new String[stopover.getDelay(0)];

				for (int i = 0; i < stopover.getDelay(0); i++) {
					operationRuns[i] = stopover.getSubName(0, i);
				}

				checker = true;
			}

			index++;
		}

		// write the information for this departure to a new item
		RouteDetailItem rv = new RouteDetailItem(
				stationName,
				fpTarget, // target
				trainLabel, // product
				platform, // platform 
				dayIndex, // dayIndex
				fpTimeAsHhmm, // time (in HHMM format)
				realPlatform, // realPlatform
				journeyDelay, // delay
				delayReason, // reason (for delay)
				productName, // train (verbose name)
				operationRuns, // stops
				iconClass, // class
				talnolorName, // hafasname
				trainClass, // icon
				stationNumber,
				journeyNumber
		);	

		// and return it
		return rv;
	}

	/**
	 * Each of header, lead and display keeps its delivered value or stays empty. The global key
	 * counts by its presence alone, whatever its value.
	 */
	public void parseHimMessage(Hashtable hash) {
		String header = "";
		String lead = "";
		String display = "";
		boolean globalResponse = false;

		for (Enumeration elements = hash.keys(); elements .hasMoreElements();) {
			// retrieve the key and the corresponding element
			String key = (String) elements.nextElement();
			String elem = (String) hash.get(key);

			if (key.equals("header")) {
				header = elem;
			} else if (key.equals("lead")) {
				lead = elem;
			} else if (key.equals("display")) {
				display = elem;
			} else if (key.equals("global")) {
				globalResponse = true;
			}
		}

		StringBuffer value = new StringBuffer();
		// combine the header and the lead
		value.append("<b>").append(header).append("</b><br>").append(lead);

		String message = value.toString();

		// Global messages are keyed by header, so a second message with the same header replaces
		// the first.
		if (globalResponse) {
			// this is general information
			if (infoTexts == null) {
				infoTexts = new Hashtable();
			}

			// store the information under its header
			infoTexts.put(header, message);
		} else if(journeys != null && journeys.size() >= 1){
			// attach the message to the latest journey
			String[] temp = new String[3];

			temp[0] = header;
			temp[1] = lead;
			temp[2] = display;

			((RouteDetailItem)journeys.lastElement()).addRow(temp);
		}
	}

	/**
	 * write the displaymodus to the record store
	 * @param toggleState	the display modus
	 */
	public static void setDisplayModus(int toggleState) {
		// The modus is kept as a string under "modus" in the "DisplayModus" record.
		KeyValueStore.getInstance("DisplayModus").putString("modus", "" + toggleState);

		displayModus = toggleState;
	}

	/**
	 * set the displaymodus to 1
	 * @return the value for the display Modus
	 */
	public static int resetDisplayModus() {
		setDisplayModus(1);
		return 1;
	}

	/**
	 * get the choice item shown when no data source is available
	 * @return the choice item
	 */
	public ChoiceItem getInfoBox() {
		return choiceItem;
	}
}
