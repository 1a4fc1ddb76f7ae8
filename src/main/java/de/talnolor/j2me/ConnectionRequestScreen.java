/*
 * Builds and drives the journey-request form. The constructor restores start, target and time from
 * the "ConnectionRequest" key-value store, sets up the product filter and lays the fields and
 * buttons out as tabs. User actions arrive in onCommand, picked locations in onItemSelected and
 * dialog answers in onChanged. Most of these change field tags and then call refresh, which
 * recomputes the ready, invalid or incomplete state and the commands on offer. buildRequest turns
 * the tags into a JourneyRequest for Talnolor.startRequest, and applyRequest loads one back into
 * the form. The product filter form is static, so every instance shares it.
 */
package de.talnolor.j2me;

import android.content.res.Configuration;

import java.util.Vector;

import de.talnolor.android.TalnolorKernelManager;
import de.talnolor.android.WebBugSender;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;

public class ConnectionRequestScreen extends BaseForm implements CommandListener, ItemListener, ChangeListener, RequestScreen {
    /**
     * Shared by every instance, and each constructor replaces it. applySelection and
     * restoreSelection change it in place, so savedProducts, productCode and productText are
     * snapshots that have to be read again after each change.
     */
    private static ProductFilterForm productSelection;
    private static int STATE_READY = 1;
    private static int STATE_INVALID = 2;
    private static int STATE_INCOMPLETE = 3;
    /**
     * Only refresh sets this, so it stays 0, none of the three constants, until the first refresh.
     * The search button checks it only against STATE_INCOMPLETE, so INVALID or 0 still lets an
     * online search start.
     */
    private int state;
    private final int KIND_FIRST = 0;
    private final int KIND_SECOND = 1;
    private final int KIND_THIRD = 2;
    private SelectableTextRow searchButton = new SelectableTextRow(LocalizedTexts.translate("CR_SEARCH"));
    private SelectableTextRow timeNowButton = new SelectableTextRow(new MenuIcon("buttons", "JETZT"), LocalizedTexts.translate("TIM_NOW"));
    private SelectableTextRow viaDeleteButton = new SelectableTextRow(new MenuIcon("buttons", "DELETE"), LocalizedTexts.translate("VIA_DELETE"));
    private SelectableTextRow productsButton = new SelectableTextRow(new MenuIcon("buttons", "LISTE"), LocalizedTexts.translate("CR_PROD"));
    private SelectableTextRow productsResetButton = new SelectableTextRow(new MenuIcon("buttons", "DELETE"), LocalizedTexts.translate("CR_PRODRESET"));
    private SelectableTextRow titleButton = new SelectableTextRow(new MenuIcon("buttons", "OTHERS"), LocalizedTexts.translate("REQ_TITLE"));
    private SelectableTextRow favoritesButton = new SelectableTextRow(new MenuIcon("menu", "FAV"), LocalizedTexts.translate("FAVORITEN"));
    private SelectableTextRow homeButton = new SelectableTextRow(new MenuIcon("buttons", "OTHERS"), LocalizedTexts.translate("REQ_HOME"));
    private SelectableTextRow backConButton = new SelectableTextRow(new MenuIcon("buttons", "OTHERS"), LocalizedTexts.translate("CMD_CR_BACKCON"));
    private SelectableTextRow arrivalDepartureToggle = new SelectableTextRow(new MenuIcon[]{new MenuIcon("menu", "ANAB")}, new String[]{LocalizedTexts.translate("DEPARTURE"), " | ", LocalizedTexts.translate("ARRIVAL")}, new String[]{"BR", "  ", "BL"});
    private SelectableTextRow localButton = new SelectableTextRow(new MenuIcon("menu", "REQ_LOCAL"), LocalizedTexts.translate("REQ_LOCAL"));
    private SelectableTextRow arrivalDepartureButton = new SelectableTextRow(new MenuIcon("menu", "ANAB"), LocalizedTexts.translate("ANAB_TITLE"));
    private SelectableTextRow newsButton = new SelectableTextRow(new MenuIcon("menu", "NEWS"), LocalizedTexts.translate("NEWS_FEED_HM"));
    /**
     * refresh applies this set when the date field is in departure mode and inactiveColors
     * otherwise. The two arrays hold the same non-zero value in opposite end slots, one per label
     * of the toggle.
     */
    private int[] activeColors = new int[]{0, 0, 12632256};
    private int[] inactiveColors = new int[]{12632256, 0, 0};
    /**
     * Starts as a new CalendarDate and is replaced from the stored "time" and by setTime. The date
     * field's tag is what requests actually read, and several paths replace that tag without
     * touching this field.
     */
    private CalendarDate dateTime = null;
    private Command startSearchCommand;
    private Command backCommand;
    private Command updateCommand;
    private Command productsCommand;
    private Command resetProductsCommand;
    private Command addViaCommand;
    private Command deleteViaCommand;
    private Command nearStartCommand;
    private Command nearTargetCommand;
    private Command homeCommand;
    private Command searchOfflineCommand;
    /**
     * Selection indices from the filter form. They are handed back to applySelection to restore
     * the last confirmed choice after a cancelled edit or before the form is shown again.
     */
    private String savedProducts;
    /**
     * Product mask that refresh and buildRequest pass to setViaFilter while the products button is
     * enabled.
     */
    private String productCode;
    private String productText;
    /**
     * Filter text captured once in the constructor from the default selection. refresh enables the
     * reset button only while productText differs from it.
     */
    private String previousProductText;
    /**
     * Singleton tracker, started with the same 90000/60000 arguments wherever a type-98 location
     * or GPS_POS text shows up.
     */
    private LocationTracker idleTimer;
    private InputField startStation;
    private InputField targetStation;
    private InputField viaStation;
    private DateTimePanel dateField;
    private ExpandableItem optionsPanel;
    private SelectableTextRow headerButton;

    public ConnectionRequestScreen() {
        this.startSearchCommand = new Command(LocalizedTexts.translate("SE_TITLE"), Command.TYPE, 4);
        this.backCommand = new Command(LocalizedTexts.translate("CMD_CR_BACKCON"), Command.TYPE, 5);
        this.updateCommand = new Command(LocalizedTexts.translate("CMD_CR_UPDATE"), Command.TYPE, 6);
        this.productsCommand = new Command(LocalizedTexts.translate("CR_PROD"), Command.TYPE, 8);
        this.resetProductsCommand = new Command(LocalizedTexts.translate("AN_AB_RESET_PRODUCTS"), Command.TYPE, 9);
        this.addViaCommand = new Command(LocalizedTexts.translate("VIA_ADD"), Command.TYPE, 10);
        this.deleteViaCommand = new Command(LocalizedTexts.translate("VIA_DELETE"), Command.TYPE, 11);
        this.nearStartCommand = new Command(LocalizedTexts.translate("NEAR_START"), Command.TYPE, 12);
        this.nearTargetCommand = new Command(LocalizedTexts.translate("NEAR_TARGET"), Command.TYPE, 13);
        this.homeCommand = new Command(LocalizedTexts.translate("REQ_HOME"), Command.TYPE, 3);
        this.searchOfflineCommand = new Command(LocalizedTexts.translate("CR_SEARCH_OFFLINE"), Command.TYPE, 3);
        this.savedProducts = "";
        this.productCode = "";
        this.productText = "";
        this.previousProductText = "";
        this.dateTime = new CalendarDate();
        // Registers itself as the app-wide request screen, which returnCommand later shows.
        Talnolor.requestScreen = this;
        this.addCommand(this.okCommand);
        this.addCommand(this.returnCommand);
        this.addCommand(this.quitCommand);
        // The home command is left out only when GIS_AVAIL is present and exactly "0"; a missing
        // key counts as available.
        if (!Talnolor.config.containsKey("GIS_AVAIL") || !((String)Talnolor.config.get("GIS_AVAIL")).equals("0")) {
            this.addCommand(this.homeCommand);
        }
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        this.idleTimer = LocationTracker.getInstance();
        // Default product filter: the selection is cleared and the VERB_DEF default applied if
        // configured. previousProductText takes this default text, so the reset button starts out
        // disabled.
        ConnectionRequestScreen.productSelection = new ProductFilterForm(this, 1, false);
        ConnectionRequestScreen.productSelection.applySelection("");
        if (Talnolor.config.containsKey("VERB_DEF")) {
            ConnectionRequestScreen.productSelection.restoreSelection(0, (String)Talnolor.config.get("VERB_DEF"));
        }
        this.savedProducts = ConnectionRequestScreen.productSelection.getSelectionIndices();
        this.productText = ConnectionRequestScreen.productSelection.toString();
        this.previousProductText = this.productText;
        this.productCode = ConnectionRequestScreen.productSelection.getProductMask();
        final KeyValueStore recordCache = KeyValueStore.getInstance("ConnectionRequest");
        this.startStation = new InputField(LocalizedTexts.translate("CR_START"), "abItem", "", 3, 0, this);
        this.startStation.setDefaultLabel("3");
        this.startStation.setGroup("TA_DEP");
        // With GIS_AVAIL "0", start and target get filter ids {1}, the same filter the via field
        // always has.
        if (Talnolor.config.containsKey("GIS_AVAIL") && ((String)Talnolor.config.get("GIS_AVAIL")).equals("0")) {
            this.startStation.setFilterIds(new int[] { 1 });
        }
        this.targetStation = new InputField(LocalizedTexts.translate("CR_ZIEL"), "anItem", "", 3, 0, this);
        this.targetStation.setDefaultLabel("4");
        this.targetStation.setGroup("TA_ARR");
        if (Talnolor.config.containsKey("GIS_AVAIL") && ((String)Talnolor.config.get("GIS_AVAIL")).equals("0")) {
            this.targetStation.setFilterIds(new int[] { 1 });
        }
        this.viaStation = new InputField(LocalizedTexts.translate("CR_VIA"), "viaItem", "", 3, 0, this);
        this.viaStation.setDefaultLabel("8");
        this.viaStation.setFilterIds(new int[] { 1 });
        // A stored start is restored only when StationStore still resolves it. A restored station
        // of type 98 also starts the tracker.
        final String string = recordCache.getString("beginn");
        if (string != null && StationStore.findStation(string) != null) {
            if (StationStore.findStation(string).getType() == 98) {
                this.idleTimer.start(90000L, 60000L);
            }
            this.startStation.setTag(StationStore.findStation(string));
        }
        final String string2 = recordCache.getString("ende");
        if (string2 != null && StationStore.findStation(string2) != null) {
            if (StationStore.findStation(string2).getType() == 98) {
                this.idleTimer.start(90000L, 60000L);
            }
            this.targetStation.setTag(StationStore.findStation(string2));
        }
        // The tag is read back as a String and looked up again. When it no longer resolves, the
        // stored key is removed and the field text cleared, so the stale entry is not offered next
        // time.
        if (this.startStation.getTag() != null && StationStore.findStation((String)this.startStation.getTag()) == null) {
            recordCache.remove("beginn");
            this.startStation.setText("");
        }
        if (this.targetStation.getTag() != null && StationStore.findStation((String)this.targetStation.getTag()) == null) {
            recordCache.remove("ende");
            this.targetStation.setText("");
        }
        // The longest of the three labels pads every hint, so the start, target and via rows line
        // up. The date hint uses one trailing space instead of two.
        final String longestString = TextCodec.longestString(new String[] { LocalizedTexts.translate("CR_START"), LocalizedTexts.translate("CR_ZIEL"), LocalizedTexts.translate("CR_VIA") });
        this.startStation.setHints(new String[] { "BL" + longestString + "  ", "  " });
        this.targetStation.setHints(new String[] { "BL" + longestString + "  ", "  " });
        this.viaStation.setHints(new String[] { "BL" + longestString + "  ", "  " });
        final Vector vector = new Vector();
        vector.addElement(this.startStation);
        vector.addElement(this.targetStation);
        final String string3 = recordCache.getString("time");
        // The value is the millis string written by saveState or setTime. A malformed stored value
        // makes Long.parseLong throw NumberFormatException.
        if (string3 != null) {
            final long long1 = Long.parseLong(string3);
            this.dateTime = new CalendarDate();
            this.dateTime.setMillis(long1);
        }
        (this.dateField = new DateTimePanel(LocalizedTexts.translate("CAL_TIMEDATE"), "inputDate", "", true, "", "", this)).setTag((Object)this.dateTime);
        this.dateField.setHints(new String[] { "BL" + longestString + " ", "  " });
        this.dateField.setGroup("TA_DATE_TIME");
        vector.addElement(this.dateField);
        this.arrivalDepartureToggle.setGroup("TA_DATE_TIME_ANAB");
        this.searchButton.setGroup("TA_SHOW");
        vector.addElement(this.searchButton);
        // Non-selectable blank row that separates the search button from the options.
        final SelectableTextRow selectableTextRow = new SelectableTextRow("");
        selectableTextRow.setSelectMode("no select");
        selectableTextRow.setGroup("TA_SEPARATOR");
        vector.addElement(selectableTextRow);
        // Member list for the expandable options panel. The same four items are also added to the
        // main list right after the panel.
        final Vector vector2 = new Vector();
        vector2.addElement(this.viaStation);
        vector2.addElement(this.viaDeleteButton);
        vector2.addElement(this.productsButton);
        vector2.addElement(this.productsResetButton);
        this.productsResetButton.onRowChanged(0);
        vector.addElement(this.optionsPanel = new ExpandableItem(false, vector2));
        vector.addElement(this.viaStation);
        vector.addElement(this.viaDeleteButton);
        this.productsButton.setHint(this.productText);
        vector.addElement(this.productsButton);
        vector.addElement(this.productsResetButton);
        this.favoritesButton.setGroup("TA_BUTTON_TYPE2");
        this.favoritesButton.onSpacingChanged(1);
        vector.addElement(this.favoritesButton);
        this.localButton.setGroup("TA_BUTTON_TYPE2");
        this.localButton.onSpacingChanged(1);
        vector.addElement(this.localButton);
        this.arrivalDepartureButton.setGroup("TA_BUTTON_TYPE2");
        this.arrivalDepartureButton.onSpacingChanged(1);
        vector.addElement(this.arrivalDepartureButton);
        this.newsButton.setGroup("TA_BUTTON_TYPE2");
        this.newsButton.onSpacingChanged(1);
        vector.addElement(this.newsButton);
        // Vector.copyInto throws ArrayStoreException for an element that is not assignable to
        // SelectableTextRow, so every item added above must be one.
        final SelectableTextRow[] tabs = new SelectableTextRow[vector.size()];
        vector.copyInto(tabs);
        this.setTabs(tabs);
        // Focus starts on the start field.
        this.selectItem(this.startStation);
        this.searchButton.setGroup("TA_SHOW");
        this.headerButton = new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("CR_TITEL"));
        this.setSingleItem(this.headerButton);
    }

    @Override
    public void saveState() {
        // Start and target are written only when they resolve in StationStore; otherwise the
        // previously stored key stays. The time is always written, as millis from the date field's
        // tag.
        final KeyValueStore instance = KeyValueStore.getInstance("ConnectionRequest");
        if (StationStore.findStation((String)this.startStation.getTag()) != null) {
            instance.putString("beginn", (String)this.startStation.getTag());
        }
        if (StationStore.findStation((String)this.targetStation.getTag()) != null) {
            instance.putString("ende", (String)this.targetStation.getTag());
        }
        instance.putString("time", String.valueOf(((CalendarDate)this.dateField.getTag()).getMillis()));
        super.saveState();
    }

    /**
     * Recomputes the screen state from the current tags. It updates the options buttons, decides
     * between INCOMPLETE, READY and INVALID by building a trial JourneyRequest, adds or removes
     * the offline and update commands to match, recolors the arrival/departure labels and redraws.
     */
    public void refresh() {
        // Side rows are cleared first, so the offline card icon comes back only if the state is
        // READY again.
        this.searchButton.setSideRows(null, null, false, this);
        // The via delete, products reset and products grouping are updated only while the options
        // panel is expanded.
        if (this.optionsPanel.isExpanded()) {
            // Delete is enabled when the via field has text or a tag other than "", and disabled
            // when the tag is "" and the text is empty.
            if ((this.viaStation.getText() != null && this.viaStation.getText().length() > 0) || !"".equals(this.viaStation.getTag())) {
                this.viaDeleteButton.setEnabled(true);
            }
            else if ("".equals(this.viaStation.getTag()) && (this.viaStation.getText() == null || this.viaStation.getText().length() == 0)) {
                this.viaDeleteButton.setEnabled(false);
            }
            this.productsResetButton.setEnabled(!this.previousProductText.equals(this.productText));
            // When the reset button is hidden, the products button becomes the last member of the
            // expandable group.
            this.productsButton.setGroup((!this.productsResetButton.isEnabled()) ? "TA_EXPANDABLE_LAST" : "TA_EXPANDABLE_MEMBER");
            this.onPrepare();
            this.searchButton.setGroup("TA_SHOW");
        }
        this.productsButton.setHint(this.productText);
        // INCOMPLETE when either start or target tag is null or empty; neither command survives
        // then.
        if (this.targetStation.getTag() == null || ((String)this.targetStation.getTag()).length() == 0 || this.startStation.getTag() == null || ((String)this.startStation.getTag()).length() == 0) {
            this.state = ConnectionRequestScreen.STATE_INCOMPLETE;
            this.removeCommand(this.searchOfflineCommand);
            this.removeCommand(this.updateCommand);
        }
        else {
            LocationItem locationItem = null;
            // The via counts only when its field is enabled and its tag is non-empty. Here it is
            // built straight from the tag text, while buildRequest first looks it up in
            // StationStore.
            if (this.viaStation.isEnabled() && this.viaStation.getTag() != null && ((String)this.viaStation.getTag()).length() != 0) {
                locationItem = new LocationItem((String)this.viaStation.getTag());
            }
            final LocationItem from = StationStore.findStation((String)this.startStation.getTag());
            final LocationItem to = StationStore.findStation((String)this.targetStation.getTag());
            final JourneyRequest connectionRequest = new JourneyRequest(from, to, (CalendarDate)this.dateField.getTag());
            connectionRequest.setViaStation(locationItem);
            // Filter order: the chosen productCode while the products button is enabled, otherwise
            // the VERB_DEF default if configured, otherwise none. buildRequest uses the same
            // order.
            if (this.productsButton.isEnabled()) {
                connectionRequest.setViaFilter(this.productCode);
            }
            else if (Talnolor.config.containsKey("VERB_DEF")) {
                connectionRequest.setViaFilter((String)Talnolor.config.get("VERB_DEF"));
            }
            // READY needs both start and target to resolve to stations and then either
            // RelationListScreen.isValid or TalnolorKernelManager.matchesStations to accept the
            // request. Any other case falls to STATE_INVALID, which drops the offline and update
            // commands.
            if (from != null && to != null && (from == null || to == null || TimetableStore.isValid(connectionRequest, null) || TalnolorKernelManager.matchesStations(connectionRequest))) {
                this.state = ConnectionRequestScreen.STATE_READY;
                // READY attaches a card icon beside the search button that triggers
                // searchOfflineCommand. The menu entry for it is added only when
                // SettingsMenu.isRealtimeAlways is set.
                final SelectableTextRow selectableTextRow = new SelectableTextRow("");
                selectableTextRow.addIcon(new MenuIcon("buttons", "CARD"));
                selectableTextRow.setGroup("TA_SHOW_RIGHT");
                this.searchButton.setSideRows(new SelectableTextRow[] { selectableTextRow }, new Command[] { this.searchOfflineCommand }, false, this);
                this.searchButton.setGroup("TA_SHOW_LEFT");
                if (SettingsMenu.isRealtimeAlways()) {
                    this.addCommand(this.searchOfflineCommand);
                }
                // The update command is offered only while the kernel manager reports the
                // connection as not ready.
                if (TalnolorKernelManager.isConnectionReady(connectionRequest)) {
                    this.removeCommand(this.updateCommand);
                }
                else {
                    this.addCommand(this.updateCommand);
                }
            }
            else {
                this.state = ConnectionRequestScreen.STATE_INVALID;
                this.searchButton.setGroup("TA_SHOW");
                this.removeCommand(this.searchOfflineCommand);
                this.removeCommand(this.updateCommand);
            }
        }
        if (this.dateField.isDeparture()) {
            this.arrivalDepartureToggle.setLabelColors(this.activeColors);
            this.arrivalDepartureToggle.onLabelColorsChanged(this.activeColors);
        }
        else {
            this.arrivalDepartureToggle.setLabelColors(this.inactiveColors);
            this.arrivalDepartureToggle.onLabelColorsChanged(this.inactiveColors);
        }
        // Redraws once, after every state, command and color change above.
        this.invalidateView();
    }

    @Override
    public void onCommand(final Command command, final Screen screen) {
        final SelectableTextRow selectedItem = this.getSelectedItem();
        if (command == this.returnCommand) {
            // Shows whichever screen is registered as Talnolor.requestScreen, which each
            // constructor sets to its own instance.
            super.getDispatcher().showScreenFor(this.getTalnolor().requestScreen, this);
        }
        else if (command == this.quitCommand) {
            // The dialog is created with id 2, and a yes answer reaches onChanged, which exits the
            // process.
            Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("ASK_QUIT"), 2, LocalizedTexts.translate("CMD_YES"), LocalizedTexts.translate("CMD_NO")));
        }
        else if (command == this.timeCommand || command == this.refreshCommand || (command == this.okCommand && selectedItem == this.optionsPanel)) {
            // The time command resets the date to now, unless the date field itself is selected.
            if (command == this.timeCommand && selectedItem != this.dateField) {
                this.dateField.setTag((Object)new CalendarDate());
            }
            this.refresh();
        }
        else if (command == this.startSearchCommand) {
            // Start search: the finder kind 3 later reports back to onItemSelected as n == 3. The
            // query is prefilled with the field text only when that text equals the tag, and is
            // empty otherwise.
            if (selectedItem == this.startStation || selectedItem == this.searchButton) {
                final LocationFinderView finderView = new LocationFinderView(LocalizedTexts.translate("SL_CHOOSE_STARTSTATION"), this, this, 3, StationStore.findStation((String)this.startStation.getTag()));
                final String text = this.startStation.getText().equals((String)this.startStation.getTag()) ? this.startStation.getText() : "";
                Talnolor.showScreen(new LocationSearchScreen(LocalizedTexts.translate("SE_TITLE_S"), text, finderView, 1, this));
            }
            else if (selectedItem == this.targetStation) {
                // Target search uses kind 4 and prefills the query with the target tag.
                final LocationFinderView finderView = new LocationFinderView(LocalizedTexts.translate("SL_CHOOSE_TARGSTATION"), this, this, 4, StationStore.findStation((String)this.targetStation.getTag()));
                Talnolor.showScreen(new LocationSearchScreen(LocalizedTexts.translate("SE_TITLE_T"), (String)this.targetStation.getTag(), finderView, 1, this));
            }
        }
        else if (command == this.backCommand || (command == this.okCommand && selectedItem == this.backConButton)) {
            // swap start and target
            final String s = (String)this.startStation.getTag();
            if (StationStore.findStation((String)this.targetStation.getTag()) != null) {
                this.startStation.setTag(StationStore.findStation((String)this.targetStation.getTag()));
            }
            else if (((String)this.targetStation.getTag()).equals("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>")) {
                final LocationItem tag = new LocationItem();
                tag.setType(98);
                this.startStation.setTag(tag);
            }
            else {
                this.startStation.resetHint();
                this.startStation.setText((String)this.targetStation.getTag());
            }
            if (StationStore.findStation(s) != null) {
                this.targetStation.setTag(StationStore.findStation(s));
            }
            else if (s.equals("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>")) {
                final LocationItem tag2 = new LocationItem();
                tag2.setType(98);
                this.targetStation.setTag(tag2);
            }
            else {
                this.targetStation.resetHint();
                this.targetStation.setText(s);
            }
            this.refresh();
        }
        else if (command == this.okCommand && selectedItem == this.searchButton) {
            // An incomplete form shows an alert that stays until dismissed (timeout -1) instead of
            // searching.
            if (this.state == ConnectionRequestScreen.STATE_INCOMPLETE) {
                final ScreenContainer alert = new ScreenContainer(LocalizedTexts.translate("CR_TITEL"), LocalizedTexts.translate("CR_UNVOLLST"), null, null);
                alert.setTimeout(-1L);
                Talnolor.showScreenFor(alert, this);
            }
            else {
                // A web bug is sent before each online search, and before the update search too,
                // but not before the offline one.
                WebBugSender.sendWebBug(1);
                Talnolor.startRequest(this.buildRequest(), this);
            }
        }
        else if (command == this.searchOfflineCommand) {
            final JourneyRequest request = this.buildRequest();
            // Same request as the normal search, with alternatives allowed.
            request.setAllowAlternatives(true);
            Talnolor.startRequest(request, this);
        }
        else if (command == this.homeCommand || (command == this.okCommand && selectedItem == this.homeButton)) {
            this.useCurrentLocation();
        }
        else if (command == this.okCommand && selectedItem == this.newsButton) {
            Talnolor.showScreen((Screen)new RssChannelListScreen(this));
        }
        else if (command == this.okCommand && selectedItem == this.timeNowButton) {
            this.setTime(new CalendarDate());
        }
        else if (command == this.okCommand && selectedItem == this.titleButton) {
            Talnolor.showScreen(Talnolor.createRequestScreen());
        }
        else if (command == this.okCommand && selectedItem == this.favoritesButton) {
            Talnolor.showScreen((Screen)new FavoritesScreen(0, 2, this));
        }
        else if (command == this.okCommand && selectedItem == this.localButton) {
            final LocationItem tag3 = new LocationItem();
            tag3.setType(98);
            Talnolor.showScreen(new LocationMenu(tag3, this));
        }
        else if (command == this.updateCommand) {
            // TimetableStore entries matching start, target and the current time are removed
            // before the request is sent again.
            TimetableStore.removeMatching(StationStore.findStation((String)this.startStation.getTag()), StationStore.findStation((String)this.targetStation.getTag()), new CalendarDate());
            WebBugSender.sendWebBug(1);
            Talnolor.startRequest(this.buildRequest(), this);
        }
        else if ((command == this.okCommand && selectedItem == this.productsButton) || command == this.productsCommand) {
            // The shared form is reset to the last confirmed selection before it is shown. It was
            // created with id 1, so its answer comes back to onChanged case 1.
            ConnectionRequestScreen.productSelection.applySelection(this.savedProducts);
            Talnolor.showScreen(ConnectionRequestScreen.productSelection);
        }
        else if (command == this.nearStartCommand) {
            final LocationItem station = StationStore.findStation((String)this.startStation.getTag());
            if (station != null) {
                // Picking a point of interest near the start reuses finder kind 3, so the result
                // replaces the start as a normal start search would.
                Talnolor.showScreen(new PoiSelectionForm(this, new LocationFinderView(this, this, 3, station), 1, station));
            }
            else {
                final ScreenContainer alert = new ScreenContainer(LocalizedTexts.translate("CR_TITEL"), LocalizedTexts.translate("CR_UNVOLLST"), null, null);
                alert.setTimeout(-1L);
                Talnolor.showScreenFor(alert, this);
            }
        }
        else if (command == this.nearTargetCommand) {
            final LocationItem station2 = StationStore.findStation((String)this.targetStation.getTag());
            if (station2 != null) {
                // Same as near start, but kind 4 replaces the target.
                Talnolor.showScreen(new PoiSelectionForm(this, new LocationFinderView(this, this, 4, station2), 1, station2));
            }
            else {
                final ScreenContainer alert = new ScreenContainer(LocalizedTexts.translate("CR_TITEL"), LocalizedTexts.translate("CR_UNVOLLST"), null, null);
                alert.setTimeout(-1L);
                Talnolor.showScreenFor(alert, this);
            }
        }
        else if (command.equals(this.addViaCommand)) {
            // The via field is enabled before picking. Kind 8 makes onItemSelected set the via tag
            // and enable the options panel.
            this.viaStation.setEnabled(true);
            Talnolor.showScreen((Screen)new LocationFinderView(this, this, 8, StationStore.findStation((String)this.startStation.getTag()), new int[] { 1 }));
        }
        else if (command.equals(this.deleteViaCommand) || (command == this.okCommand && selectedItem == this.viaDeleteButton)) {
            // A null tag is skipped by buildRequest and refresh, so the request then has no via.
            this.viaStation.setTag((Object)null);
            this.refresh();
        }
        else if (command.equals(this.resetProductsCommand) || (command == this.okCommand && selectedItem == this.productsResetButton)) {
            // Restores the same default as the constructor. previousProductText is not changed, so
            // refresh disables the reset button again.
            ConnectionRequestScreen.productSelection.applySelection("");
            if (Talnolor.config.containsKey("VERB_DEF")) {
                ConnectionRequestScreen.productSelection.restoreSelection(0, (String)Talnolor.config.get("VERB_DEF"));
            }
            this.savedProducts = ConnectionRequestScreen.productSelection.getSelectionIndices();
            this.productCode = ConnectionRequestScreen.productSelection.getProductMask();
            this.productText = ConnectionRequestScreen.productSelection.toString();
            this.refresh();
        }
        else if (command == this.okCommand && selectedItem == this.arrivalDepartureToggle) {
            // Flips departure and arrival; refresh then recolors the toggle labels.
            this.dateField.setDeparture(!this.dateField.isDeparture());
            this.refresh();
        }
        else if (command == this.okCommand && selectedItem == this.arrivalDepartureButton) {
            Talnolor.showScreen(new DepartureInputScreen(this));
        }
    }

    /**
     * Unlike refresh, unresolved text is not rejected. The current-location marker becomes a
     * type-98 item, other text becomes a new LocationItem marked selected, and an unresolved via
     * becomes such an item of type 1. Start and target tags must be non-null here, since
     * unresolved ones are compared with equals.
     */
    private JourneyRequest buildRequest() {
        LocationItem station = StationStore.findStation((String)this.startStation.getTag());
        LocationItem station2 = StationStore.findStation((String)this.targetStation.getTag());
        if (station == null) {
            if (((String)this.startStation.getTag()).equals("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>")) {
                station = new LocationItem();
                station.setType(98);
            }
            else {
                (station = new LocationItem((String)this.startStation.getTag())).setSelected(true);
            }
        }
        if (station2 == null) {
            if (((String)this.targetStation.getTag()).equals("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>")) {
                station2 = new LocationItem();
                station2.setType(98);
            }
            else {
                (station2 = new LocationItem((String)this.targetStation.getTag())).setSelected(true);
            }
        }
        final JourneyRequest connectionRequest = new JourneyRequest(station, station2, (CalendarDate)this.dateField.getTag());
        if (this.viaStation.isEnabled() && (String)this.viaStation.getTag() != null && ((String)this.viaStation.getTag()).length() != 0) {
            LocationItem station3 = StationStore.findStation((String)this.viaStation.getTag());
            if (station3 == null) {
                (station3 = new LocationItem((String)this.viaStation.getTag())).setSelected(true);
                station3.setType(1);
            }
            connectionRequest.setViaStation(station3);
        }
        // The departure flag mirrors the departure toggle. applyRequest maps it back with
        // setDeparture(isDeparture()), so a request round-trips through this screen with the
        // same toggle state.
        connectionRequest.setDeparture(this.dateField.isDeparture());
        if (this.productsButton.isEnabled()) {
            connectionRequest.setViaFilter(this.productCode);
        }
        else if (Talnolor.config.containsKey("VERB_DEF")) {
            connectionRequest.setViaFilter((String)Talnolor.config.get("VERB_DEF"));
        }
        return connectionRequest;
    }

    @Override
    public void onItemSelected(final LocationItem locationItem, final int n) {
        if (locationItem != null && locationItem.getType() == 98) {
            this.idleTimer.start(90000L, 60000L);
        }
        // Start picked: focus moves on to the target so it can be entered next.
        if (n == 3) {
            this.dateField.setTag((Object)new CalendarDate());
            this.startStation.setTag(locationItem);
            this.selectItem(this.targetStation);
            Talnolor.showScreen(this);
        }
        else if (n == 1) {
            this.startStation.setTag(locationItem);
            this.selectItem(this.searchButton);
        }
        else if (n == 4) {
            this.dateField.setTag((Object)new CalendarDate());
            this.selectItem(this.searchButton);
            this.targetStation.setTag(locationItem);
            Talnolor.showScreen(this);
        }
        else if (n == 2) {
            this.targetStation.setTag(locationItem);
            this.selectItem(this.searchButton);
        }
        else if (n == 6) {
            this.dateField.setTag((Object)new CalendarDate());
            this.targetStation.setTag(locationItem);
            // The chosen home location is handed to SettingsMenu before useCurrentLocation, which
            // reads its location from SettingsMenu.getHomeLocation().
            new SettingsMenu(null).onItemSelected(locationItem, 1);
            this.useCurrentLocation();
        }
        else if (n == 8) {
            this.dateField.setTag((Object)new CalendarDate());
            this.viaStation.setTag(locationItem);
            // The options panel is enabled so the new via stays part of the form.
            this.optionsPanel.onEnabledChanged(true);
            this.selectItem(this.searchButton);
            Talnolor.showScreen(this);
        }
        else if (n == 7) {
            this.viaStation.setTag(locationItem);
            this.selectItem(this.searchButton);
        }
        // Like saveState, resolvable start and target are persisted after every pick, but the time
        // is not.
        final KeyValueStore instance = KeyValueStore.getInstance("ConnectionRequest");
        if (StationStore.findStation((String)this.startStation.getTag()) != null) {
            instance.putString("beginn", (String)this.startStation.getTag());
        }
        if (StationStore.findStation((String)this.targetStation.getTag()) != null) {
            instance.putString("ende", (String)this.targetStation.getTag());
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        if (this.targetStation != null && this.targetStation.getText() != null) {
            final String text = this.targetStation.getText();
            if (text != null && text.contains(LocalizedTexts.translate("GPS_POS"))) {
                this.idleTimer.start(90000L, 60000L);
            }
        }
        if (this.startStation != null && this.startStation.getText() != null) {
            final String text2 = this.startStation.getText();
            if (text2 != null && text2.contains(LocalizedTexts.translate("GPS_POS"))) {
                this.idleTimer.start(90000L, 60000L);
            }
        }
        if (Talnolor.useOfflineData()) {
            TalnolorKernelManager.reset();
        }
        this.refresh();
    }

    @Override
    public void onChanged(final boolean b, final int n) {
        // n: 1 = product selection, 2 = quit confirmation
        if (b) {
            // b is the dialog answer. For id 0 a yes runs the same path as the update command.
            switch (n) {
                case 0: {
                    this.onCommand(this.updateCommand, this);
                    break;
                }
                case 1: {
                    // Confirmed product choice: all three snapshots are taken from the form, so
                    // the next refresh uses the new mask and text.
                    this.savedProducts = ConnectionRequestScreen.productSelection.getSelectionIndices();
                    this.productCode = ConnectionRequestScreen.productSelection.getProductMask();
                    this.productText = ConnectionRequestScreen.productSelection.toString();
                    Talnolor.showScreen(this);
                    break;
                }
                case 2: {
                    System.exit(0);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else {
            switch (n) {
                case 0: {
                    Talnolor.showScreen(this);
                    break;
                }
                case 1: {
                    // Cancelled product choice: the shared form goes back to the last confirmed
                    // indices, so it does not keep the unconfirmed edit.
                    ConnectionRequestScreen.productSelection.applySelection(this.savedProducts);
                    Talnolor.showScreen(this);
                    break;
                }
                case 2: {
                    Talnolor.showScreen(this);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * With no home set, a finder of kind 6 lets the user choose one. onItemSelected stores the
     * choice through SettingsMenu and calls this method again, which then takes the else branch.
     */
    public void useCurrentLocation() {
        final LocationItem home = SettingsMenu.getHomeLocation();
        if (home == null) {
            Talnolor.showScreen((Screen)new LocationFinderView(LocalizedTexts.translate("TMH_HOME_SELECT"), this, this, 6, null, null, false));
        }
        else {
            // Home becomes the target and a fresh type-98 item the start, with the date reset to
            // now.
            this.targetStation.setTag(home);
            this.dateField.setTag((Object)new CalendarDate());
            final LocationItem tag = new LocationItem();
            tag.setType(98);
            this.startStation.setTag(tag);
            this.selectItem(this.searchButton);
            Talnolor.showScreen(this);
        }
    }

    /**
     * Unlike the other date changes, this persists the time right away. dateTime must be non-null
     * because getMillis is called on it.
     */
    public void setTime(final CalendarDate dateTime) {
        this.dateTime = dateTime;
        KeyValueStore.getInstance("ConnectionRequest").putString("time", String.valueOf(this.dateTime.getMillis()));
        this.dateField.setTag((Object)this.dateTime);
        this.selectItem(this.searchButton);
        this.refresh();
    }

    /**
     * Loads a request back into the form. b tracks whether the options panel should stay enabled:
     * it becomes true when the request has a via or a product filter that differs from the
     * default.
     */
    public void applyRequest(final JourneyRequest journeyRequest) {
        this.startStation.setTag(journeyRequest.getFrom());
        this.targetStation.setTag(journeyRequest.getTo());
        this.viaStation.setTag(journeyRequest.getViaStation());
        boolean b;
        if (journeyRequest.getViaStation() != null) {
            this.viaStation.setEnabled(true);
            b = true;
        }
        else {
            this.viaStation.setEnabled(false);
            b = false;
        }
        final String viaFilter = journeyRequest.getViaFilter();
        ConnectionRequestScreen.productSelection.applySelection("");
        // Three cases. With VERB_DEF configured and a filter that differs from it, that filter is
        // restored. Without VERB_DEF, a filter containing the character '0' (code 48) is restored;
        // for example "1111" has none, so the selection stays cleared. Otherwise the VERB_DEF
        // default is applied.
        if (viaFilter != null && Talnolor.config.containsKey("VERB_DEF") && !viaFilter.equals((String)Talnolor.config.get("VERB_DEF"))) {
            ConnectionRequestScreen.productSelection.restoreSelection(0, viaFilter);
            b = true;
        }
        else if (!Talnolor.config.containsKey("VERB_DEF") && viaFilter != null && viaFilter.indexOf(48) != -1) {
            ConnectionRequestScreen.productSelection.restoreSelection(0, viaFilter);
            b = true;
        }
        else if (Talnolor.config.containsKey("VERB_DEF")) {
            ConnectionRequestScreen.productSelection.restoreSelection(0, (String)Talnolor.config.get("VERB_DEF"));
        }
        this.savedProducts = ConnectionRequestScreen.productSelection.getSelectionIndices();
        this.productCode = ConnectionRequestScreen.productSelection.getProductMask();
        this.productText = ConnectionRequestScreen.productSelection.toString();
        // The panel is enabled first and disabled again when b is false, so it ends up enabled
        // exactly when b is true.
        this.optionsPanel.onEnabledChanged(true);
        if (!b) {
            this.optionsPanel.onEnabledChanged(false);
        }
        this.dateField.setDeparture(journeyRequest.isDeparture());
        final CalendarDate time = journeyRequest.getTime();
        // A request without a time keeps the current date tag.
        if (time != null) {
            this.dateField.setTag((Object)time);
        }
        this.selectItem(this.searchButton);
    }

    @Override
    public void setConfiguration(final Configuration configuration) {
        // Compared with config before super.setConfiguration runs, so the three fields are updated
        // only when orientation or keyboard visibility actually changed, or on the first call.
        if (config == null || config.orientation != configuration.orientation || config.hardKeyboardHidden != configuration.hardKeyboardHidden) {
            this.targetStation.setSelection(configuration.orientation, configuration.hardKeyboardHidden);
            this.startStation.setSelection(configuration.orientation, configuration.hardKeyboardHidden);
            this.viaStation.setSelection(configuration.orientation, configuration.hardKeyboardHidden);
        }
        super.setConfiguration(configuration);
    }
}
