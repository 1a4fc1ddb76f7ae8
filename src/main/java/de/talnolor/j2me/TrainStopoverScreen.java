/*
 * Shows one train of a timetable model as a screen: an info box built once from the model, an
 * optional list of stopover rows, and service messages for the current stop. onShow and
 * onValueChanged call refreshLayouts to rebuild the list and arm a timer for the next full minute;
 * onHide cancels it. The board command either reuses rows the model already holds or opens a
 * WaitDialog that is given this screen, and run() then calls loadStopovers with that dialog as its
 * progress editor. loadStopoversData builds the request from config keys, downloads or takes given
 * bytes, and parses them with this screen as handler, so handle() feeds each "St" element to
 * addStopoverFromData. That method builds rows with buildStopoverItem and records the boarding and
 * alighting rows; parsing, rows and indices all share the instance fields stopovers,
 * stopoverPoints, boardIndex, alightIndex and firstTimeHhmm.
 */
package de.talnolor.j2me;

import android.graphics.Bitmap;

import de.talnolor.android.ConnectionDetails;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Handles real-time view for all stopovers.
 * */
public class TrainStopoverScreen extends ContentPage implements CommandListener, ValueListener, ItemListener, ActionHandler, Runnable {

    /**
     * Column template texts passed as the third argument to every stopover row made in
     * buildStopoverItem, one per column: direction, time, delay, name, attributes. The first entry
     * is built from both translated direction labels through TextCodec.longestString.
     */
    private static String[] headerTexts = {"  " + TextCodec.longestString(new String[]{LocalizedTexts.translate("OV_HEAD_AB"), LocalizedTexts.translate("OV_HEAD_AN")}),
                                           " R00:00", "BR+00", "  ", "  "};

    /**
     * Replaces the row hints through setHints when the stop in the chosen direction is cancelled
     * (delay value -2), so the third column holds the cancel text instead of a "+n" delay.
     */
    private static String[] detailHeaderTexts = {"  " + LocalizedTexts.translate("OV_HEAD_AB"), " R00:00", "  " + LocalizedTexts.translate("RT_CANCEL_STOP"), "  ", "  "};
    /**
     * Each colour array has one entry per column and only the third entry, the delay column, is
     * non-zero; the departure and arrival arrays hold equal values but are separate instances.
     */
    private static int[] redColorsOnDeparture = {0, 0, 0xff0000, 0, 0};
    private static int[] redColorsOnArrival = {0, 0, 0xff0000, 0, 0};
    private static int[] greenColorsOnDeparture = {0, 0, 0xaa00, 0, 0};
    private static int[] greenColorsOnArrival = {0, 0, 0xaa00, 0, 0};
    private static int[] orangeColorsOnDeparture = {0, 0, 0xffc000, 0, 0};
    private static int[] orangeColorsOnArrival = {0, 0, 0xffc000, 0, 0};
    private static int[] redColorSingle = {0xff0000};

    /**
     * Set by the board command when rows must be downloaded; run() passes it to loadStopovers as
     * the progress editor.
     */
    private WaitDialog stopoverDialog;
    /**
     * Model of the listed trains; stopIndex selects which of its entries this screen shows.
     */
    private TimetableModel stopData = null;
    private RouteCollection journeyContext = null;
    /**
     * Rows filled by addStopoverFromData during parsing, or taken from stopData.getColumns; null
     * until loaded or after a failed load.
     */
    private Vector stopovers = null;
    public Vector stopoverPoints = null; // x/y coordinates (int[2]) of each
                                         // stopover in the stopovers vector,
                                         // or null if not given
    private int boardStationId = 0;
    /**
     * Like boardStationId, read from stopData in loadStopoversData and compared with the evaId of
     * each parsed stop to find where the journey starts and ends.
     */
    private int alightStationId = 0;
    private int stopIndex = 0; /* index of the stop being used */
    /**
     * When true, stopData is cast to RealtimeConnection, its line text serves as title and text
     * filter, and the board command always downloads instead of reusing rows.
     */
    private boolean isDirectView = false;
    /**
     * The second entry is cleared to "" by the constructor and on every refresh while
     * showTrainText is set.
     */
    private String[] infoTexts = {LocalizedTexts.translate("TRAIN_INFO"), ""};
    private String[] directionLabels = {"BL", "BR"};
    /**
     * Set when the parsed response contains an "Err" element; run() then drops the rows and shows
     * an error dialog.
     */
    private boolean hasError = false;
    private int firstTimeHhmm = -1; // first parsed time; earlier times are
                                        // taken as belonging to the next day
    private int boardIndex = -1;
    /**
     * Position of the alighting row in stopovers, or -1 while none has been found; reset to -1,
     * together with boardIndex, at the end of each load.
     */
    private int alightIndex = -1;
    /**
     * One-shot timer armed by onShow and onValueChanged; only one is kept, older ones are
     * cancelled first in onValueChanged and by onHide.
     */
    private Timer refreshTimer = null;
    /**
     * Gates whether refreshLayouts adds the stopover rows and decides which of the board and exit
     * commands the menu offers.
     */
    private boolean showStopovers = false;

    /**
     * Indexes into items2; the info row sits at index 0.
     */
    private final int rowInfo = 0, rowHeader = 1;

    /**
     * Public so other code can pass it to onCommand; it shows the stopovers, reusing the model's
     * rows or downloading them.
     */
    public final Command boardButton = new Command(
            LocalizedTexts.translate("TRAIN_EIN"), Command.TYPE_SCREEN, 5);
    /**
     * Hides the stopover rows again without discarding them.
     */
    private final Command exitButton = new Command(LocalizedTexts.translate("TRAIN_AUS"),
                    Command.TYPE_SCREEN, 5);
    private SelectableTextRow summaryItem = Talnolor.createBackCommand();
    /**
     * HTML appended to the info box text; read only while the info box is being built, so it must
     * be set before the first refresh.
     */
    private String extraInfo = null;
    /**
     * Built once by refreshLayouts and reused on every later rebuild, so changes to its inputs
     * after that have no effect.
     */
    private SelectableTextRow infoBox = null;
    /**
     * When true, a parse failure yields an empty vector instead of an error dialog.
     */
    private boolean offline = false;

    private SelectableTextRow items2[];
    private boolean showTrainText;
    /**
     * Target for the back command, for OK on the info row and for error dialogs.
     */
    private Screen returnScreen;

    /**
     * The constructor only sets up commands and the header row; the list itself is first built
     * when onShow calls refreshLayouts.
     */
    public TrainStopoverScreen(TimetableModel stopData,
            RouteCollection journeyContext, Screen backScreen) {
        super();
        this.stopData = stopData;
        this.journeyContext = journeyContext;
        returnScreen = backScreen;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        focusable = false;
        scrollable = false;

        // A single header row at rowInfo showing the logo, infoTexts and directionLabels.
        items2 = new SelectableTextRow[1];
        // 1st row: train name/label
        items2[rowInfo] = new SelectableTextRow(new MenuIcon[] { new MenuIcon(
                Talnolor.logoImage) }, infoTexts, directionLabels);
        items2[rowInfo].onRowChanged(0xff0000);

        infoTexts[1] = "";
        // Only a negative width turns off the train text; any zero or positive width sets
        // showTrainText.
        if (-1 >= getWidth()) {
            infoTexts[1] = "";
            showTrainText = false;
        } else {
            showTrainText = true;
        }

        setHeaderItems(items2);
    }

    /**
     * Rebuilds the whole list in a fixed order: info box, separator, stopover rows if shown, then
     * messages, and swaps the board and exit commands. Synchronized so rebuilds from the timer and
     * from user commands do not interleave.
     */
    private synchronized void refreshLayouts() {
        // The selection is saved first and handed to setTabsAt at the end, so a rebuild keeps the
        // cursor at the same position.
        int selectedIndex = getSelectedIndex();

        Vector items = new Vector();
        // Used below to highlight the first stopover whose time has not yet passed.
        CalendarDate now = new CalendarDate();

        if (showTrainText) {
            infoTexts[1] = "";
        }

        String stopName;
        SelectableTextRow item;

        String text;
        String himLongText;
        MenuIcon himIcon;

        boolean foundNow = false;

        StringBuffer sb = new StringBuffer();

        // The info box is built only on the first call; its HTML collects origin, cancellation
        // notice, extraInfo and the attribute key.
        if (infoBox == null) {
            if (isDirectView) {
                // In direct view the line text is the title and no origin or attribute text is
                // added.
                stopName = ((RealtimeConnection) stopData).getLine(stopIndex);
            } else {
                String origin = stopData.getName(stopIndex);
                stopName = stopData.getName(stopIndex);

                sb.setLength(0);
                // "---" marks a missing value: the name is tried first, then the placeholder, and
                // the line is left out if both are "---". The prefix is TO in departure mode and
                // FROM otherwise.
                if (!origin.equals("---")) {
                    sb.append(
                            (journeyContext.getSettings().isDeparture() ? LocalizedTexts.translate("TO") : LocalizedTexts
                                    .translate("FROM")) + " " + origin).append(
                            "<br><br>");
                } else if (!stopData.getPlaceholder(stopIndex).equals("---")) {
                    sb.append(
                            (journeyContext.getSettings().isDeparture() ? LocalizedTexts.translate("TO") : LocalizedTexts
                                    .translate("FROM"))
                                    + " " + stopData.getPlaceholder(stopIndex)).append(
                            "<br><br>");
                }

                // A total of -2 adds the cancellation notice to the info text.
                if (stopData.getTotal() == -2) {
                    sb.append("<br>")
                            .append(LocalizedTexts.translate("RT_CANCEL"))
                            .append("<br><br>");
                }
            }

            if (extraInfo != null) {
                sb.append(extraInfo);
            }

            if (!isDirectView) {
                // getDelay(stopIndex) gives the number of attribute entries; each entry from
                // getSubName holds a two-character code followed by its text.
                int am = stopData.getDelay(stopIndex);
                String keyText = "";
                // Converts bitmap pixels to display-independent sizes for the HTML; a 48-pixel
                // icon at density 2 is written with width 24.
                float scaleDivisor = 1f / BaseMapActivity.activity.getResources().getDisplayMetrics().density;
                for (int i = 0; i < am; i++) {
                    String attr = stopData.getSubName(stopIndex, i);
                    // With USE_ATTR_ICONS set to "1" each code becomes an inline PNG data URI
                    // icon; otherwise the code is shown in bold.
                    if (Talnolor.config.containsKey("USE_ATTR_ICONS") && Talnolor.config.get("USE_ATTR_ICONS").equals("1")) {
                        try {
                            MenuIcon icon;
                            byte[] data;
                            try {
                                // A code that cannot be read or matched falls back to the UNKNOWN
                                // attribute icon.
                                icon = new MenuIcon("attrib", attr.substring(0,2));
                            } catch (Exception e) {
                                icon = new MenuIcon("attrib", "UNKNOWN");
                            }
                            Bitmap b = icon.getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            data = new byte[stream.size()];
                            data = stream.toByteArray();
                            stream.close();
                            keyText += "<img src=\"data:image/png;base64,"
                                    + TextCodec.encodeBase64(data) + "\""
                                    + " width=\"" + ((int)(b.getWidth()*scaleDivisor))
                                    + "\" height=\"" + ((int)(b.getHeight()*scaleDivisor)) + "\"/>"
                                    + attr.substring(2) + "<br>";
                        } catch (IOException e) {
                            // If writing the PNG fails, the entry is shown as "-" followed by its
                            // text.
                            keyText += "-" + attr.substring(2) + "<br>";
                        }
                    } else {
                        keyText += "<b>" + attr.substring(0, 2) + "</b>"
                                + attr.substring(2) + "<br>";
                    }
                }
                sb.append(keyText);
            }

            // The HTML is wrapped in a white font tag and split by linkifyPhones into rows, which
            // form the info box body.
            Vector linkVector = MessageDialog.linkifyPhones("<font color=\"#ffffff\">" + sb.toString() + "<font>");

            // One extra slot holds the empty trailing row added below.
            SelectableTextRow[] infoBoxItems = new SelectableTextRow[linkVector.size() + 1];
            for (int i = 0; i < linkVector.size(); i++) {
                infoBoxItems[i] = (SelectableTextRow) linkVector.elementAt(i);
            }
            // empty trailing row
            infoBoxItems[infoBoxItems.length - 1] = new SelectableTextRow(new MenuIcon("buttons", "UNKNOWN"), "");

            // new info box
            MenuIcon[] productLogos = null;
            // If no product logo can be made, productLogos stays null and the title row has no
            // icon.
            try {
                productLogos = new MenuIcon[]{TextCodec.productLogo(stopData, stopIndex)};
            } catch (Exception e) {}
            // Two header rows, the product logo with the stop name and the train logo, plus the
            // body rows; the box is put in "info" mode so OK on it returns to returnScreen.
            infoBox = new InfoBoxView(new SelectableTextRow[]{
                    new SelectableTextRow(productLogos, new String[]{stopName}, new String[]{"BL"}),
                    new SelectableTextRow(TextCodec.trainLogo(stopName), "")
            }, infoBoxItems, backCommand, this);
            infoBox.setGroup("TA_INFOBOX");
            infoBox.setSelectMode("info");
        }

        // Always true at this point, so the info box and a non-selectable separator always lead
        // the list.
        if (infoBox != null) {
            items.addElement(infoBox);

            item = new SelectableTextRow("");
            item.setSelectMode("no select");
            item.setGroup("TA_SEPARATOR");
            items.addElement(item);
        }

        // show stopovers only if "on" has been clicked
        for (int i = 0; showStopovers && stopovers != null
                && i < stopovers.size(); i++) {
            item = (SelectableTextRow) stopovers.elementAt(i);
            if (i == 0) {
                item.registerGroup("TA_GROUP_TOP", false, false);
            } else if (i == stopovers.size() - 1) {
                item.registerGroup("TA_GROUP_LAST", false, false);
            } else {
                item.registerGroup("TA_GROUP_MEMBER", false, false);
            }
            // Tag element 2 is the row's CalendarDate, null when the stop had neither time. The
            // first row whose getMinutes() is at least that of now is highlighted red unless it is
            // the first row, and every other row is cleared with -1, so after a minute passes the
            // highlight moves down.
            if (!foundNow
                    && ((Vector) item.getTag()).elementAt(2) != null
                    && ((CalendarDate) ((Vector) item.getTag()).elementAt(2))
                            .getMinutes() >= now.getMinutes()) {
                foundNow = true;
                if (i > 0) {
                    item.setHighlighted(0xff0000);
                }
            } else {
                item.setHighlighted(-1);
            }
            items.addElement(item);
        }

        // Messages form a chain: getType(0) gives the first id, getType(id) the next, and 0 ends
        // the loop.
        int himMessage = stopData.getType(0);

        String currentStopName = stopData.getName(stopIndex);

        // For a RealtimeConnection, messages whose stop name differs from the current stop are
        // skipped; every skip still advances the chain so the loop ends.
        while (himMessage != 0) {
            // display only HIMs belonging to this stop when in realtime mode:
            if ((stopData instanceof RealtimeConnection)
                    && !currentStopName.equals(stopData
                            .getName(((RealtimeConnection) stopData).getSource().getHimStopIndex(
                                    himMessage)))) {
                himMessage = stopData.getType(himMessage);
                continue;
            }
            try {
                // The icon comes from getDestination of the message, with UNKNOWN when that fails.
                himIcon = new MenuIcon("rt", stopData.getDestination(himMessage));
            } catch (Exception e) {
                himIcon = new MenuIcon("rt", "UNKNOWN");
            }
            text = stopData.getProduct(himMessage);
            himLongText = stopData.getOperator(himMessage);
            // Messages with empty short text are left out. The default label, shown by onCommand
            // in a MessageDialog for "him" rows, is the bold short text plus the long text unless
            // that is "---".
            if (text.length() != 0) {
                item = new SelectableTextRow(himIcon, text);
                item.onSpacingChanged(1);
                item.setSelectMode("him");
                sb.setLength(0);
                sb.append("<b>").append(text).append("</b><br><br>");
                if (!himLongText.equals("---")) {
                    sb.append(himLongText);
                }
                item.setDefaultLabel(sb.toString());
                item.setGroup("TA_HIM");
                items.addElement(item);
            }
            himMessage = stopData.getType(himMessage);
        }

        // The menu offers the board command while the stops are hidden, the exit command after.
        addCommand(showStopovers ? exitButton : boardButton);
        // Adding one command and removing the other keeps exactly one of the two in the menu.
        removeCommand(showStopovers ? boardButton : exitButton);

        SelectableTextRow[] menuArray = new SelectableTextRow[items.size()];
        items.copyInto(menuArray);
        setTabsAt(menuArray, selectedIndex);
    }

    @Override
    public void onCommand(Command cmd, Screen scr) {
        SelectableTextRow selected = getSelectedItem();
        // && binds tighter than ||, so the back command returns regardless of selection, while OK
        // returns only on the info row.
        if (cmd == backCommand
                || (cmd == okCommand)
                && (selected.getSelectMode() != null)
                && selected.getSelectMode().equals("info")) {
            Talnolor.showScreen(returnScreen);
            return;
        }

        if (cmd == okCommand) {
            // Rows MessageDialog treats as interactive handle OK themselves, so nothing else
            // happens.
            if ((MessageDialog.isInteractive(selected))) {
                return;
            }
            // "ein" and "aus" rows reuse the board and exit handling by calling onCommand again
            // with those commands.
            if ((selected.getSelectMode() != null)
                    && selected.getSelectMode().equals("ein")) {
                onCommand(boardButton, scr);
                return;
            }
            if ((selected.getSelectMode() != null)
                    && selected.getSelectMode().equals("aus")) {
                onCommand(exitButton, scr);
                return;
            }
            if ((selected.getSelectMode() != null)
                    && selected.getSelectMode().startsWith("him")) {
                MessageDialog messageDialog = new MessageDialog(
                        LocalizedTexts.translate("CAP_INFO"), selected
                                .getDefaultLabel(), this);
                Talnolor.showScreen(messageDialog);
                return;
            }
            // Stopover rows from buildStopoverItem carry select modes starting with "so". Their
            // tag holds the name at 0, the id at 1, the stop index at 4 and the arrival time at 5.
            if ((selected.getSelectMode() != null)
                    && selected.getSelectMode().startsWith("so")) {
                String locationName = (String) ((Vector) selected.getTag())
                        .elementAt(0);
                int locationId = ((Integer) ((Vector) selected.getTag())
                        .elementAt(1)).intValue();
                int eingelaufen = ((Integer) ((Vector) selected.getTag())
                .elementAt(4)).intValue();
                int realDepTime = ((Integer) ((Vector) selected.getTag())
                .elementAt(5)).intValue();
                // A station missing from StationStore is made up from the name with type 1 so the
                // location menu can still open.
                LocationItem locationItem = StationStore
                        .findStation(locationName);
                if (locationItem == null) {
                    locationItem = new LocationItem(locationName);
                    locationItem.setType(1);
                }
                Talnolor.showScreen(new LocationMenu(locationItem, selected
                        .getDefaultLabel(), locationId, this));
                return;
            }

            Talnolor.showScreen(returnScreen);
        }

        // ConnectionDetails models are reset first. If the model has rows for this train and the
        // view is not direct, they are reused without a network call; otherwise a wait dialog
        // starts the download.
        if (cmd == boardButton && stopData != null) {
            if (stopData instanceof ConnectionDetails) {
                stopData.reset();
            }
            if (stopData.hasData(stopIndex) && !isDirectView) {
                stopovers = stopData.getColumns(stopIndex);
                showStopovers = true;
                // When this screen is not current, showing it lets onShow do the refresh;
                // otherwise the list is rebuilt directly.
                if (Navigator.getInstance(Talnolor.instance).getCurrent() != this) {
                    Talnolor.showScreen((Screen) this);
                } else {
                    refreshLayouts();
                }
            } else {
                stopoverDialog = new WaitDialog(LocalizedTexts.translate("CMD_STOPOVER_EIN"), this, this);
                Talnolor.showScreen((Screen) stopoverDialog);
            }
        }

        if (cmd == exitButton) {
            // The rows stay in stopovers, so pressing board again shows them without loading.
            showStopovers = false;
            refreshLayouts();
        }
    }

    @Override
    public void run() {
        stopovers = loadStopovers(stopoverDialog, stopIndex);
        if (stopovers == null) {
            stopData.reset();
        } else {
            if (hasError) {
                stopovers = null;
                stopData.reset();
                Talnolor.showScreen(new MessageDialog(LocalizedTexts
                        .translate("CAP_ERROR"), LocalizedTexts
                        .translate("STOPOVER_ERR"), returnScreen));
            } else {
                showStopovers = true;
                if (!isDirectView) {
                    stopData.setColumns(stopovers, stopIndex);
                }
                Talnolor.showScreen((Screen) this);
            }
        }
    }

    /**
     * Always fetches over the network: no preloaded bytes and no cache.
     */
    public Vector loadStopovers(ExtendedEditor editor, int stopIndex) {
        return loadStopoversData(editor, stopIndex, null, null);
    }

    /**
     * Returns the rows built while parsing. It returns null without a server, on a cancelled or
     * failed download and on an online parse failure, and an empty vector on an offline parse
     * failure. With data given the download is skipped; with a cache, downloaded bytes are stored
     * under the stop index as a string.
     */
    public Vector loadStopoversData(ExtendedEditor editor, int stopIndex,
            byte[] data, Hashtable cache) {
        if (!Talnolor.hasTrServer()) {
            return null;
        }
        // Three progress steps: start of download, after download, after parsing.
        editor.beginSteps(3);
        // Cleared before parsing because addStopoverFromData appends and creates both vectors only
        // when stopovers is null.
        stopovers = null;
        stopoverPoints = null;
        // Also changes the screen's own stopIndex, which later refreshes and commands use.
        this.stopIndex = stopIndex;
        if (data == null) {
            UrlBuilder url = new UrlBuilder(
                    (String) Talnolor.config.get("URL_TR_SERVER"),
                    (String) Talnolor.config.get("URL_TR_DOCUMENT"));
            Talnolor.addClientParams(url);

            // Extra fixed parameters come from config pairs URL_TR_KEY_i / URL_TR_VAL_i, numbered
            // from 0 until the first missing value.
            for (int i = 0; Talnolor.config.containsKey("URL_TR_VAL_" + i); i++) {
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_" + i),
                        (String) Talnolor.config.get("URL_TR_VAL_" + i));
            }

            if (journeyContext.getSettings().isDeparture()) {
                url.addParam((String) Talnolor.config
                        .get("URL_TR_KEY_BOARDTYPE"), (String) Talnolor.config
                        .get("URL_TR_VAL_AB"));
            } else {
                url.addParam((String) Talnolor.config
                        .get("URL_TR_KEY_BOARDTYPE"), (String) Talnolor.config
                        .get("URL_TR_VAL_AN"));
            }

            boardStationId = stopData.getExtra(stopIndex);
            alightStationId = stopData.getOffset(stopIndex);

            // RouteDetailItem models send the origin station name from the settings; other models
            // send "#" plus the boarding id in departure mode, or the alighting id otherwise.
            if (stopData instanceof RouteDetailItem) {
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_STATION"),
                        journeyContext.getSettings().getFrom().getName());
            } else {
                if (journeyContext.getSettings().isDeparture()) {
                    url.addParam((String) Talnolor.config
                            .get("URL_TR_KEY_STID"), "#" + boardStationId);
                } else {
                    url.addParam((String) Talnolor.config
                            .get("URL_TR_KEY_STID"), "#" + alightStationId);
                }
            }

            // The station at the other end is sent as a second filter only when its id is
            // non-zero.
            if (journeyContext.getSettings().isDeparture() && alightStationId != 0) {
                url
                        .addParam((String) Talnolor.config
                                .get("URL_TR_KEY_LOCF_STID"), ""
                                + alightStationId);
            } else if (!journeyContext.getSettings().isDeparture() && boardStationId != 0) {
                url.addParam(
                        (String) Talnolor.config.get("URL_TR_KEY_LOCF_STID"), ""
                                + boardStationId);
            }

            if (isDirectView) {
                String displayText = ((RealtimeConnection) stopData)
                        .getLine(this.stopIndex);
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_TEXTF"),
                        displayText);
            } else {
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_TEXTF"),
                        stopData.getDisplayText(stopIndex));
            }

            // The product filter is taken, in order, from the secondary data, the primary data
            // unless its stop name is "---", and the via filter when products are set; otherwise
            // the fixed value is used.
            if ((journeyContext != null && journeyContext.getSecondaryData() != null)
                    && !isDirectView) {
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"),
                        journeyContext.getSecondaryData().getStopName());
            } else if ((journeyContext != null && journeyContext.getPrimaryData() != null)
                    && !(journeyContext.getPrimaryData().getStopName().equals("---"))
                    && !isDirectView) {
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"),
                        journeyContext.getPrimaryData().getStopName());
            } else if (journeyContext.hasProducts() && !isDirectView) {
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"),
                        journeyContext.getSettings().getViaFilter());
            } else {
                /* unable to guess an appropriate prodF parameter to cover only */
                /* the journey currently being displayed */
                url.addParam((String) Talnolor.config.get("URL_TR_KEY_PRODF"),
                        "11111111111111");
            }

            CalendarDate stopTime;
            // Departure mode and request mode 1 use getArrival of the entry, the other cases
            // getTrack, both turned into a date with the model's current index.
            if (journeyContext.getSettings().isDeparture() || journeyContext.getSettings().getRequestMode() == 1) {
                stopTime = LocalizedTexts.makeDateTime(stopData.getCurrentIndex(), stopData.getArrival(stopIndex));
            } else {
                stopTime = LocalizedTexts.makeDateTime(stopData.getCurrentIndex(), stopData.getTrack(stopIndex));
            }

            // Formatted as zero-padded HH:MM with hours taken modulo 24; 905 becomes "09:05" and
            // 2515 becomes "01:15".
            int currentTime = LocalizedTexts.timeToHhmm(stopTime);
            StringBuffer sb = new StringBuffer();
            if ((currentTime / 100) % 24 < 10) {
                sb.append("0");
            }
            sb.append((currentTime / 100) % 24);
            sb.append(":");
            if (currentTime % 100 < 10) {
                sb.append("0");
            }
            sb.append(currentTime % 100);

            url.addParam((String) Talnolor.config.get("URL_TR_KEY_TIME"), sb.toString());
            url.addParam((String) Talnolor.config.get("URL_TR_KEY_DATE"), LocalizedTexts
                    .formatDateNumeric(stopTime));

            editor.setProgress(0);

            try {
                // Language placeholders in the built URL are replaced before the download; the
                // editor receives progress and can cancel.
                data = InternetControl.downloadBytes(LocalizedTexts.replaceLangPlaceholders(url.build()), editor);
                if (cache != null) {
                    cache.put("" + stopIndex, data);
                }
            } catch (ConnectionException e) {
                // A cancelled download ends quietly; any other failure shows the exception's error
                // dialog leading back to returnScreen.
                if (editor.isCancelled()) {
                    return null;
                }
                Talnolor.showScreen(e.createErrorDialog(returnScreen));
                return null;
            }
        } else {
            editor.setProgress(0);
            // The ids are still read on the preloaded path because addStopoverFromData compares
            // every stop against them.
            boardStationId = stopData.getExtra(stopIndex);
            alightStationId = stopData.getOffset(stopIndex);
        }
        editor.setProgress(1);

        // This screen is the parser's handler; handle() receives each element and builds stopovers
        // as a side effect of parse.
        XmlParser xp = new XmlParser(this);
        try {
            xp.parse(data);
        } catch (Exception e) {
            if (editor.isCancelled()) {
                return null;
            }
            // Online, a parse failure resets the model and shows an error; offline it gives an
            // empty list instead.
            if (!offline) {
                stopData.reset();
                Talnolor.showScreen(new MessageDialog(LocalizedTexts
                        .translate("CAP_ERROR"), LocalizedTexts
                        .translate("STOPOVER_ERR"), returnScreen));
                return null;
            } else {
                return new Vector();
            }
        }
        editor.setProgress(2);
        editor.endSteps();
        // The indices are only read while parsing, so they are reset for the next load; the
        // results were already passed to the model through setStart and setEnd.
        boardIndex = -1;
        alightIndex = -1;
        return stopovers;
    }

    @Override
    public void onBegin() {
    }

    @Override
    public boolean handle(String tag, Hashtable attributes, boolean isEmpty,
            String text) {
        boolean buffered = false;
        if (tag.equals("St")) {
            addStopoverFromData(attributes);
        } else if (tag.equals("Err")) {
            hasError = true;
            Enumeration names = attributes.elements();
            while (names.hasMoreElements()) {
                System.out.println((String) names.nextElement());
            }
        }
        return buffered;
    }

    @Override
    public void onFinish() {
    }

    /**
     * Builds the list row for one stopover with its arrival and departure
     * times, delays, platform and remarks.
     */
    public static SelectableTextRow buildStopoverItem(int locationId,
            String locationText, int arrivalTime, int departureTime,
            String arrivalDelay, String departureDelay, String platform,
            String newPlatform, String attrib, int boardStationId,
            int alightStationId, TimetableModel stopData, int stopIndex) {
        CalendarDate time = null;
        boolean isDeparture = true;
        String departureStatus = "";
        String arrivalStatus = "";
        String direction = "";
        StringBuffer stringBuffer = new StringBuffer();
        int stopovertime = -1;

        stringBuffer.setLength(0);

        // Columns: 0 direction, 1 time, 2 delay or cancel text, 3 name with platform line, 4
        // attributes in parentheses; 0, 1, 2 and 4 are filled at the end.
        String columns[] = {"", "", "", locationText, ""};
        SelectableTextRow item = new SelectableTextRow(null, columns, headerTexts);
        if (departureTime != -1 && alightStationId != locationId) {
            direction = LocalizedTexts.translate("OV_HEAD_AB");
            time = LocalizedTexts.makeDateTime(stopData.getCurrentIndex(), departureTime);
            stopovertime = departureTime;
        } else if (arrivalTime != -1) {
            direction = LocalizedTexts.translate("OV_HEAD_AN");
            time = LocalizedTexts.makeDateTime(stopData.getCurrentIndex(), arrivalTime);
            isDeparture = false;
            stopovertime = arrivalTime;
        }

        // set colors to green as default:
        item.onLabelColorsChanged(greenColorsOnDeparture);
        item.setLabelColors(greenColorsOnArrival);

        // Tag layout read elsewhere: 0 name, 1 id, 2 CalendarDate, 3 all inputs joined with '|' in
        // parameter order, 4 stop index, 5 arrival time, 6 delay value added below.
        Vector stopData_static = new Vector();
        stopData_static.addElement(locationText);
        stopData_static.addElement(new Integer(locationId));
        stopData_static.addElement(time);
        stopData_static.addElement(new StringBuffer().append(locationId)
                .append('|').append(locationText).append('|').append(
                        arrivalTime).append('|').append(departureTime).append(
                        '|').append(arrivalDelay).append('|').append(
                        departureDelay).append('|').append(platform).append(
                        '|').append(newPlatform).append('|').append(attrib)
                .append('|').append(boardStationId).append('|').append(
                        alightStationId).toString());
        stopData_static.addElement(new Integer(stopIndex));
        stopData_static.addElement(new Integer(arrivalTime));

        // Holds the delay of the chosen direction multiplied by 60000; a delay of 3 gives 180000,
        // and with no delay it stays 0.
        int preferredPercentage = 0;

        // A value of 0 or more is shown as "+n", and only the delay matching the chosen direction
        // recolours the row. -2 marks a cancelled stop; other negative values leave the status
        // empty.
        int onDeparture = TextCodec.identity(TextCodec.parseIntOrCancel(departureDelay));
        if (onDeparture >= 0) {
            departureStatus = "+" + onDeparture;
            if (isDeparture) {
                preferredPercentage = 60000 * onDeparture;
                if (TextCodec.colorForStatus(onDeparture) == TextCodec.RED) {
                    item.onLabelColorsChanged(redColorsOnDeparture);
                    item.setLabelColors(redColorsOnArrival);
                } else if (TextCodec.colorForStatus(onDeparture) == TextCodec.ORANGE) {
                    item.onLabelColorsChanged(orangeColorsOnDeparture);
                    item.setLabelColors(orangeColorsOnArrival);
                }
            }
        } else if (isDeparture && onDeparture == -2) {
            item.onLabelColorsChanged(redColorsOnDeparture);
            item.setLabelColors(redColorsOnArrival);
            item.setHints(detailHeaderTexts);
            departureStatus = LocalizedTexts.translate("RT_CANCEL_STOP");
        }

        int onArrival = TextCodec.identity(TextCodec.parseIntOrCancel(arrivalDelay));
        if (onArrival >= 0) {
            arrivalStatus = "+" + onArrival;
            if (!isDeparture) {
                preferredPercentage = 60000 * onArrival;
                if (TextCodec.colorForStatus(onArrival) == TextCodec.RED) {
                    item.onLabelColorsChanged(redColorsOnDeparture);
                    item.setLabelColors(redColorsOnArrival);
                } else if (TextCodec.colorForStatus(onArrival) == TextCodec.ORANGE) {
                    item.onLabelColorsChanged(orangeColorsOnDeparture);
                    item.setLabelColors(orangeColorsOnArrival);
                }
            }
        } else if (!isDeparture && onArrival == -2) {
            item.onLabelColorsChanged(redColorsOnDeparture);
            item.setLabelColors(redColorsOnArrival);
            item.setHints(detailHeaderTexts);
            arrivalStatus = LocalizedTexts.translate("RT_CANCEL_STOP");
        }

        stopData_static.addElement(new Integer(preferredPercentage));
        item.setTag(stopData_static);

        // The detail text gets an arrival line and a departure line each with time, status and
        // date; a time of exactly 0 is left out here although it still selects the direction
        // above.
        if (arrivalTime > 0) {
            stringBuffer.append(LocalizedTexts.translate("OV_HEAD_AN")).append(" ").append(LocalizedTexts.formatTime(arrivalTime));
            if (!arrivalStatus.equals("")) {
                stringBuffer.append(arrivalStatus).append(" ");
            }
            stringBuffer.append(" ").append(LocalizedTexts.formatDate(LocalizedTexts.makeDateTime(stopData.getCurrentIndex(), arrivalTime)));
        }
        if (departureTime > 0) {
            stringBuffer.append("<br>");
            stringBuffer.append(LocalizedTexts.translate("OV_HEAD_AB")).append(" ").append(LocalizedTexts.formatTime(departureTime));
            if (!departureStatus.equals("")) {
                stringBuffer.append(departureStatus).append(" ");
            }
            stringBuffer.append(" ").append(LocalizedTexts.formatDate(LocalizedTexts.makeDateTime(stopData.getCurrentIndex(), departureTime)));
        }

        String mode;
        // A changed platform takes precedence over the planned one. The select mode always starts
        // with "so", which onCommand relies on, followed by the platform text when one is known.
        if (!newPlatform.equals("")) {
            mode = "so" + LocalizedTexts.translate("CAL_HEUTE") + " " + LocalizedTexts.translate("PLATF") + " " + newPlatform;
            columns[3] += "\n" + LocalizedTexts.translate("CAL_HEUTE") + " " + LocalizedTexts.translate("PLATF") + " " + newPlatform;
            stringBuffer.append("<br>");
            stringBuffer.append(LocalizedTexts.translate("CAL_HEUTE")).append(" ").append(LocalizedTexts.translate("PLATF")).append(" ").append(newPlatform);
        } else if (platform == null || platform.equals("")) {
            mode = "so";
        } else {
            mode = "so" + LocalizedTexts.translate("PLATF") + " " + platform;
            columns[3] += "\n" + LocalizedTexts.translate("PLATF") + " " + platform;
            stringBuffer.append("<br>");
            stringBuffer.append(LocalizedTexts.translate("PLATF")).append(" ").append(platform);
        }

        // The detail text gets the trimmed attributes, while the column shows them in parentheses.
        if (!attrib.equals("")) {
            stringBuffer.append("<br>");
            stringBuffer.append(attrib.trim());
            attrib = "(" + attrib.trim() + ")";
        }

        item.setSelectMode(mode);
        columns[0] = direction;
        columns[1] = LocalizedTexts.formatTime(stopovertime);
        if (isDeparture) {
            columns[2] = departureStatus;
        } else {
            columns[2] = arrivalStatus;
        }
        columns[4] = attrib;
        item.setDefaultLabel(stringBuffer.toString().trim());
        return item;
    }

    /**
     * Reads one "St" element's attributes into a row. A missing evaId counts as 0 and an
     * unparseable one drops the element. adelay is preferred over arrDelay and ddelay over
     * depDelay, and info is realinfo plus " " plus info; a leading space is trimmed in
     * buildStopoverItem.
     */
    public void addStopoverFromData(Hashtable stopData) {
        int evaId = 0;
        String name = "";
        String arrTime = "";
        String arrDelay = "";
        String depTime = "";
        String depDelay = "";
        String platform = "";
        String pltext = "";
        String info = "";

        if (stopData.get("evaId") != null) {
            try {
                evaId = Integer.parseInt(((String) stopData.get("evaId")));
            } catch (Exception ex) {
                return;
            }
        }
        if (stopData.get("name") != null) {
            name = (String) stopData.get("name");
        }
        if (stopData.get("arrTime") != null) {
            arrTime = (String) stopData.get("arrTime");
        }
        if (stopData.get("adelay") != null) {
            arrDelay = (String) stopData.get("adelay");
        } else if (stopData.get("arrDelay") != null) {
            arrDelay = (String) stopData.get("arrDelay");
        }
        if (stopData.get("depTime") != null) {
            depTime = (String) stopData.get("depTime");
        }
        if (stopData.get("ddelay") != null) {
            depDelay = (String) stopData.get("ddelay");
        } else if (stopData.get("depDelay") != null) {
            depDelay = (String) stopData.get("depDelay");
        }
        if (stopData.get("platform") != null) {
            platform = ((String) stopData.get("platform")).trim();
        }
        if (stopData.get("newpl") != null) {
            pltext = (String) stopData.get("newpl");
        }
        if (stopData.get("realinfo") != null) {
            info = (String) stopData.get("realinfo");
        }
        if (stopData.get("info") != null) {
            info += " " + (String) stopData.get("info");
        }

        // Empty time strings contain no ':' and so become -1.
        SelectableTextRow item = buildStopoverItem(evaId, name, parseTimeHhmm(arrTime),
                parseTimeHhmm(depTime), arrDelay, depDelay, platform, pltext, info,
                boardStationId, alightStationId, this.stopData, stopIndex);

        // Both vectors are created together so that index i of stopoverPoints belongs to row i.
        if (stopovers == null) {
            stopovers = new Vector();
            stopoverPoints = new Vector();
        }
        stopovers.addElement(item);

        int[] xy = new int[2];
        // A missing coordinate makes parseInt throw NumberFormatException, so the row still gets a
        // null entry and the indexes stay aligned.
        try {
            xy[0] = Integer.parseInt((String) stopData.get("x"));
            xy[1] = Integer.parseInt((String) stopData.get("y"));
        } catch (NumberFormatException e) {
            xy = null;
        }
        stopoverPoints.add(xy);

        // The boarding row is the first row at the boarding station whose departure, as an HHMM
        // value, equals getArrival of the entry; the model is told its index through setStart.
        if (boardStationId == evaId
                && parseTimeHhmm(depTime) == this.stopData.getArrival(stopIndex)) {
            this.stopData.setStart(stopovers.size() - 1, stopIndex);
            boardIndex = stopovers.size() - 1;
        }
        // Only after boarding is found, the first later row at the alighting station becomes the
        // end, passed to the model through setEnd; later matches are ignored because alightIndex
        // is then set.
        if (alightStationId == evaId
                && boardIndex != -1
                && (alightIndex > stopovers.size() - 1 || alightIndex == -1)) {
            this.stopData.setEnd(stopovers.size() - 1, stopIndex);
            alightIndex = stopovers.size() - 1;
        }

    }

    /**
     * The result is an HHMM number (hours*100 + minutes), not minutes since
     * midnight, and a string without ':' gives -1. A value smaller than the first one parsed by
     * this instance gets 2400 added so it sorts after midnight: with "23:50" parsed first, "00:10"
     * becomes 2410. Non-numeric parts throw NumberFormatException.
     */
    public int parseTimeHhmm(String time) {
        // "9:05" gives 905. The first successful parse fixes the reference time for the rest of
        // this instance, including later loads.
        int result = -1;
        if (time.indexOf(':') != -1) {
            int currentTime = (Integer.parseInt(time.substring(0,
                    time.indexOf(':'))) * 100 + Integer
                    .parseInt(time.substring(time
                            .indexOf(':') + 1, time.length())));
            if (firstTimeHhmm == -1) {
                firstTimeHhmm = currentTime;
            }
            result = (this.firstTimeHhmm > currentTime ? currentTime + 2400
                    : currentTime);
        }
        return result;
    }

    @Override
    public void onValueChanged(int newValue) {
        refreshLayouts();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        TimerCallbackTask ttr = new TimerCallbackTask(this);
        refreshTimer = new Timer();
        refreshTimer.schedule(ttr, 60000 - new Date().getTime() % 60000);
    }

    @Override
    public void onShow() {
        super.onShow();
        refreshLayouts();
        TimerCallbackTask ttr = new TimerCallbackTask(this);
        refreshTimer = new Timer();
        refreshTimer.schedule(ttr, 60000 - new Date().getTime() % 60000);
    }

    @Override
    public void onHide() {
        super.onHide();
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Only stores the index; nothing is reloaded, and the cached info box keeps its earlier
     * content.
     */
    public void setStopIndex(int index) {
        this.stopIndex = index;
    }

    /**
     * Takes effect only before the info box is first built by refreshLayouts.
     */
    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }

    @Override
    public void onItemSelected(LocationItem item, int command) {
        if (command == 1) {
            Talnolor.showScreen((Screen) new LayoutPlanScreen(item, this));
        }
    }

    /**
     * Decides whether a parse failure in loadStopoversData shows an error or returns an empty
     * list.
     */
    public void setOffline(boolean offlineMode) {
        offline = offlineMode;
    }
}
