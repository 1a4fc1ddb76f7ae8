/*
 * Shows a list of locations for one query location. The first time it is shown with no results, it
 * loads them on a background thread behind a wait dialog; on later shows it builds selectable rows
 * from the loaded results. Loading goes through fetchLocations, which picks the location server or
 * the POI server by type and parses the replies with MlcResponseParser. The results and state
 * fields are shared by onShow, onCommand and run: a null results starts a load, and state decides
 * whether run creates the wait dialog or does the fetch. Choosing a row hands the location to the
 * item listener, opens a nested list for items that still need resolving, or leads through
 * onValueChanged to a LayoutPlanScreen.
 */
package de.talnolor.j2me;

import de.talnolor.android.RequestRefiner;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Defaults;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class LocationListScreen extends ContentPage implements CommandListener,
		ValueListener, Runnable {
	/**
	 * Holds the loaded locations; null means nothing is loaded yet, which makes onShow start a
	 * load. setResults never stores a null or empty vector here.
	 */
	private Vector results = null;
	private WaitDialog waitDialog;
	private LocationItem location;
	private ItemListener itemListener;
	private Screen owner;
	/**
	 * 0 makes run create and show the wait dialog; 1 makes run fetch using that dialog, so state 1
	 * needs waitDialog to be set first.
	 */
	private int state = 0;
	/**
	 * -1 means no lookup by id; any other value makes run first try a lookup by this id.
	 */
	private int selectedId = -1;
	private int mode;
	private int locType;
	private String poiType;
	private Command showMapButton = new Command(
			LocalizedTexts.translate("DET_SHOW_MAP"), Command.TYPE_SCREEN, 3);
	/**
	 * Optional first row, inserted only when poiType is set; that is why several paths move the
	 * selection to index 1, past it.
	 */
	private SelectableTextRow mapHeaderItem = new SelectableTextRow(LocalizedTexts.translate("DET_SHOW_MAP"));
	private Command startButton = new Command(
			LocalizedTexts.translate("AS_START"), Command.TYPE_SCREEN, 2);
	private Command destinationButton = new Command(
			LocalizedTexts.translate("AS_ZIEL"), Command.TYPE_SCREEN, 3);
	private Command mapTextButton = new Command(
			LocalizedTexts.translate("MAP_TEXT_MAP"), Command.TYPE_SCREEN, 5);
	/**
	 * Set by requestMap; the next onShow that has results then opens the map at once, and
	 * onValueChanged clears it and gives the plan screen the owner as its target instead of this
	 * list.
	 */
	private boolean pendingMap = false;
	private boolean showDetails = false;

	/**
	 * Without locType and poiType these stay 0 and null, so this list loads through the location
	 * server and gets no map row or map command.
	 */
	public LocationListScreen(LocationItem location, ItemListener c, int mode,
			Screen prevScreen) {
		this.location = location;
		this.owner = prevScreen;
		this.itemListener = c;
		this.mode = mode;
		this.addCommand(backCommand);
		this.addCommand(okCommand);
		this.setCommandListener(this);
		this.scrollable = false;
		this.setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), 
				LocalizedTexts.translate("LVL_CAP") + ": " + location.toString()));
	}

	public LocationListScreen(LocationItem location, ItemListener c, int mode,
			Screen owner, int locType, String poiType) {
		this(location, c, mode, owner);
		this.locType = locType;
		this.poiType = poiType;
		this.addCommand(showMapButton);
	}

	public void setShowDetails(boolean b) {
		this.showDetails = b;
	}

	public void requestMap() {
		this.pendingMap = true;
	}

	@Override
	public void onCommand(Command c, Screen s) {
		if (c == backCommand) {
			// zurueck zum vorigen Screen
			Talnolor.showScreen(this.owner);
		} else if (c == okCommand) {
			// A row whose select mode is "so" is the search-online row appended in onShow;
			// choosing it clears results and prepares a wait dialog with state 1, the same setup
			// run's first pass makes before fetching.
			if (this.getSelectedItem().getSelectMode() != null
					&& this.getSelectedItem().getSelectMode().equals("so")) {
				// search online: show the wait dialog
				this.selectIndex(0);
				this.results = null;
				this.waitDialog = new WaitDialog(LocalizedTexts.translate("LV_ASK_VERIFY"), this, this.owner);
				this.state = 1;
				Navigator.getInstance(Talnolor.instance).setCurrent(waitDialog);
			} else if (this.getSelectedItem() == mapHeaderItem) {
				this.selectIndex(1);
				this.onCommand(showMapButton, s);
			} else {
				// a location in the list was selected
				LocationItem li = null;
				try {
					li = (LocationItem) this.getSelectedItem().getTag();
				} catch (Exception e) {
					/* cannot cast; default to null */
				}
				if (li != null) {
					
					// A selected item carries a reference value (the parser's r attribute) rather
					// than a final location, so it gets its own list with the same owner as back
					// target; other items go straight to the listener.
					if (li.isSelected()) {
						LocationListScreen lls = new LocationListScreen(li,
								this.itemListener, this.mode, this.owner);
						Talnolor.showScreen(lls);
					} else {
						this.itemListener.onItemSelected(li, this.mode);
					}
				} // else nothing happens
			}
		} else if (c == this.showMapButton || c == this.mapTextButton) {
			// Moves off the header row onto the first location row.
			if (this.getSelectedItem() == mapHeaderItem) {
				this.selectIndex(1);
			}
			// open the map from a timer callback
			LocationItem startLoc = null;
			LocationItem li = null;
			// The screen's own location wins; the selected row's location is only a fallback, and
			// with neither, no task is scheduled.
			if (this.location != null)
				startLoc = this.location;
			else {
				try {
					li = (LocationItem) this.getSelectedItem().getTag();
				} catch (Exception e) {
					/* cannot cast; default to null */
				}
				startLoc = li;
			}
			if (startLoc != null) {
				// The task gets 0 for showMapButton and 1 for mapTextButton and runs on a timer
				// thread, outside this command callback.
				Timer t = new Timer();
				TimerTask task = new TimerCallbackTask(this,
						c.equals(this.showMapButton) ? 0 : 1);
				t.schedule(task, 0L);
			}
		} else if (c.equals(startButton) || c.equals(destinationButton)) {
			LocationItem li = null;
			try {
				li = (LocationItem) this.getSelectedItem().getTag();
			} catch (Exception e) {
				/* cannot cast; default to null */
			}
			if (li != null) {
				// The chosen location is stored before it is passed on as start (3) or destination
				// (4).
				StationStore.saveStation(li);
				new ConnectionRequestScreen().onItemSelected(li, c
						.equals(startButton) ? 3 : 4);
			}
		}

	}

	@Override
	public void onShow() {
		super.onShow();
		this.mapHeaderItem.setSelectMode("showMap");
		if (this.results == null) {
			// no results yet: show the wait dialog and load them
			this.state = 0;
			(new Thread(this)).start();
		} else {
			// The index, not the item, of the current selection is what setTabsAt reapplies to the
			// rebuilt rows.
			int currentSelection = this.getSelectedIndex();
			Vector v = new Vector();
			for (int i = 0; i < this.results.size(); i++) {
				LocationItem li = (LocationItem) this.results.elementAt(i);
				int type = li.getType();
				// icon named by the location's details, else by its type
				String icon;
				// Non-empty details come from a matching POI category in the parser; otherwise
				// types 1, 2 and 3, as set by parseType, pick the station, address and POI icons.
				if (li.getDetails() != null && li.getDetails().length() != 0) {
					icon = li.getDetails();
				} else if (type == 1) {
					icon = "STATION";
				} else if (type == 2) {
					icon = "ADDRESS";
				} else if (type == 3) {
					icon = "POI";
				} else {
					icon = "UNKNOWN";
				}
				MenuIcon menuIcon = null;
				// If the icon cannot be built, the row is made with a null icon.
				try {
					menuIcon = new MenuIcon("map", icon);
				} catch (Exception e) {
				}
				SelectableTextRow theItem = null;
				// Distance rows appear only on the POI variant of the screen, and only with
				// details switched on.
				if (this.poiType != null && this.showDetails) {
					theItem = new LocationDirectionItem(menuIcon, li.getName(),	true, 255);
					((LocationDirectionItem) theItem).setTarget(li);
					((LocationDirectionItem) theItem).setShowDistance(true);
				} else {
					theItem = new SelectableTextRow(menuIcon, li.getName());
				}
				// ownerId holds the parser's dist value; for example 250 gives the hint "[250m]",
				// and 0 gives no hint.
				if (li.getOwnerId() != 0) {
					theItem.setHint("[" + li.getOwnerId() + "m]");
				}
				theItem.onSpacingChanged(1);
				theItem.setGroup("TA_LIST_MEMBER");
				theItem.setTag(li);
				v.addElement(theItem);
			}
			if (this.poiType != null) {
				this.mapHeaderItem.onSelectionChanged(0xFFE4E1);
				this.mapHeaderItem.setGroup("TA_NEXT");
				// Inserted at index 0, which shifts every location row down by one.
				v.insertElementAt(this.mapHeaderItem, 0);
			}
			// The search-online row goes last, and only when the listener can refine requests and
			// a location server is configured.
			if (this.itemListener instanceof RequestRefiner) {
				if (Talnolor.hasLocationServer()) {
				SelectableTextRow cmd = new SelectableTextRow(new MenuIcon("buttons", "WEITER"),
						LocalizedTexts.translate("CMD_SEARCH_ONLINE"));
				cmd.setSelectMode("so");
				cmd.onSelectionChanged(0xFFFFFF);
				cmd.setGroup("TA_NEXT");
				v.addElement(cmd);
				}
			}

			SelectableTextRow[] items2 = new SelectableTextRow[v.size()];
			v.copyInto(items2);
			this.setTabsAt(items2, currentSelection);

			// Handled after the rows are in place, so the map command reads the rebuilt list.
			if (this.pendingMap) {
				this.onCommand(this.showMapButton, this);
			}
		}
	}

	// resolves a location through the location server
	private static Vector fetchByLocation(ExtendedEditor wd, LocationItem loc) {
		// Without a location server the result is an empty vector, not null, so callers see no
		// results rather than a cancel.
		if (!Talnolor.hasLocationServer()) {
			return new Vector();
		}
		wd.beginSteps(3);
		UrlBuilder url = new UrlBuilder((String) Talnolor.config
				.get("URL_LOCATION_SERVER"), (String) Talnolor.config
				.get("URL_LOCATION_DOCUMENT"));
		MlcResponseParser mlcparse = new MlcResponseParser();
		// The request describes loc with an r attribute when loc is selected, otherwise with i,
		// coordinates and area.
		String payLoad = mlcparse.buildRequest(loc);

		Vector vi;
		if (wd.isCancelled()) {
			// null signals cancellation to fetchLocations.
			return null;
		}
		wd.setProgress(1);
		// The UrlBuilder has no params, so build() adds no '?', and the XML request from
		// buildRequest forms the whole query string.
		byte[] rawResp = InternetControl.downloadBytes(LocalizedTexts.replaceLangPlaceholders(url.build()) + "?" + payLoad, wd);
		wd.setProgress(2);
		vi = mlcparse.parse(rawResp);
		wd.endSteps();
		return vi;
	}

	// queries the POI server around the location
	private static Vector fetchPois(ExtendedEditor wd, LocationItem loc, int type,
			String breadcrumb, int stopClass) {
		wd.beginSteps(3);
		UrlBuilder url = new UrlBuilder((String) Talnolor.config.get("URL_"+"POI"+"_SERVER"), (String) Talnolor.config
				.get("URL_"+"POI"+"_DOCUMENT"));
		Talnolor.addClientParams(url);
		MlcResponseParser mlcparse = new MlcResponseParser();

		int i = 0;
		// Extra fixed parameters come from numbered config pairs, URL_POI_KEY_0 with URL_POI_VAL_0
		// and upward; the first missing index ends the loop.
		while (Talnolor.config.containsKey("URL_POI_KEY_" + i)) {
			url.addParam((String) Talnolor.config.get("URL_POI_KEY_" + i),(String) Talnolor.config.get("URL_POI_VAL_" + i));
			i++;
		}

		url.addParam((String) Talnolor.config.get("URL_"+"POI"+"_NUMBER"), "30");
		// UrlBuilder keeps parameters in a hashtable, so the second NUMBER value replaces the
		// first: with a stop class the request asks for 1 result instead of 30.
		if (stopClass != 0) {
			url.addParam((String) Talnolor.config.get("URL_"+"POI"+"_STOPCLASS"), "" + stopClass);
			url.addParam((String) Talnolor.config.get("URL_"+"POI"+"_NUMBER"), "1");
		}
		url.addParam((String) Talnolor.config.get("URL_"+"POI"+"_LOC"), "" + type);
		url.addParam((String) Talnolor.config.get("URL_"+"POI"+"_X"), "" + loc.getX());
		url.addParam((String) Talnolor.config.get("URL_"+"POI"+"_Y"), "" + loc.getY());
		// The POI type filter is sent only for a non-empty breadcrumb and only when the config has
		// a POI2 entry.
		if (!breadcrumb.equals("") && Talnolor.config.containsKey("POI2")) {
			url.addParam((String) Talnolor.config
					.get("URL_"+"POI"+"_TYPE"), breadcrumb);
		}
		Vector posd;
		if (wd.isCancelled()) {
			return null;
		}
		wd.setProgress(1);
		byte[] rpraw = InternetControl.downloadBytes(url.build(), wd);
		wd.setProgress(2);
		posd = mlcparse.parse(rpraw);
		wd.endSteps();

		return posd;
	}

	/**
	 * Type 0 asks the location server about loc; any other type goes to the POI server as the
	 * location type around loc's coordinates. Returns null only when the editor is cancelled.
	 */
	public static Vector fetchLocations(ExtendedEditor wd, LocationItem loc,
			int type, String breadcrumb, int stopClass) {
		Vector rval;
		if (wd.isCancelled())
			return null;
		wd.beginSteps(2);
		if (type == 0) {
			rval = fetchByLocation(wd, loc);
		} else {
			rval = fetchPois(wd, loc, type, breadcrumb, stopClass);
		}

		wd.setProgress(1);
		// Checked before rval is used: the fetchers return null only when cancelled, so a null
		// rval never reaches size().
		if (wd.isCancelled()) {
			return null;
		}
		// a single result that still needs resolving is looked up again
		if (rval.size() == 1 && ((LocationItem) rval.elementAt(0)).isSelected()) {
			rval = fetchByLocation(wd, (LocationItem) rval.elementAt(0));
		}
		wd.endSteps();
		return rval;
	}

	/**
	 * Same as fetchLocations with type 0, no breadcrumb and no stop class, so the query always
	 * goes to the location server.
	 */
	public static Vector fetchDefaultLocations(ExtendedEditor wd, LocationItem loc) {
		return fetchLocations(wd, loc, 0, "", 0);
	}

	// only call this before a load.
	public void setResults(Vector results) {
		// A null or empty vector is ignored and any earlier value kept, so if nothing was set
		// before, onShow still starts a load.
		if (results != null && results.size() != 0) {
			this.results = results;
		}
	}

	public Vector getResults() {
		return this.results;
	}

	public void setSelectedId(int id) {
		this.selectedId = id;
	}

	@Override
	public void run() {
		if (this.state == 0) {
			// first pass: show the wait dialog
			this.waitDialog = new WaitDialog(LocalizedTexts.translate("LV_ASK_VERIFY"), this, this.owner);
			this.state = 1;
			Talnolor.showScreen(this.waitDialog);
		} else if (this.state == 1) {
			// part 2: actually get items
			try {
				if (this.waitDialog.isCancelled())
					return;
				// With an id, the location is first looked up by that id; this path reads
				// this.location's name, so location must not be null here.
				if (this.selectedId != -1) {
					this.waitDialog.beginSteps(2);
					LocationItem tmp = new LocationItem("" + this.selectedId);
					this.results = LocationListScreen.fetchLocations(
							this.waitDialog, tmp, this.locType, this.poiType, 0);
					// A cancel during either fetch ends run without showing anything.
					if (this.waitDialog.isCancelled())
						return;
					// keep the lookup by id only if it yields this very location
					if (this.results == null
							|| this.results.size() != 1
							|| !((LocationItem) this.results.elementAt(0))
									.getName().equals(this.location.getName())) {
						this.results = null;
					}
					this.waitDialog.setProgress(1);
				} else {
					this.waitDialog.beginSteps(1);
				}
				// Falls back to a lookup by the screen's location when there is no id or when the
				// id lookup was rejected.
				if (this.results == null)
					this.results = LocationListScreen.fetchLocations(
							this.waitDialog, this.location, this.locType,
							this.poiType, 0);
				if (this.waitDialog.isCancelled())
					return;
			} catch (ConnectionException ce) {
				// A connection error becomes an error dialog that returns to owner, except after a
				// cancel, when it is dropped.
				if (!this.waitDialog.isCancelled())
					Talnolor.showScreen(ce.createErrorDialog(this.owner));
				return;
			}
			this.waitDialog.endSteps();
			// A single match on a location query (locType 0) is taken at once without showing the
			// list; several matches, or any match on a POI query, show this list; no match shows
			// an empty-result error that returns to owner.
			if (results != null && results.size() == 1 && this.locType == 0) {
				this.itemListener.onItemSelected((LocationItem) this.results
						.elementAt(0), this.mode);
			} else if (results != null && results.size() > 0) {
				Talnolor.showScreen(this);
			} else {
				Talnolor
						.showScreenFor(new ScreenContainer(LocalizedTexts.translate("CAP_ERROR"),
								LocalizedTexts.translate("LV_ERR_OUTPUTEMPTY"), null,
								Defaults.INSTANCE), this.owner);
			}
		}
	}

	@Override
	public void onValueChanged(int i) {
		LocationItem startLoc = null;
		LocationItem li = null;
		if (this.location != null)
			startLoc = this.location;
		else {
			try {
				li = (LocationItem) this.getSelectedItem().getTag();
			} catch (Exception e) {
				/* cannot cast; default to null */
			}
			startLoc = li;
		}
		if (startLoc != null) {
			if (this.mapHeaderItem != null) {
				// The header row stays unselectable until the next onShow sets its mode back to
				// showMap.
				this.mapHeaderItem.setSelectMode("no select");
			}

			// With a pending map request the plan is given the owner instead of this list.
			LayoutPlanScreen planScreen = new LayoutPlanScreen(this.location,
					this.pendingMap ? this.owner : this);
			if (i == 0)
				planScreen.startRoute(this, startLoc, this.itemListener, this.mode, false);
			else
				planScreen.startRoute(this, startLoc, this.itemListener, this.mode, true);
			this.pendingMap = false;
			Talnolor.showScreen(planScreen);
		}
	}

}
