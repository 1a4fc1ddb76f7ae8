/*
 * Builds the action menu for one location and carries out the chosen action. The constructor
 * decides which rows appear from the location's type, whether an info text was passed, offline
 * data and the configuration. onCommand maps the selected row to an action ID and mostly routes it
 * through openLocation, which resolves locations lacking an encoded value before calling
 * onItemSelected with that ID. Type-98 locations are resolved from the GPS tracker, either at once
 * from a fresh fix or later through GpsPositionTask and GpsFixListener. Those classes share the
 * static progressDialog and lastGpsLocation with this class.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;
import android.location.Address;
import android.location.Geocoder;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import de.talnolor.android.TalnolorKernelManager;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;

/**
 * Passes itself as the listener to the finders, lists and position requests it opens, so their
 * results can come back through onItemSelected.
 */
public class LocationMenu extends ContentPage implements CommandListener, ItemListener {
    /**
     * May be replaced in the constructor by a matching offline station, and in onItemSelected by
     * the selected item unless it is of type 98.
     */
    private LocationItem location = null;
    private SelectableTextRow mapItem = new SelectableTextRow(new MenuIcon("menu", "MAP"), LocalizedTexts.translate("LINFO_MAP"), LocalizedTexts.translate("LINFO_MAP_HELP"));
    private SelectableTextRow departureItem = new SelectableTextRow(LocalizedTexts.translate("ANAB_TITLE"), LocalizedTexts.translate("ANAB_LOC_HELP"));
    private SelectableTextRow layoutPlanItem = new SelectableTextRow(new MenuIcon("menu", "LAG"), LocalizedTexts.translate("LINFO_PLAN"), LocalizedTexts.translate("LINFO_PLAN_HELP"));
    /**
     * Loaded lazily by hasPlanEntry and handed to PlanDetailScreen.
     */
    private Hashtable planCache = null;
    private SelectableTextRow nearPoiItem = new SelectableTextRow(new MenuIcon("menu", "POI"), LocalizedTexts.translate("GPS_NEAR"), LocalizedTexts.translate("GPS_NEAR_HELP"));
    private SelectableTextRow startItem = new SelectableTextRow(LocalizedTexts.translate("LINFO_START"), LocalizedTexts.translate("LINFO_SE_HELP"));
    private SelectableTextRow destItem = new SelectableTextRow(LocalizedTexts.translate("LINFO_END"), LocalizedTexts.translate("LINFO_SE_HELP"));
    private SelectableTextRow nearMapItem = new SelectableTextRow(LocalizedTexts.translate("GPS_MAP_NEAR"), LocalizedTexts.translate("GPS_MAP_NEAR_HELP"));
    /**
     * Created only in the info-text branch when the location name matches the connection's time
     * entry; otherwise it stays null.
     */
    private SelectableTextRow directConItem = null;
    private LocationDirectionItem radarItem = new LocationDirectionItem(null, LocalizedTexts.translate("GPS_RADAR"), true, 255);
    private SelectableTextRow defaultItem = Talnolor.createBackCommand();

    /**
     * Action IDs travel through openLocation, resolveLocation and the GPS task back into
     * onItemSelected, which branches on the value alone. actionStationInfo and actionPlan repeat
     * the values 1 and 2, so an ID of 1 or 2 is handled on the actionPoi or actionNearMap branch
     * whichever constant produced it.
     */
    private final int actionPoi = 1;
    private final int actionNearMap = 2;
    private final int actionStationInfo = 1;
    private final int actionPlan = 2;
    private final int actionMapView = 3;
    private final int actionDeparture = 4;
    private final int actionStart = 7;
    private final int actionDest = 8;
    private final int actionNavigate = 9;
    private final int actionConnFromStop = 100;
    private final int actionConnToStop = 101;
    private final int actionNavigation = 201;

    /**
     * Static so that GpsPositionTask and cancelProgressDialog can reach the one open position dialog. A
     * second request replaces the reference.
     */
    static ProgressDialog progressDialog;

    static Screen pendingScreen;
    /**
     * Set when the constructor received an info text; onItemSelected then makes the departure
     * screen return to a new request screen instead of this menu.
     */
    private boolean localRequest = false;

    /**
     * Command given to the station chooser box; triggering it opens LocationFinderView just like
     * selecting that box.
     */
    private Command searchField = new Command(LocalizedTexts.translate(""), Command.DEFAULT_TYPE, 4);
    private SelectableTextRow chooseStationItem = null;

    /**
     * Connection data and index supplied by the caller, read for the direct-connection row and the
     * two journey requests.
     */
    private TimetableModel connections = null;
    private int connIndex = 0;
    /**
     * Passed unchanged as the second argument of makeDateTime for the actionConnToStop request.
     */
    private int radius = -1;
    private Screen returnScreen;
    private LocationTracker gpsController;
    /**
     * Preselected in location lists opened by openLocation. It is location.getLength() unless a
     * nonzero id was passed.
     */
    private int locationId;
    private SelectableTextRow navItem;
    /**
     * Last item built from a GPS fix, here or in GpsFixListener. onItemSelected compares items
     * against it by identity to choose name sorting or details for POI searches.
     */
    static LocationItem lastGpsLocation;

    /**
     * No text and id 0, so the station chooser layout is built and locationId comes from the
     * location.
     */
    public LocationMenu(LocationItem location, Screen returnScreen) {
        this(location, null, 0, returnScreen);
    }
    /**
     * No connection data: index 0 and radius -1.
     */
    public LocationMenu(LocationItem location, String text, int id, Screen returnScreen) {
        this(location, text, id, returnScreen, null, 0, -1);
    }

    public LocationMenu(LocationItem location, String text, int id, Screen returnScreen, TimetableModel connections, int index, int radius) {
        this.returnScreen = returnScreen;
        this.connections = connections;
        this.connIndex = index;
        this.radius = radius;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        this.location = location;
        gpsController = LocationTracker.getInstance();
        locationId = this.location.getLength();
        if (id != 0) {
            locationId = id;
        }
        boolean hasFavorite = false;
        Vector items = new Vector();
        // Type 98 starts the tracker here, as onShow and onItemSelected also do, and its start row
        // uses the GPS_VONPOS text instead of the location name.
        if (this.location.getType() == 98) {
            gpsController.start(90000, 60000);
            startItem = new SelectableTextRow(new MenuIcon("menu", "START"), LocalizedTexts.translate("TO_CR"),
                    LocalizedTexts.translate("GPS_VONPOS"));
        } else {
            startItem = new SelectableTextRow(new MenuIcon("menu", "START"), LocalizedTexts.translate("TO_CR"),
                    LocalizedTexts.translate("FROM") + " " + this.location.getName());
        }
        destItem = new SelectableTextRow(new MenuIcon("menu", "ZIEL"), LocalizedTexts.translate("TO_CR"),
                LocalizedTexts.translate("TO") + " " + this.location.getName());
        departureItem = new SelectableTextRow(new MenuIcon("menu", "ANAB"), LocalizedTexts.translate("ANAB_TITLE1"),
                this.location.getType() == 1 ? LocalizedTexts.translate("FOR") + " " + this.location.getName() :
                LocalizedTexts.translate("ANAB_HELP"));
        
        navItem = new SelectableTextRow(new MenuIcon("buttons", "EXT_NAV"), LocalizedTexts.translate("LINFO_NAVIGATION"), 
                LocalizedTexts.translateWithArgs("LINFO_NAVIGATION_HELP", new String[] {this.location.getName()}));
        
        // With offline data, the location is swapped for a local station record only when exactly
        // one match has the same name. The lookup is first by the id as a station number, then by
        // the location itself. For example, two matches, or one match with another name, keep the
        // passed location.
        if (Talnolor.useOfflineData()) {
            LocationItem templ = new LocationItem(Integer.toString(id));
            templ.setType(1);
            Vector matches = TalnolorKernelManager.findStations(templ, 1);
            if (matches.size() == 1 && ((LocationItem) matches.firstElement()).getName().equals(this.location.getName())) {
                this.location = (LocationItem) matches.firstElement();
            } else {
                matches = TalnolorKernelManager.findStations(this.location, 1);
                if (matches.size() == 1 && ((LocationItem) matches.firstElement()).getName().equals(this.location.getName())) {
                    this.location = (LocationItem) matches.firstElement();
                }
            }
        }

        // Coordinates of exactly 0,0 count as none, so such a location gets no radar row; type 98
        // never gets one.
        hasFavorite = this.location.getType() != 98 && (this.location.getX() != 0 || this.location.getY() != 0);

        if ( hasFavorite ) {
            radarItem.setTarget(this.location);
            radarItem.setShowDistance(true);
            radarItem.setSelectMode("no select");
            radarItem.setActive(false);
            radarItem.setGroup("TA_RADAR");
        }

        SelectableTextRow[] header;
        // An info text switches to the local-request layout: the text box with phone links, a
        // separator, the radar row and possibly the direct-connection row. Without a text, the
        // first row is the station chooser.
        if ( text != null ) {
            localRequest = true;
            header = new SelectableTextRow[]{ new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("REQ_LOCAL")) };
            header[0].setShowAllText(true);
            header[0].setHints(new String[] { "B" });
            // The text is wrapped in white font markup before linkifyPhones turns it into rows.
            text = "<font color=\"#ffffff\">" + text + "<font>";
            Vector linkList = MessageDialog.linkifyPhones(text);
            // One extra slot holds the trailing icon row, so n link rows give n + 1 entries.
            SelectableTextRow[] linkItems = new SelectableTextRow[linkList.size() + 1];
            for (int i = 0; i < linkList.size(); i++) {
                linkItems[i] = (SelectableTextRow) linkList.elementAt(i);
            }
            linkItems[linkItems.length - 1] = new SelectableTextRow(new MenuIcon("buttons", "UNKNOWN"), "");
            InfoBoxView msgInfoBox = new InfoBoxView(new SelectableTextRow[]
                    { new SelectableTextRow(null, new String[] {this.location.getName()}, new String[] { "BL" }),
                      new SelectableTextRow(new MenuIcon("buttons", "UNKNOWN"), "") }, linkItems, backCommand, this);
            msgInfoBox.setGroup("TA_INFOBOX");
            msgInfoBox.setSelectMode("info");
            items.addElement(msgInfoBox);
            SelectableTextRow separator = new SelectableTextRow("");
            separator.setSelectMode("no select");
            separator.setGroup("TA_SEPARATOR");
            items.addElement(separator);
            if ( hasFavorite ) {
                items.addElement(radarItem);
            }

            // Only stations (type 1) with connection data qualify, and only when the name equals
            // what getTimeAt(index) returns; getDuration(index) then fills the subtitle.
            if (connections != null && (this.location.getType() == 1)) {
                String tAt = connections.getTimeAt(index);
                String duration = connections.getDuration(index);
                if (this.location.getName().equals(tAt)) {
                    directConItem = new SelectableTextRow(new MenuIcon("menu", "DIRECT_CON"),
                            LocalizedTexts.translate("DIRECT_CONNECTIONS"),
                            LocalizedTexts.translate("TO") + " " + duration);
                }
                if ( directConItem != null ) {
                    items.addElement(directConItem);
                }
            }
        } else {
            header = new SelectableTextRow[]{ new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("REQ_LOCAL")) };
            header[0].setShowAllText(true);
            header[0].setHints(new String[] { "B" });
            chooseStationItem = new InfoBoxView(new SelectableTextRow[] 
                    { new SelectableTextRow(null, new String[] {LocalizedTexts.translate("SL_CHOOSESTATION")}, new String[] { "BL" }),
                      new SelectableTextRow(new MenuIcon("buttons", "LISTE"), "") }, 
                      new SelectableTextRow[] { new SelectableTextRow(null, new String[] { location.getName() }, new String[] { " L" }), new SelectableTextRow(new MenuIcon("buttons", "UNKNOWN"), "") }, searchField, this);
            chooseStationItem.setGroup("TA_INFOBOX");
            items.addElement(chooseStationItem);
            if ( hasFavorite ) {
                items.addElement(radarItem);
            }
        }

        // Row order depends on the text. Without a text, the destination row comes before the
        // start row; with a text, it follows the map row. For example, a station with coordinates,
        // no text and no POI server gives chooser, radar, destination, start, map and departure,
        // then plan and navigation when available. Type 98 gets neither a destination nor a
        // navigation row.
        if (this.location.getType() != 98 && text == null) {
            items.addElement(destItem);
        }

        items.addElement(startItem);

        if(Talnolor.hasPoiServer()) {
            items.addElement(nearPoiItem);
        }

        items.addElement(mapItem);

        if(this.location.getType() == 98) {
        }

        if (this.location.getType() != 98 && text != null) {
            items.addElement(destItem);
        }

        // Departures are offered for GPS and station locations only.
        if (this.location.getType() == 98 || this.location.getType() == 1)
        {
            items.addElement(departureItem);
        }

        // The plan row depends on RouteChecker.check for the location argument.
        if(LayoutPlanScreen.canShowPlan(location)) {
            items.addElement(layoutPlanItem);
        }
        LayoutPlanScreen.canShowPlan(null);

        if ( this.location.getType() != 98 ) {
            items.addElement(navItem);
        }
        
        // The rows are set as tabs, and the one-element header is set last.
        SelectableTextRow[] menuItems = new SelectableTextRow[items.size()];
        items.copyInto(menuItems);

        setTabs(menuItems);
        setHeaderItems(header);
    }

    /* (non-Javadoc)
     * @see de.talnolor.android.map.CommandListener#onCommand(de.talnolor.android.map.Command, de.talnolor.android.map.Screen)
     */
    @Override
    public void onCommand(Command command, Screen screen) {
        // Back, or OK on an info-mode row, returns to returnScreen. No return follows, so the
        // checks below are still evaluated for the same command.
        SelectableTextRow selItem = getSelectedItem();
        if (command == backCommand || (command == okCommand && selItem.getSelectMode() != null && selItem.getSelectMode().equals("info"))) {
            Talnolor.showScreen(returnScreen);
        }
        // The chooser row or its search command opens a finder with actionStart; onItemSelected
        // answers that ID by opening a new menu for the chosen item.
        if ((command == okCommand && selItem == chooseStationItem) || command == searchField) {
            Talnolor.showScreen(new LocationFinderView(this, this, actionStart, location));
        } else if (command == okCommand && !MessageDialog.isInteractive(selItem)) {
            if(selItem == startItem) {
                // For a GPS location when GIS_AVAIL is "0", the start row goes through
                // openLocation with actionNavigate. The position is resolved first and then
                // offered in a list that feeds a new connection request with ID 3.
                if(location != null && location.getType() == 98 && Talnolor.config.containsKey("GIS_AVAIL")
                        && ((String) Talnolor.config.get("GIS_AVAIL")).equals("0"))
                    openLocation(location, actionNavigate, this, locationId, this);
                else {
                    // A location is saved only if it has an encoded value and both coordinates are
                    // nonzero. For example, X 0 with Y 5 is not saved, although that location does
                    // get a radar row.
                    if(location.getEncodedValue() != null && location.getX()!=0 && location.getY()!=0) {
                        StationStore.saveStation(location);
                    }
                    (new ConnectionRequestScreen()).onItemSelected(location, 3);
                }
            }else if(selItem == destItem) {
                if(location.getEncodedValue() != null && location.getX()!=0 && location.getY()!=0) {
                    StationStore.saveStation(location);
                }
                ConnectionRequestScreen request = new ConnectionRequestScreen();
                // Unless GIS_AVAIL is "0", a type-98 item is passed with ID 1 before this location
                // is passed with ID 4.
                if(!Talnolor.config.containsKey("GIS_AVAIL")
                        || !((String) Talnolor.config.get("GIS_AVAIL")).equals("0")) {
                    LocationItem gps = new LocationItem();
                    gps.setType(98);
                    request.onItemSelected(gps, 1);
                }
                request.onItemSelected(this.location, 4);

            } else if(selItem == nearPoiItem) {
                openLocation(location, actionPoi, this, locationId, this);
            } else if(selItem == nearMapItem) {
                openLocation(location, actionNearMap, this, locationId, this);
            } else if(selItem == mapItem) {
                openLocation(location, actionMapView, this, locationId, this);
            } else if(selItem == departureItem) {
                // Stations go through openLocation so an unresolved one is resolved or listed
                // first. Other types go straight to onItemSelected, which opens an empty departure
                // input.
                if (location.getType() == 1) {
                    openLocation(location, actionDeparture, this, locationId, this);
                } else {
                    onItemSelected(location, actionDeparture);
                }
            } else if (selItem == layoutPlanItem) {
                // A cached plan entry opens PlanDetailScreen directly. Otherwise a
                // LayoutPlanScreen is built, and isAvailable, which also replaces its wrapped
                // screen, decides between showing it and a hint dialog.
                if(!hasPlanEntry()) {
                    LayoutPlanScreen pscreen = new LayoutPlanScreen(location, this);
                    if(pscreen.isAvailable()) {
                        Navigator.getInstance(Talnolor.instance).setCurrent(pscreen);
                    } else {
                        Navigator.getInstance(Talnolor.instance).setCurrent(new MessageDialog(LocalizedTexts.translate("CAP_HINT"), LocalizedTexts.translate("LAGEPLAN_NOT_AVAIL"), this));
                    }
                } else {
                    Talnolor.showScreen(new PlanDetailScreen(location, planCache, this));
                }
            } else if (selItem == directConItem) {
                // Picks actionConnFromStop while the name still equals getTimeAt(connIndex),
                // otherwise actionConnToStop.
                if (connections.getTimeAt(connIndex).equals(location.getName())) {
                    openLocation(location, actionConnFromStop, this, locationId, this);
                } else {
                    openLocation(location, actionConnToStop, this, locationId, this);
                }
            } else if (selItem == navItem) {
                openLocation(location, actionNavigation, this, locationId, this);
            } else if (selItem != radarItem){
                Talnolor.showScreen(returnScreen);
            }
        }
    }

    /**
     * Resolves the location if it has no encoded value, then reports it to itemListener with
     * actionId. A null from resolveLocation means a screen or GPS dialog was opened that reports
     * later, so nothing more happens here. An item still without an encoded value goes to a
     * LocationListScreen when a location server exists, with id preselected if nonzero. Without a
     * server, the unresolved item is passed on as it is.
     */
    public static void openLocation(LocationItem location, int actionId, ItemListener itemListener, int id, Screen returnScreen) {
        if(location.getEncodedValue() == null) {
            location = resolveLocation(location, returnScreen, itemListener, actionId);
            if(location == null) return;
            if (location.getEncodedValue() == null)
            {
                if ( Talnolor.hasLocationServer() ) {
                    LocationListScreen list = new LocationListScreen(location, itemListener, actionId, returnScreen);
                    if(id != 0) {
                        list.setSelectedId(id);
                    }
                    Talnolor.showScreen(list);
                    return;
                }
            }
        }
        itemListener.onItemSelected(location, actionId);
    }

    @Override
    public void onItemSelected(LocationItem item, int id) {
        // Receives IDs from onCommand, openLocation, the finders and GpsFixListener. actionStart
        // and actionDeparture open new screens without touching the menu's location. Every other
        // ID first adopts the item as location, unless the current location is of type 98, so a
        // GPS menu keeps its type-98 item.
        if(item.getType() == 98)
            gpsController.start(90000, 60000);

        if(id == actionStart) {
            Talnolor.showScreen(new LocationMenu(item, returnScreen));
        } else if(id == actionDeparture) {
            // Shadows the field: for a local request, the departure screen returns to a fresh
            // request screen. Stations are passed in with ID 1; other items open the empty input
            // screen.
            Screen returnScreen = this;
            if (localRequest) {
                returnScreen = Talnolor.createRequestScreen();
            }
            DepartureInputScreen DepatureSc = new DepartureInputScreen(returnScreen);
            if ( item.getType() == 1 ) {
                DepatureSc.onItemSelected(item, 1);
            } else {
                Talnolor.showScreen(DepatureSc);
            }
        } else {
            if ( location.getType() != 98 ) {
                location = item;
            }

            if (id == actionPoi)
            {
                // With a POI1 configuration entry a PoiSelectionForm is used, otherwise a list of
                // type 2; both get actionStart. An item identical to lastGpsLocation is sorted by
                // name in the form, or shown with details in the list.
                if(Talnolor.config.containsKey("POI1")) {
                    PoiSelectionForm form = new PoiSelectionForm(this, this, actionStart, item);
                    form.setSortByName(item == lastGpsLocation);
                    Talnolor.showScreen(form);
                }else {
                    LocationListScreen list = new LocationListScreen(item, this, actionStart, this, 2, "");
                    list.setShowDetails(item == lastGpsLocation);
                    Talnolor.showScreen(list);
                }
            }
            else if (id == actionNearMap)
            {
                // The same choice as for POIs, but both call requestMap before being shown.
                if(Talnolor.config.containsKey("POI1")) {
                    PoiSelectionForm form = new PoiSelectionForm(this, this, actionStart, item);
                    form.requestMap();
                    Talnolor.showScreen(form);
                }else {
                    LocationListScreen list = new LocationListScreen(item, this, actionStart, this, 2, "");
                    list.requestMap();
                    Talnolor.showScreen(list);
                }
            }
            else if ( id == actionMapView) {
                // LayoutPlanScreen requests a route of mode 1 for the item in its constructor and
                // replaces itself with that screen when shown.
                Talnolor.showScreen(new LayoutPlanScreen(item, this));
            }
            else if (id == actionConnFromStop) {
                // The via station is built from the connection's duration text and offset, and the
                // request uses the current time.
                String fahrtAnAb = LocalizedTexts.translate("AN_AB_ABFAHRTEN") + ": " + LocalizedTexts.translate("AN_AB_DIRECTION") + " " + connections.getDuration(connIndex);
                JourneyRequest conRequest = new JourneyRequest(item, fahrtAnAb, new CalendarDate());
                conRequest.setViaStations(new LocationItem[] {new LocationItem(connections.getDuration(connIndex), "" + connections.getOffset(connIndex)) });
                conRequest.setServerType(0);
                Talnolor.startRequest(conRequest, this);
            } else if (id == actionConnToStop) {
                String fahrtAnAb = LocalizedTexts.translate("AN_AB_ABFAHRTEN") + ": " + LocalizedTexts.translate("FOR") + " " + connections.getDescription(connIndex);
                // The request date comes from makeDateTime with the connection's current index and
                // radius. The page comes from the description, arrival, extra and offset of entry
                // connIndex.
                CalendarDate anreiseDate = LocalizedTexts.makeDateTime(connections.getCurrentIndex(), radius);
                JourneyRequest conRequest = new JourneyRequest(item, fahrtAnAb, anreiseDate);
                CalendarDate dateTime = LocalizedTexts.makeDateTime(connections.getCurrentIndex(), connections.getArrival(connIndex));
                conRequest.setPage(connections.getDescription(connIndex), dateTime, connections.getExtra(connIndex), connections.getOffset(connIndex));
                conRequest.setServerType(0);
                Talnolor.startRequest(conRequest, this);
            }

            // These checks lie outside the chain above, but all IDs differ, so at most one branch
            // of the whole method acts.
            if (id == actionDest)
            {
                Talnolor.showScreen(new LocationListScreen(item, this, actionDeparture, this, 2, ""));
            }
            // Lists matches for the item and hands the choice to a new ConnectionRequestScreen
            // with ID 3.
            if (id == actionNavigate)
            {
                Talnolor.showScreen(new LocationListScreen(item, new ConnectionRequestScreen(), 3, this, 2, ""));
            }
            else if (id == actionNavigation)
            {
                // This menu is shown again before external directions are opened for the item.
                Talnolor.showScreen(this);
            	BaseMapActivity.openDirections(null, item, false);
            }
        }
    }

    /**
     * Only type 98 is resolved; any other location is returned unchanged. A type-98 location
     * without an encoded value has three outcomes. GPS source 0 opens BlankScreen. A fix that
     * isFresh accepts after setMaxAge(60000), with accuracy up to 1000, becomes a pinned type-3
     * item and is returned. Anything else posts a GpsPositionTask, so GpsFixListener reports the
     * item later. A type-98 location yields null in every case except the fresh fix.
     */
    public static LocationItem resolveLocation(LocationItem location, Screen returnScreen, ItemListener itemListener, int actionId) {
        if ( location.getType() == 98 )  {
            if (location.getEncodedValue() == null) {
                if (BlankScreen.getGpsSource() == 0) {
                    Talnolor.showScreen(new BlankScreen(returnScreen, itemListener, actionId, false));
                    return null;

                } else {
                    LocationTracker locationController = LocationTracker.getInstance();
                    locationController.setMaxAge(60000);
                    // For example, a fresh fix with accuracy 800 is used at once, while accuracy
                    // 1500 opens the progress dialog.
                    if(locationController.isFresh() && locationController.getAccuracy() <= 1000) {
                    	String addr = reverseGeocode(locationController.getLatitudeE6(), locationController.getLongitudeE6());
                        // Built the same way as in GpsFixListener: the address text, plus an
                        // encoded value with the E6 longitude as X and the E6 latitude as Y.
                        location = new LocationItem(addr, "A=16@O=" + addr + "@X=" + locationController.getLongitudeE6() + "@Y=" + locationController.getLatitudeE6());
                        location.setX(locationController.getLongitudeE6());
                        location.setY(locationController.getLatitudeE6());
                        location.setType(3);
                        location.setPinned(true);
                        lastGpsLocation = location;
                        return location;
                    } else {
                        // The dialog and tracker are created on the UI thread, and the fix arrives
                        // through GpsFixListener, which calls itemListener with actionId.
                        BaseMapActivity.activity.runOnUiThread(new GpsPositionTask(returnScreen, locationController, itemListener,
                 				actionId));
                    }
                }
            }
            // the position is delivered later or is not available
            location = null;
        }
        return location;
    }

    /**
     * Cancelling, unlike dismissing, fires GpsCancelListener, which stops the tracker and shows
     * the task's pending screen.
     */
    public static void cancelProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    @Override
    public void onShow() {
        super.onShow();
        // The tracker runs only while a GPS menu is visible; onHide stops it for every menu type.
        if(location.getType() == 98)
            gpsController.start(90000, 60000);
    }

    @Override
    public void onHide() {
        super.onHide();
        gpsController.stop();
    }

    /**
     * Looks up a key made of the location length, "_0_" and the CNF_LANG_KEY2 translation. For
     * example, length 8000105 with translation "en" gives "8000105_0_en". The table is loaded on
     * the first call, and loading is retried while it returns null.
     */
    public boolean hasPlanEntry() {
        boolean result = false;
        if(planCache == null)
            planCache = LocalizedTexts.loadPropertyTable("lageplan");
        if(planCache != null && planCache.get(location.getLength() + "_0_" + LocalizedTexts.translate("CNF_LANG_KEY2")) != null) {
            result = true;
        }
        return result;
    }

    /**
     * Arguments are E6 integers, so 52520000 becomes 52.52. Any exception, including an empty
     * result list, keeps the timestamped fallback text. Address lines are joined from
     * getMaxAddressLineIndex() down to 0 with ", ". addr is cleared before the loop, so a
     * maximum index below 0 yields an empty string.
     */
    public static String reverseGeocode(int latitude, int longitude) {
		CalendarDate now = new CalendarDate();
    	String addr = LocalizedTexts.translate("ORTUNG") + " " + LocalizedTexts.formatDate(now) + " " + LocalizedTexts.formatHourMinute(now);
        try {
	        // Requests at most one address for the converted coordinates; only the first is used.
	        Geocoder coder = new Geocoder(Talnolor.instance.activity);
	        List<Address> addresses = coder.getFromLocation((double) latitude / 1E6, (double) longitude / 1E6, 1);
	        Address address = addresses.get(0);
	        addr = "";
	        for (int i = address.getMaxAddressLineIndex(); i >= 0; --i) {
	        	addr += address.getAddressLine(i);
	        	if (i > 0) {
	        		addr += ", ";
	        	}
	        }
        } catch(Exception ex) {
        }

        return addr;
    }
}
