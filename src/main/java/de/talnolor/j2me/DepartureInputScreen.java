/*
 * Builds the form for a departure or arrival board query: a station field, a date and time panel,
 * a search row, a favorites row, and a collapsible block holding product filter, free-text and
 * direction fields. The constructor lays out the rows, restores the last station saved in the
 * "AbfahrtRequest" store, and loads product filters from the optional "ANAB_DEF" config default.
 * onShow calls refresh, which sets the mode, enables the matching commands and reset rows, and
 * saves the station again. onCommand acts on the selected row, and buildRequest turns the fields
 * into a JourneyRequest for Talnolor.startRequest. Pickers report back through onChanged and
 * onItemSelected, and applyRequest fills the form from an earlier request.
 */
package de.talnolor.j2me;

import de.talnolor.android.TalnolorKernelManager;
import de.talnolor.android.WebBugSender;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;
import java.util.Vector;

public final class DepartureInputScreen extends BaseForm implements CommandListener, ItemListener, ChangeListener, RequestScreen {
    /**
     * Values for mode, set by refresh; onCommand checks only MODE_NO_STATION, to show an
     * incomplete-input message instead of searching.
     */
    private static int MODE_SEARCH_READY = 1;
    private static int MODE_SEARCH_INVALID = 2;
    private static int MODE_NO_STATION = 3;
    /**
     * Stays 0 until the first refresh, which onShow runs each time the screen appears.
     */
    private int mode;
    private Command offlineCommand;
    private Command crUpdateCommand = new Command(LocalizedTexts.translate("CMD_CR_UPDATE"), Command.TYPE_ACTION, 5);
    private SelectableTextRow searchItem = new SelectableTextRow(LocalizedTexts.translate("CR_SEARCH"));
    private SelectableTextRow productItem = new SelectableTextRow(new MenuIcon("buttons", "LISTE"), LocalizedTexts.translate("CR_PROD"));
    private InputField directionField = new InputField(LocalizedTexts.translate("AN_AB_DIRECTION"), "dirItem", "", 3, 0, this);
    private InputField textField = new InputField(LocalizedTexts.translate("AN_AB_TEXT"), "texItem", "", 0, 100, this);
    private SelectableTextRow resetDirectionItem = new SelectableTextRow(new MenuIcon("buttons", "DELETE"), LocalizedTexts.translate("AN_AB_RESET_DIRECTION"));
    private SelectableTextRow resetProductsItem = new SelectableTextRow(new MenuIcon("buttons", "DELETE"), LocalizedTexts.translate("AN_AB_RESET_PRODUCTS"));
    private SelectableTextRow nowItem = new SelectableTextRow(new MenuIcon("buttons", "JETZT"), LocalizedTexts.translate("TIM_NOW"));
    private SelectableTextRow requestItem = new SelectableTextRow(new MenuIcon("buttons", "OTHERS"), LocalizedTexts.translate("REQ_TITLE"));
    private SelectableTextRow favoritesItem = new SelectableTextRow(new MenuIcon("menu", "FAV"), LocalizedTexts.translate("FAVORITEN"));
    /**
     * Three label parts (departure, a separator, arrival), each paired by position with an entry
     * of the last array.
     */
    private SelectableTextRow timeTypeItem = new SelectableTextRow(new MenuIcon[]{new MenuIcon("buttons", "UNKNOWN")}, new String[]{LocalizedTexts.translate("DEPARTURE"), " | ", LocalizedTexts.translate("ARRIVAL")}, new String[]{"BR", "  ", "BL"});
    /**
     * refresh applies this set while the date panel is in departure mode and inactiveColors
     * otherwise; the two arrays hold the same values in reverse order.
     */
    private int[] activeColors = {0, 0, 12632256};
    private int[] inactiveColors = {12632256, 0, 0};
    private CalendarDate selectedTime = null;
    /**
     * Indices from productForm; onCommand applies them again before opening the form, so any
     * unconfirmed choices left in it are dropped.
     */
    private String productSelection = "";
    /**
     * Product mask from productForm, sent with the request only while the block is expanded.
     */
    private String viaFilter = "";
    /**
     * Display text of the current product choice, shown as the product row's hint.
     */
    private String productText = "";
    /**
     * Text of the default choice, taken once in the constructor; the reset-products row is enabled
     * only while productText differs from it.
     */
    private String savedProductText = "";
    private int pendingState = 0;
    private final int fixedIndex = 0;
    private Screen parent;
    private ProductFilterForm productForm;
    private InputField locationField;
    private DateTimePanel dateTimeField;
    private ExpandableItem expandable;

    public DepartureInputScreen(Screen parent) {
        this.offlineCommand = new Command(LocalizedTexts.translate("CR_SEARCH_OFFLINE"), Command.TYPE_ACTION, 3);
        this.selectedTime = new CalendarDate();
        Talnolor.departureInputScreen = this;
        this.parent = parent;
        addCommand(this.okCommand);
        addCommand(this.backCommand);
        setCommandListener(this);
        // The form starts from an empty selection and then takes the config default, the same
        // steps resetDefaults repeats later.
        this.productForm = new ProductFilterForm(this, 0, false);
        this.productForm.applySelection("");
        if (Talnolor.config.containsKey("ANAB_DEF")) {
            this.productForm.restoreSelection(0, (String) Talnolor.config.get("ANAB_DEF"));
        }
        this.productSelection = this.productForm.getSelectionIndices();
        // Both fields get the default text; resetDefaults changes productText but never
        // savedProductText.
        this.productText = this.savedProductText = this.productForm.toString();
        this.viaFilter = this.productForm.getProductMask();
        setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("ANAB_TITLE")));
        Vector tabs = new Vector();
        this.locationField = new InputField(LocalizedTexts.translate("LOC_STATION") + "  ", "locItem", "", 3, 0, this);
        this.locationField.setDefaultLabel("1");
        this.locationField.setGroup("TA_ANAB_DEP");
        this.locationField.setFilterIds(new int[]{1});
        // Same store key that refresh writes, so the last known station comes back; a name
        // StationStore no longer finds is ignored.
        String origLastName = KeyValueStore.getInstance("AbfahrtRequest").getString("station");
        if (origLastName != null && StationStore.findStation(origLastName) != null) {
            this.locationField.setTag(StationStore.findStation(origLastName));
        }
        this.directionField.setDefaultLabel("3");
        this.directionField.setFilterIds(new int[]{1});
        // The longer of the two labels is put at the front of every field's hints, so all fields
        // get the same hint text.
        String dummyText = TextCodec.longestString(new String[]{LocalizedTexts.translate("LOC_STATION"), LocalizedTexts.translate("AN_AB_DIRECTION")});
        this.locationField.setHints(new String[]{"BL" + dummyText + " ", "  "});
        this.textField.setHints(new String[]{"BL" + dummyText + " ", "  "});
        this.directionField.setHints(new String[]{"BL" + dummyText + " ", "  "});
        tabs.addElement(this.locationField);
        this.dateTimeField = new DateTimePanel(LocalizedTexts.translate("CAL_TIMEDATE"), "inputDate", "", true, "", "", this);
        this.dateTimeField.setTag(LocalizedTexts.formatDate(this.selectedTime));
        this.dateTimeField.setHints(new String[]{"BL" + dummyText + " ", "  "});
        this.dateTimeField.setGroup("TA_DATE_TIME");
        tabs.addElement(this.dateTimeField);
        this.timeTypeItem.setGroup("TA_DATE_TIME_ANAB");
        this.searchItem.setGroup("TA_SHOW");
        tabs.addElement(this.searchItem);
        SelectableTextRow sep = new SelectableTextRow("");
        sep.setSelectMode("no select");
        sep.setGroup("TA_SEPARATOR");
        tabs.addElement(sep);
        Vector expandableItems = new Vector();
        expandableItems.addElement(this.productItem);
        expandableItems.addElement(this.resetProductsItem);
        expandableItems.addElement(this.textField);
        expandableItems.addElement(this.directionField);
        expandableItems.addElement(this.resetDirectionItem);
        // The five optional rows go into the collapsible item and are also added one by one to the
        // tab list after it.
        this.expandable = new ExpandableItem(false, expandableItems);
        tabs.addElement(this.expandable);
        tabs.addElement(this.productItem);
        tabs.addElement(this.resetProductsItem);
        tabs.addElement(this.textField);
        tabs.addElement(this.directionField);
        tabs.addElement(this.resetDirectionItem);
        this.favoritesItem.setGroup("TA_BUTTON_TYPE2");
        this.favoritesItem.onSpacingChanged(1);
        tabs.addElement(this.favoritesItem);
        SelectableTextRow[] tabsArray = new SelectableTextRow[tabs.size()];
        tabs.copyInto(tabsArray);
        setTabs(tabsArray);
        selectItem(this.locationField);
        this.searchItem.setGroup("TA_SHOW");
        // Clears direction and free text and applies the product defaults; none of this calls
        // refresh, which waits for onShow.
        resetForm();
    }

    public void refresh() {
        // Side rows are cleared first and added back only when the mode turns out ready.
        this.searchItem.setSideRows(null, null, false, this);
        // Reset-row states and the direction group are updated only while the optional block is
        // expanded.
        if (this.expandable.isExpanded()) {
            // The direction reset is enabled when direction text is typed or the direction tag is
            // anything but the empty string.
            if ((this.directionField.getText() != null && this.directionField.getText().length() > 0) || !"".equals(this.directionField.getTag())) {
                this.resetDirectionItem.setEnabled(true);
            } else if ("".equals(this.directionField.getTag()) && (this.directionField.getText() == null || this.directionField.getText().length() == 0)) {
                this.resetDirectionItem.setEnabled(false);
            }
            this.resetProductsItem.setEnabled(!this.savedProductText.equals(this.productText));
            // The direction field takes the last-row group when no enabled reset row follows it.
            this.directionField.setGroup(!this.resetDirectionItem.isEnabled() ? "TA_EXPANDABLE_LAST" : "TA_EXPANDABLE_MEMBER");
            onPrepare();
            this.searchItem.setGroup("TA_SHOW");
        }
        this.productItem.setHint(this.productText);
        KeyValueStore rc = KeyValueStore.getInstance("AbfahrtRequest");
        // Only station names StationStore knows are saved, so free text typed into the field is
        // never saved.
        if (StationStore.findStation((String) this.locationField.getTag()) != null) {
            rc.putString("station", (String) this.locationField.getTag());
        }
        if (this.locationField.getTag() != null && ((String) this.locationField.getTag()).length() != 0) {
            JourneyRequest request = buildRequest();
            // Ready when the station is known and TimetableStore.isValid accepts the request, or
            // when TalnolorKernelManager.matchesStations accepts it; a non-empty station that
            // passes neither check is invalid.
            if ((StationStore.findStation((String) this.locationField.getTag()) != null && (StationStore.findStation((String) this.locationField.getTag()) == null || TimetableStore.isValid(request, null))) || TalnolorKernelManager.matchesStations(request)) {
                this.mode = MODE_SEARCH_READY;
                SelectableTextRow helpBut = new SelectableTextRow("");
                helpBut.addIcon(new MenuIcon("buttons", "CARD"));
                helpBut.setGroup("TA_SHOW_RIGHT");
                // Adds a card icon row to the right of the search row, wired to the offline
                // command.
                this.searchItem.setSideRows(new SelectableTextRow[]{helpBut}, new Command[]{this.offlineCommand}, false, this);
                this.searchItem.setGroup("TA_SHOW_LEFT");
                // The update command is added in ready mode; the offline command also goes to the
                // menu only when SettingsMenu.isRealtimeAlways is true.
                addCommand(this.crUpdateCommand);
                if (SettingsMenu.isRealtimeAlways()) {
                    addCommand(this.offlineCommand);
                }
            } else {
                this.mode = MODE_SEARCH_INVALID;
                this.searchItem.setGroup("TA_SHOW");
                removeCommand(this.offlineCommand);
                removeCommand(this.crUpdateCommand);
            }
        } else {
            this.mode = MODE_NO_STATION;
            removeCommand(this.crUpdateCommand);
            removeCommand(this.offlineCommand);
        }
        if (this.dateTimeField.isDeparture()) {
            this.timeTypeItem.setLabelColors(this.activeColors);
            this.timeTypeItem.onLabelColorsChanged(this.activeColors);
        } else {
            this.timeTypeItem.setLabelColors(this.inactiveColors);
            this.timeTypeItem.onLabelColorsChanged(this.inactiveColors);
        }
        invalidateView();
    }

    /**
     * Station and direction names StationStore doesn't know become new LocationItems marked
     * selected and given type 1. The second constructor argument is the text from
     * buildDescription. While expanded, the request also gets the product mask, the free-text tag
     * and at most one via station; while collapsed, only the config default filter, if any.
     */
    private JourneyRequest buildRequest() {
        LocationItem station = StationStore.findStation((String) this.locationField.getTag());
        if (station == null) {
            station = new LocationItem((String) this.locationField.getTag());
            station.setSelected(true);
            station.setType(1);
        }
        JourneyRequest jr = new JourneyRequest(station, buildViaFilter(), (CalendarDate) this.dateTimeField.getTag());
        if (this.expandable.isExpanded()) {
            jr.setViaFilter(this.viaFilter);
            jr.setRequestTag((String) this.textField.getTag());
            if (this.directionField.getTag() != null && ((String) this.directionField.getTag()).length() != 0) {
                LocationItem viaStation = StationStore.findStation((String) this.directionField.getTag());
                if (viaStation == null) {
                    viaStation = new LocationItem((String) this.directionField.getTag());
                    viaStation.setSelected(true);
                    viaStation.setType(1);
                }
                jr.setViaStations(new LocationItem[]{viaStation});
            }
        } else if (Talnolor.config.containsKey("ANAB_DEF")) {
            jr.setViaFilter((String) Talnolor.config.get("ANAB_DEF"));
        }
        jr.setDeparture(this.dateTimeField.isDeparture());
        return jr;
    }

    /**
     * Back returns to the parent screen. The time command resets the date to now unless the date
     * panel itself is selected, then refreshes. OK acts on the selected row: search starts a
     * request, or shows a message when there is no station; product rows open or reset the filter
     * form; the time-type row toggles departure and arrival. Offline searches with alternatives
     * allowed. Update removes cached timetables for the same from and to before searching again.
     */
    @Override // de.talnolor.android.ui.map.CommandListener
    public void onCommand(Command cmd, Screen owner) {
        SelectableTextRow selitem = getSelectedItem();
        if (cmd.equals(this.backCommand)) {
            Navigator.getInstance(Talnolor.instance).setCurrent(this.parent);
        } else if (cmd == this.timeCommand || (cmd == this.okCommand && selitem == this.expandable)) {
            if (cmd == this.timeCommand && selitem != this.dateTimeField) {
                this.dateTimeField.setTag((Object) new CalendarDate());
            }
            refresh();
        } else if (cmd == this.refreshCommand) {
            refresh();
        } else if (cmd.equals(this.okCommand)) {
            if (selitem == this.searchItem) {
                if (this.mode == MODE_NO_STATION) {
                    ScreenContainer c = new ScreenContainer(LocalizedTexts.translate("CR_TITEL"), LocalizedTexts.translate("CR_UNVOLLST"), null, null);
                    // A timeout of -1 is passed so the incomplete-input message stays until
                    // dismissed.
                    c.setTimeout(-1L);
                    Navigator.getInstance(Talnolor.instance).showInContainer(c, this);
                } else {
                    // Both search paths send web bug 2 before the request starts.
                    WebBugSender.sendWebBug(2);
                    Talnolor.startRequest(buildRequest(), this);
                }
            } else if (selitem == this.resetDirectionItem) {
                this.directionField.setTag((Object) null);
                refresh();
            } else if (selitem == this.productItem) {
                this.productForm.applySelection(this.productSelection);
                Talnolor.showScreen(this.productForm);
            } else if (selitem == this.resetProductsItem) {
                resetDefaults();
                refresh();
            } else if (selitem == this.nowItem) {
                setDateTime(new CalendarDate());
            } else if (selitem == this.requestItem) {
                Talnolor.showScreen(Talnolor.createRequestScreen());
            } else if (selitem == this.favoritesItem) {
                Talnolor.showScreen((Screen) new FavoritesScreen(0, 2, this));
            } else if (selitem == this.timeTypeItem) {
                this.dateTimeField.setDeparture(!this.dateTimeField.isDeparture());
                refresh();
            }
        } else if (cmd == this.offlineCommand) {
            JourneyRequest jr = buildRequest();
            // Only this path allows alternatives; otherwise the request is the same one the search
            // row builds.
            jr.setAllowAlternatives(true);
            Talnolor.startRequest(jr, this);
        } else if (cmd.equals(this.crUpdateCommand)) {
            JourneyRequest jr2 = buildRequest();
            // Passing null as the date removes cached entries for this from/to pair on every date;
            // a second request is then built for the search.
            TimetableStore.removeMatching(jr2.getFrom(), jr2.getTo(), (CalendarDate) null);
            WebBugSender.sendWebBug(2);
            Talnolor.startRequest(buildRequest(), this);
        }
    }

    /**
     * Runs refresh each time the screen is shown, so commands and reset rows match any changes
     * made on other screens.
     */
    @Override
    public void onShow() {
        super.onShow();
        refresh();
    }

    /**
     * The filter form was created with 0 as its second argument, so only a confirmed change from
     * place 0 is copied into the fields. This screen is shown again in every case, including a
     * cancel.
     */
    @Override // de.talnolor.j2me.ChangeListener
    public void onChanged(boolean okByUser, int place) {
        if (okByUser && place == 0) {
            this.productSelection = this.productForm.getSelectionIndices();
            this.viaFilter = this.productForm.getProductMask();
            this.productText = this.productForm.toString();
            this.productItem.setHint(this.productText);
        }
        Talnolor.showScreen(this);
    }

    /**
     * Index 1 and 3 match the default labels given to the station and direction fields. Both set
     * the time to now and show this screen again, and a station choice also moves focus to the
     * search row. Index 2 and 4 only set the tag and leave the current screen shown.
     */
    @Override // de.talnolor.j2me.ItemListener
    public void onItemSelected(LocationItem item, int index) {
        if (index == 1) {
            this.dateTimeField.setTag((Object) new CalendarDate());
            this.locationField.setTag(item);
            selectItem(this.searchItem);
            Talnolor.showScreen(this);
        } else if (index == 3) {
            this.dateTimeField.setTag((Object) new CalendarDate());
            this.directionField.setTag(item);
            Talnolor.showScreen(this);
        } else if (index == 2) {
            this.locationField.setTag(item);
        } else if (index == 4) {
            this.directionField.setTag(item);
        }
    }

    /**
     * The direction tag is passed as the destination and may be null; buildDescription then leaves
     * the direction part out.
     */
    private String buildViaFilter() {
        String destination = (String) this.directionField.getTag();
        return buildDescription(destination);
    }

    /**
     * Starts with the departure or arrival label and a colon. While expanded it adds the product
     * text, the direction and the free text; while collapsed, only the default product text. For
     * example, departure mode with product text "Bus", direction "Main" and no free text gives the
     * departure label, ": Bus, ", then the direction label, a space and "Main".
     */
    public String buildDescription(String destination) {
        StringBuffer description = new StringBuffer();
        description.append(((this.dateTimeField.isDeparture() ? LocalizedTexts.translate("AN_AB_ABFAHRTEN") : LocalizedTexts.translate("AN_AB_ANKUNFT")) + ": "));
        if (this.expandable.isExpanded()) {
            if (this.productText.length() > 0) {
                description.append(this.productText);
            }
            if (destination != null && destination.length() != 0) {
                if (description.length() > 0) {
                    description.append(", ");
                }
                description.append(LocalizedTexts.translate("AN_AB_DIRECTION"));
                description.append(' ');
                description.append(destination);
            }
            if (this.textField.getTag() != null && ((String) this.textField.getTag()).length() != 0) {
                if (description.length() > 0) {
                    description.append(", ");
                }
                description.append(LocalizedTexts.translate("MAP_TEXT"));
                description.append(' ');
                description.append((String) this.textField.getTag());
            }
        } else if (this.savedProductText.length() > 0) {
            description.append(this.savedProductText);
        }
        return description.toString();
    }

    /**
     * The free-text tag is set to the empty string, not null; buildRequest and buildDescription
     * treat both as no text.
     */
    private void resetForm() {
        resetDefaults();
        this.directionField.setTag((Object) null);
        this.textField.setTag((Object) "");
    }

    /**
     * Repeats the constructor's filter steps but keeps savedProductText, so after this call the
     * reset-products row is disabled on the next refresh.
     */
    private void resetDefaults() {
        this.productForm.applySelection("");
        if (Talnolor.config.containsKey("ANAB_DEF")) {
            this.productForm.restoreSelection(0, (String) Talnolor.config.get("ANAB_DEF"));
        }
        this.productSelection = this.productForm.getSelectionIndices();
        this.productText = this.productForm.toString();
        this.viaFilter = this.productForm.getProductMask();
        this.productItem.setHint(this.productText);
    }

    /**
     * Also moves focus to the search row, so the next OK starts the query.
     */
    public void setDateTime(CalendarDate d) {
        this.selectedTime = d;
        this.dateTimeField.setTag((Object) this.selectedTime);
        selectItem(this.searchItem);
    }

    /**
     * A filter is taken from the request when it differs from the config default, or, when there
     * is no default, when it contains the character '0'; otherwise the default is applied again. A
     * direction or free text from the request also counts as a change. Only the first via station
     * is used.
     */
    public void applyRequest(JourneyRequest jr) {
        this.locationField.setTag(jr.getFrom());
        boolean modified = false;
        String vf = jr.getViaFilter();
        this.productForm.applySelection("");
        if (vf != null && Talnolor.config.containsKey("ANAB_DEF") && !vf.equals((String) Talnolor.config.get("ANAB_DEF"))) {
            this.productForm.restoreSelection(0, vf);
            modified = true;
        } else if (!Talnolor.config.containsKey("ANAB_DEF") && vf != null && vf.indexOf(48) != -1) {
            this.productForm.restoreSelection(0, vf);
            modified = true;
        } else if (Talnolor.config.containsKey("ANAB_DEF")) {
            this.productForm.restoreSelection(0, (String) Talnolor.config.get("ANAB_DEF"));
        }
        this.productSelection = this.productForm.getSelectionIndices();
        this.viaFilter = this.productForm.getProductMask();
        this.productText = this.productForm.toString();
        if (jr.getViaStations() != null && jr.getViaStations()[0] != null && jr.getViaStations()[0].getName() != null) {
            this.directionField.setTag(jr.getViaStations()[0]);
            modified = true;
        }
        if (jr.getRequestTag() != null) {
            this.textField.setTag((Object) jr.getRequestTag());
            modified = true;
        }
        // Enabled first and disabled again when nothing differs, so the optional block ends up
        // open only for requests that change filter, direction or text.
        this.expandable.onEnabledChanged(true);
        if (!modified) {
            this.expandable.onEnabledChanged(false);
        }
        // Neither the departure flag nor the date triggers a refresh here; onShow does that when
        // the screen next appears.
        this.dateTimeField.setDeparture(jr.isDeparture());
        selectItem(this.searchItem);
    }
}
