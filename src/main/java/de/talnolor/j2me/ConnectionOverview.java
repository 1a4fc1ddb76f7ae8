/*
 * Shows the connections of one journey request as a selectable list and runs the network work that
 * refreshes it. rebuildItems flattens connectionData into rows in a fixed order: an info box, a
 * footpath row, day headers, one column header, then one row per connection with detail and
 * realtime sub-rows, the earlier and later buttons, and the empty-result row. onCommand and
 * startRealtimeRequest set pendingAction and show a dialog built with this page. run then
 * dispatches on that value: 1 fetches earlier connections, 2 later ones, 3 realtime data, and 4
 * runs a sync. A one-shot timer aimed at the next whole minute is set in onShow and
 * onValueChanged, and highlightNextDeparture marks the first connection not yet departed.
 */
package de.talnolor.j2me;

import de.talnolor.android.WebBugSender;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Image;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Acts as the command listener for its own menu, as the listener of the choice and wait dialogs it
 * creates, and as the Runnable whose run carries out the action stored in pendingAction.
 */
public class ConnectionOverview extends ContentPage implements CommandListener,
                                             IndexListener, ValueListener, ChangeListener, Runnable {
  /**
   * Created on the first rebuild that finds no primary, secondary or fallback source, and reused
   * by later rebuilds of that kind. getInfoBox returns it and is null before that.
   */
  private ChoiceItem fallbackItem;
  /**
   * The dialog of the action in progress: a ChoiceItem for earlier or later pages, a WaitDialog
   * for realtime and sync. run drives its progress through beginSteps, setProgress and endSteps.
   */
  private ExtendedEditor dialog;
  /**
   * Selects the branch of run: 1 earlier page, 2 later page, 3 realtime, 4 sync. It must be set
   * before the dialog that triggers run is shown, and any other value makes run do nothing.
   */
  private int pendingAction;
  /**
   * Reset to the current time at the start of rebuildItems and of highlightNextDeparture.
   * Connections departing at or after it count as not yet gone.
   */
  CalendarDate cutoffTime;
  /**
   * Starts false and is only ever set false here. While false, the product column header is
   * blanked and connection rows get no product text.
   */
  private boolean showExtra = false;
  /**
   * When true, every connection row gets a detail sub-row of section icons and lines, and the
   * product column stays empty even if showExtra is set.
   */
  private boolean showDetails = true;
  /**
   * Column indices of the seven-entry row arrays. Delay texts sit between them at index 1, after
   * departure, and index 3, after arrival. Only kindAb is used by name.
   */
  private final int kindAb = 0;
  private final int kindAn = 1;
  private final int kindUm = 2;
  private final int kindDauer = 3;
  private final int kindProd = 4;
  /**
   * onCommand matches commands by object identity, so each field must keep one instance even where
   * two share a label.
   */
  private Command favoriteCmd = new Command(LocalizedTexts.translate("CMD_FAVORITE"), Talnolor.defaultValue, 7);
  private Command wapCmd = new Command(LocalizedTexts.translate("CMD_WAP"), Talnolor.defaultValue, 5);
  private Command runsCmd = new Command(LocalizedTexts.translate("CMD_RUNS"), Talnolor.defaultValue, 9);
  public Command realtimeCmd = new Command(LocalizedTexts.translate("CMD_ECHTINF"), Command.ACTION, 4);
  private Command tickerCmd=new Command("Ticker",Command.ACTION,10);
  private Command saveCalendarCmd = new Command(LocalizedTexts.translate("CMD_SAVE_CALEN"), Talnolor.defaultValue, 6);
  private Command backConCmd = new Command(LocalizedTexts.translate("CMD_CR_BACKCON"), Command.ACTION, 9);
  /**
   * Shares its label with favoriteCmd but not its behaviour. It stores the request as a favorite
   * with its current time and opens the favorites screen.
   */
  private Command favoriteOffCmd = new Command(LocalizedTexts.translate("CMD_FAVORITE"), Command.ACTION, 10);
  /**
   * Never added to the menu. It is handed to the info box built in rebuildItems, and onCommand
   * flips the favorite state when it arrives.
   */
  private Command favoriteToggleCmd = new Command(LocalizedTexts.translate("CMD_FAVORITE"), Command.ACTION, 10);
  /**
   * Holds the minute timer. onHide cancels it, and onValueChanged cancels it before creating a new
   * one.
   */
  private Timer refreshTimer = null;
  /**
   * Header texts for the seven columns, with empty entries above the two delay columns.
   * rebuildItems may blank entry 6, and nothing in this class restores it.
   */
  private String[] headerLabels = {
      LocalizedTexts.translate("OV_HEAD_AB"), "",
      LocalizedTexts.translate("OV_HEAD_AN"), "",
      LocalizedTexts.translate("OV_HEAD_UM"),
      LocalizedTexts.translate("OV_HEAD_DAUER"),
      LocalizedTexts.translate("OV_HEAD_PROD")
  };
  /**
   * Per-column formats for connection rows. Each has a two-character alignment prefix followed by
   * sample text. The seventh entry belongs to the product column.
   */
  private String[] columnFormatsA = {
      "BR00:00", "BL+00", "BR00:00", "BL+00", "BR00x", "BR100:00", "  "};
  /**
   * Formats for the header row. They differ from columnFormatsA only in the alignment prefix of
   * the two time columns.
   */
  private String[] columnFormatsB = {
      "BL00:00", "BL+00", "BL00:00", "BL+00", "BR00x", "BR100:00", "  "};
  /**
   * Two-column format shared by the optional start and end rows: a name on the left and walking
   * minutes on the right.
   */
  private String[] detailLabels = {" L", " R99 " + LocalizedTexts.translate("OV_MIN")};
  /**
   * Texts of the title row next to the logo. The second entry is cleared in the constructor and at
   * each rebuild.
   */
  private String[] shortLabels = {LocalizedTexts.translate("OV_SHORT"), ""};
  private String[] columnAlign = {"BL", "BR"};
  /**
   * Kept from the last startRealtimeRequest and passed on to JourneyDetailScreen.fetchAllStops
   * during a realtime run.
   */
  private boolean[] hiddenFlags;
  /**
   * Set by startRealtimeRequest. A null value makes run derive the request time from up to ten
   * loaded connections and overwrite this field with it.
   */
  private CalendarDate targetDate = null;
  /**
   * When set, run looks in the fresh realtime span for a connection with the same checksum and
   * opens its details.
   */
  private TimetableModel targetConnection = null;
  /**
   * Property table named "rt". addFootWalkItem parses its "UNKNOWN" entry as a number for the
   * footpath icon.
   */
  private Hashtable rtTexts = null;
  private JourneyRequest query = null;
  private volatile boolean visible = false;
  /**
   * Set to 0 before an earlier-page action and to 1 before a later-page action. The realtime
   * branch of run uses it to pick its window from the start or the end of the list.
   */
  private int scrollDirection = 0;
  /**
   * Shown by the back command, and used as the parent of error dialogs raised during sync.
   */
  private Screen parentDisplay;
  RouteCollection connectionData;
  private Image rtImage;
  /**
   * A single title row with the logo icon, installed once as the header of the page.
   */
  private SelectableTextRow[] overviewItems;
  /**
   * The favorite icon row inside the info box. It stays null until a rebuild with both endpoints
   * set, and onShow and onCommand change only its icon.
   */
  private SelectableTextRow favItem;
  private MenuIcon separatorIcon = null;

  /**
   * Erzeugt die Übersichtsseite
   */
  public ConnectionOverview(RouteCollection connectionCollection, Screen nextPage) {
    parentDisplay = nextPage;
    connectionData = connectionCollection;
    addCommand(okCommand);
    addCommand(backCommand);
    // Request mode 2 gets no favorite commands, and rebuildItems leaves out the earlier button for
    // it as well.
    if (connectionData.getSettings().getRequestMode() != 2) {
      addCommand(favoriteCmd);
      addCommand(favoriteOffCmd);
    }
    addCommand(backConCmd);
    // The realtime command is added when at least one of the realtime server and the app's own
    // server is configured.
    if (!Talnolor.hasRealtimeServer() && !Talnolor.hasTalnolorServer()) {
    } else {
      addCommand(realtimeCmd);
    }
    if(Talnolor.hasWapServer())
        addCommand(wapCmd);
    addCommand(runsCmd);
    // The calendar command is offered only when the PIM optional package reports a version through
    // this system property.
    if (System.getProperty("microedition.pim.version") != null) {
      addCommand(saveCalendarCmd);
    }
    setCommandListener(this);
    focusable = false;
    scrollable = false;

    // The page is made modal only when it cannot scroll and primary data is present.
    if (!canScroll() && (connectionData.getPrimaryData() != null)) {
      modal = true;
    }
    rtImage = null;
    // A missing or unreadable image leaves rtImage null. The icon code in addFootWalkItem then
    // fails inside its own catch and the row goes without an icon.
    try {
      rtImage = Image.load("/rt.png");
    } catch (Exception ex) {
    }
    rtTexts = LocalizedTexts.loadPropertyTable("rt");
    // Builds the one-row header: the logo followed by the short title, recoloured through
    // onRowChanged.
    overviewItems = new SelectableTextRow[1];
    MenuIcon[] icons = new MenuIcon[1];
    icons[0] = new MenuIcon(Talnolor.logoImage);
    overviewItems[0] = new SelectableTextRow(icons, shortLabels, columnAlign);
    overviewItems[0].onRowChanged(0xff0000);
    shortLabels[1] = "";
    setHeaderItems(overviewItems);
    // Placeholder content that stays until the first rebuildItems replaces the whole list.
    showItem(new SelectableTextRow(LocalizedTexts.translate("OV_NOFOUND")));
    try {
      // Loaded when available. A load failure leaves the field null.
      separatorIcon = new MenuIcon(Image.load("/s.png"));
    } catch (Exception ex2) {
      separatorIcon = null;
    }
  }

  /**
   * Rebuilds the list and then selects the connection at the ordinal that indexAfter returns for
   * the given date. The rebuild must come first, because scrolling counts the rows it produces.
   */
  public void showConnection(CalendarDate CalendarDate) {
    rebuildItems();
    scrollToConnection(connectionData.indexAfter(CalendarDate));
  }

  /**
   * Finds the row of the counter-th connection, counting from 0. The first loop skips leading rows
   * that have a non-null mode other than "con", and it also stops at a row without a mode. Each
   * later step moves past the current row and on to the next "con" row. Example: rows info,
   * header, before, con, con, after with counter 1 end on the second "con". A counter past the
   * last connection leaves idx equal to getItemCount().
   */
  private void scrollToConnection(int counter) {
    int idx = 0;
    while (idx < getItemCount() &&
           getItemAt(idx).getSelectMode() != null &&
           !getItemAt(idx).getSelectMode().equals("con")) {
      idx++;
    }
    for (int count = 0; count < counter; count++) {
      idx++;
      while (idx < getItemCount() &&
             !getItemAt(idx).getSelectMode().equals("con")) {
        idx++;
      }
    }
    selectIndex(idx);
  }

  /**
   * Synchronized because both UI commands and run on its own thread call it. It rebuilds every row
   * from connectionData and then passes the old selection index to setTabsAt, so the selection
   * keeps its position rather than following a connection.
   */
  final synchronized void rebuildItems() {
    int oldSel = getSelectedIndex();
    Vector labels2;
    SelectableTextRow item = null;
    Vector labels = new Vector();
    cutoffTime = new CalendarDate();
    shortLabels[1] = "";

    StringBuffer minutes = new StringBuffer();
    JourneyRequest from = connectionData.getSettings();

    // The info box with start, destination and favorite icon, plus the status row below it, is
    // built only when both endpoints are set.
    if (from.getFrom().isEmpty() || from.getTo().isEmpty()) {
    } else {
      favItem = new SelectableTextRow("");
      if (FavoritesScreen.isFavorite(connectionData.getSettings())) {
        favItem.addIcon(new MenuIcon("buttons", "FAV"));
      } else {
        favItem.addIcon(new MenuIcon("buttons", "FAV_OFF"));
      }
      SelectableTextRow unknown = new SelectableTextRow("");
      unknown.addIcon(new MenuIcon("buttons", "UNKNOWN"));
      InfoBoxView infoBoxView = new InfoBoxView(new SelectableTextRow[] {
          new SelectableTextRow(LocalizedTexts.translate("CR_START")),
          new SelectableTextRow(LocalizedTexts.translate("CR_ZIEL")), favItem},
                                                new SelectableTextRow[] {
                                                new SelectableTextRow(from.getFrom().getName()),
                                                new SelectableTextRow(from.getTo().getName()),
                                                unknown}, favoriteToggleCmd, this);
      infoBoxView.setGroup("TA_INFOBOX");
      infoBoxView.setSelectMode("no select");
      labels.addElement(infoBoxView);
      // When fallback data is preferred, the status row carries an offline marker. Otherwise it is
      // an empty bold spacer.
      if (connectionData.isPreferFallback()) {
        item = new SelectableTextRow("- " + LocalizedTexts.translate("OFFLINE") + " -");
      } else {
        item = new SelectableTextRow("");
      }
      item.setBold(true);
      item.setHints(new String[] {" L"});
      item.setSelectMode("no select");
      item.setGroup("TA_LIST_INFO");
      labels.addElement(item);
    }
    // The footpath row, if any, always comes right after the info block and before every
    // connection.
    addFootWalkItem(labels);
    MenuIcon requestPic;
    String requestPicKey;
    boolean changed = false;
    Vector startLabels = new Vector(), endLabels = new Vector();
    // First pass: collects one start and one end text per connection. A section with state 2 at
    // either end is used directly; otherwise the next section inward is used. If any text differs
    // from the requested endpoint names, changed becomes true, and every connection then gets
    // start and end sub-rows in the second pass.
    for (int i = 0; i < connectionData.getSize(); i++) {
      TimetableModel tr = connectionData.getItem(i);
      String tmp = tr.getTimeAt(0);
      if (tr.getState(0) == 2) {
      } else {
        tmp = tr.getTimeAt(1);
      }
      String tmp2 = tr.getDuration(tr.getSectionCount() - 1);
      if (tr.getState(tr.getSectionCount() - 1) == 2) {
      } else {
        tmp2 = tr.getDuration(tr.getSectionCount() - 2);
      }
      changed |= !tmp.equals(from.getFrom().getName()) ||
          !tmp2.equals(from.getTo().getName());
      startLabels.addElement(tmp);
      endLabels.addElement(tmp2);

    }
    // With no primary, secondary or fallback source at all, the reusable fallbackItem stands in
    // the list instead of any empty-result row.
    if ( (connectionData.getPrimaryData() != null) ||
        (connectionData.hasSecondarySource() || connectionData.hasFallbackSource())) {
    } else {
      if (fallbackItem == null) {
        fallbackItem = new ChoiceItem(null, null, "");
      }
      fallbackItem.setListener(this);
      fallbackItem.setSelectMode("no select");
      labels.addElement(fallbackItem);
    }
    // The earlier button appears only when connections exist and the request mode is not 2.
    if (connectionData.getSize() == 0 ||
        connectionData.settings.getRequestMode() == 2) {
    } else {
      SelectableTextRow upDown = new SelectableTextRow(new MenuIcon("buttons", "EALIER"),
                                     LocalizedTexts.translate("CON_BEFORE"));
      upDown.setSelectMode("before");
      upDown.setGroup("TA_UP_DOWN");
      labels.addElement(upDown);
    }
    // minDate starts at 0, so a day header appears only when a connection's day index differs from
    // the one before it. Example: day indices 0, 0, 1 give a single header, placed before the
    // third connection.
    int minDate = 0;
    boolean browseMode = false;
    for (int i = 0; i < connectionData.getSize(); i++) {
      labels2 = new Vector();
      SelectableTextRow leg;
      int[] colors = new int[] {0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff};
      TimetableModel tr = connectionData.getItem(i);
      if (minDate != tr.getCurrentIndex()) {
        minDate = tr.getCurrentIndex();
        item = new SelectableTextRow(LocalizedTexts.formatDay(minDate));
        item.setSelectMode("no select");
        item.setGroup("TA_LIST_INFO");
        item.setLabelColors(new int[] {0xe9631f});
        labels.addElement(item);
      }
      // The column header is added once, before the first connection and after that connection's
      // day header if it has one.
      if (browseMode == false) {
        item = new SelectableTextRow(null, headerLabels, columnFormatsB);
        item.setSelectMode("no select");
        item.setGroup("TA_LIST_INFO");
        // If the header is wider than the page or products are hidden, the product column is
        // switched off and its header text blanked. Every later row then has an empty seventh
        // column.
        if (item.getMinWidth() > getWidth() || !showExtra) {
          showExtra = false;
          headerLabels[6] = "";
        }
        labels.addElement(item);
        browseMode = true;
      }
      // A value of -1 means no delay is known, and the delay column stays empty.
      int deviationAbs = -1;
      int deviationAn = -1;
      if (!tr.isLoaded()) {
      } else {
        // Departure delay: find the first section with state 2 and compare its realtime and
        // scheduled times, both in HHMM, after converting them to minutes of the day. Example:
        // realtime 1007 and scheduled 958 give 607 − 598 = 9 before normalizeDelay. Loaded items
        // are cast to RealtimeConnection, so every loaded item must be one.
        int pos = 0;
        while (pos < tr.getSectionCount() && tr.getState(pos) != 2) {
          pos++;
        }
        if (pos < tr.getSectionCount()) {
          deviationAbs = ( (RealtimeConnection) tr).getRealtimeTime(pos, true);
          if (deviationAbs >= 0) {
            int soll = tr.getArrival(pos);
            deviationAbs = TextCodec.normalizeDelay( (deviationAbs / 100) * 60 +
                                        deviationAbs % 100 - ( (soll / 100) * 60 + soll % 100));
          }
        }
        // Arrival delay: scan backwards for the last section with state 2. If no section has that
        // state, pos ends at -1 and no arrival delay is set.
        pos = tr.getSectionCount() - 1;
        while (pos >= 0 && tr.getState(pos) != 2) {
          pos--;
        }
        if (pos >= 0) {
          deviationAn = ( (RealtimeConnection) tr).getRealtimeTime(pos, false);
          if (deviationAn >= 0) {
            int soll = tr.getTrack(pos);
            // Same HHMM-to-minutes conversion as the departure delay. Both the scheduled and the
            // realtime side come from the last type-2 section found above.
            deviationAn = TextCodec.normalizeDelay( (deviationAn / 100) * 60 +
                                       deviationAn % 100 - ( (soll / 100) * 60 + soll % 100));
          }
        }
      }
      // Seven texts of one connection row: departure, departure delay, arrival, arrival delay,
      // changes, duration and products.
      String[] labels3 = new String[7];
      labels3[kindAb] = LocalizedTexts.formatTime(tr.getArrival(0));
      // A known delay is shown as, for example, "+9", and only its column gets the colour from
      // delayColor. The other columns stay white.
      if (deviationAbs >= 0) {
        labels3[1] = "+" + deviationAbs;
        colors[1] = TextCodec.delayColor(deviationAbs);
      } else {
        labels3[1] = "";
      }
      labels3[2] = LocalizedTexts.formatTime(tr.getTrack(tr.getSectionCount() - 1));
      if (deviationAn >= 0) {
        labels3[3] = "+" + deviationAn;
        colors[3] = TextCodec.delayColor(deviationAn);
      } else {
        labels3[3] = "";
      }
      // Shows for example "2x" for two changes, and "-" for a connection without changes.
      if (tr.getChangeCount() != 0) {
        labels3[4] = "" + tr.getChangeCount() + "x";
      } else {
        labels3[4] = "-";
      }
      labels3[5] = LocalizedTexts.formatTimeDetailed(tr.getDuration(), true);
      if (showExtra && !showDetails) {
        labels3[6] = tr.getProducts();
      } else {
        labels3[6] = "";
      }
      item = new SelectableTextRow(null, labels3, columnFormatsA);
      item.onSpacingChanged(1);
      item.setLabelColors(colors);
      // Detail sub-row: icons placed at text positions, one for each section with state 2 and for
      // a visible state-1 section at either end of the journey.
      if (showDetails) {
        Vector labels4 = new Vector();
        Vector nextHints = new Vector();
        Vector nextIcons = new Vector();
        Vector positions = new Vector();
        for (int pos = 0; pos < tr.getSectionCount(); pos++) {
          boolean isHidden = false;
          if (tr instanceof RealtimeConnection) {
            Hashtable hiddens = ( (RealtimeConnection) tr).getAttributes(pos);
            if ( (hiddens != null) && (hiddens.get("Hide") != null) &&
                hiddens.get("Hide").equals("1")) {
              isHidden = true;
            }
          }
          if (tr.getState(pos) == 2 ||
              (tr.getState(pos) == 1 && isHidden == false &&
               (pos == 0 || pos == tr.getSectionCount() - 1))) {
            // Each icon records the current text count as its position, before any text for that
            // section is added. If one icon fails, every icon is dropped and the scan stops,
            // keeping only the texts gathered so far.
            try {
              nextIcons.addElement(TextCodec.sectionIcon(tr, pos, true));
              positions.addElement(new Integer(labels4.size()));
            } catch (Exception ex3) {
              nextIcons = new Vector();
              positions = new Vector();
              break;
            }
            // Texts: the line for a state-2 section, an empty string for a final walk, and the
            // departure time of the first state-2 section for an initial walk. Example: walk, S1,
            // walk gives "09:58", "S1" and "" with icons at 0, 1 and 2. An initial walk with no
            // state-2 section after it adds an icon but no text.
            if (tr.getState(pos) == 2) {
              labels4.addElement(tr.getLine(pos));
              nextHints.addElement(" L");

            } else if (tr.getState(pos) == 1 && pos == tr.getSectionCount() - 1) {
              labels4.addElement("");
              nextHints.addElement(" L");
            } else if (tr.getState(pos) == 1 && pos == 0) {
              int pos2 = 0;
              while (pos2 < tr.getSectionCount() && tr.getState(pos2) != 2) {
                pos2++;
              }
              if (pos2 < tr.getSectionCount()) {
                labels4.addElement(LocalizedTexts.formatTime(tr.getArrival(pos2)));
                nextHints.addElement(" L");

              }
            }
          }
        }
        String[] labels5 = new String[labels4.size()];
        labels4.copyInto(labels5);
        String[] hints=new String[nextHints.size()];
        nextHints.copyInto(hints);
        leg = new SelectableTextRow(null, labels5, hints);
        leg.setGroup("TA_CONNECTION_MIDDLE");
        int[] posArr = new int[positions.size()];
        for (int p = 0; p < positions.size(); p++) {
          posArr[p] = ( (Integer) positions.elementAt(p)).intValue();
        }
        MenuIcon[] icons = new MenuIcon[nextIcons.size()];
        nextIcons.copyInto(icons);
        leg.setIconsAndPositions(icons, null, posArr);
        leg.setBold(true);
        labels2.addElement(leg);
        // When any connection's end texts differ from the request, its start and end sub-rows
        // follow the detail row. Walking minutes such as "5 min" fill the right column only when
        // the end section has state 1 and the minutes are not negative.
        if (changed) {
          String startLabel = (String) startLabels.elementAt(i);
          String[] labels6 = new String[] {startLabel, ""};
          boolean isHidden = false;
          if (tr instanceof RealtimeConnection) {
            Hashtable hiddens = ( (RealtimeConnection) tr).getAttributes(0);
            if ( (hiddens != null) && (hiddens.get("Hide") != null) &&
                hiddens.get("Hide").equals("1")) {
              isHidden = true;
            }
          }
          // The start row shows minutes only when the first section has state 1 and is not marked
          // hidden. Its icon is added only when a minute text exists.
          if (tr.getState(0) == 1 && isHidden == false) {
            int tmpTime = tr.getWalkMinutes(0);
            if (tmpTime >= 0) {
              labels6[1] = tmpTime + " " + LocalizedTexts.translate("OV_MIN");
            }
          }

          leg = new SelectableTextRow(null, labels6, detailLabels);
          leg.setBold(true);
          if (labels6[1].length() != 0) {
            try {
              requestPic = TextCodec.sectionIcon(tr, 0, true);
              leg.setIconsAndPositions(new MenuIcon[] {requestPic}, null,
                                       new int[] {1});
            } catch (Exception ex4) {
            }
          }
          leg.setGroup("TA_CONNECTION_MIDDLE");
          labels2.addElement(leg);
          // The end row uses the collected end text. Minutes come from the last section when its
          // state is 1.
          startLabel = (String) endLabels.elementAt(i);
          labels6 = new String[] {startLabel, ""};
          isHidden = false;
          if (tr instanceof RealtimeConnection) {
            Hashtable hiddens = ( (RealtimeConnection) tr).getAttributes(tr.getSectionCount() - 1);
            if ( (hiddens != null) && (hiddens.get("Hide") != null) &&
                hiddens.get("Hide").equals("1")) {
              isHidden = true;
            }

          }
          if (tr.getState(tr.getSectionCount() - 1) == 1) {
            int tmpTime = tr.getWalkMinutes(tr.getSectionCount() - 1);
            if (tmpTime >= 0) {
              labels6[1] = tmpTime + " " + LocalizedTexts.translate("OV_MIN");
            }

          }
          leg = new SelectableTextRow(null, labels6, detailLabels);
          leg.setBold(true);
          if (labels6[1].length() != 0) {
            try {
              requestPic = TextCodec.sectionIcon(tr, tr.getSectionCount() - 1, true);
              leg.setIconsAndPositions(new MenuIcon[] {requestPic}, null,
                                       new int[] {1});
            } catch (Exception ex5) {
            }
          }
          leg.setGroup("TA_CONNECTION_MIDDLE");
          labels2.addElement(leg);
        }
      }
      // Realtime sub-rows are added only when secondary data exists and the connection has been
      // loaded.
      String rtBild = null;
      if (connectionData.getSecondaryData() != null) {
        requestPicKey = "UNKNOWN";
        if (tr.isLoaded()) {
          // Alternative state 2 adds a "has alternative" row and state 1 an "is alternative" row.
          // Any other value adds none.
          int alt = ( (RealtimeConnection) tr).getAlternativeState();
          if (alt == 2) {
            rtBild = LocalizedTexts.translate("RT_HASALT");
            requestPicKey = "hasalt";
          } else if (alt == 1) {
            rtBild = LocalizedTexts.translate("RT_ISALT");
            requestPicKey = "isalt";
          }
          if (rtBild != null) {

            leg = new SelectableTextRow(new MenuIcon("rt", requestPicKey), rtBild);
            leg.setBold(true);
            leg.setHints(new String[] {" L"});
            leg.setGroup("TA_CONNECTION_MIDDLE");
            labels2.addElement(leg);
            rtBild = null;
          }

          // A total of -2 adds a row with the cancel icon and a total of 5 one with the "tolate"
          // icon. Other values add no row.
          int aNgeschlossen = tr.getTotal();
          if (aNgeschlossen == -2 && tr.hasCancellation()) {
            rtBild = LocalizedTexts.translate("HAS_RTINFO");
            requestPicKey = "cancel";
          } else if (aNgeschlossen == -2) {
            rtBild = LocalizedTexts.translate("HAS_RTINFO");
            requestPicKey = "cancel";
          } else if (aNgeschlossen == 5) {
            rtBild = LocalizedTexts.translate("HAS_RTINFO");
            requestPicKey = "tolate";
          }
          if (rtBild != null) {
            leg = new SelectableTextRow(new MenuIcon("rt", requestPicKey), rtBild);
            leg.setBold(true);
            leg.setHints(new String[] {" L"});
            leg.setGroup("TA_CONNECTION_MIDDLE");
            labels2.addElement(leg);
          }

          // Message rows follow a chain through getType, starting at getType(0) and ending when it
          // returns 0. Each product and destination pair gets at most one row, keyed by the
          // trimmed product text joined to the destination. A failure skips that pair only.
          boolean addIcons = ( (RealtimeConnection) tr).hasMessages();
          if (addIcons) {
            Hashtable known = new Hashtable();
            int pos = tr.getType(0);
            while (pos != 0) {
              if (!known.containsKey(tr.getProduct(pos).trim() + tr.getDestination(pos))) {
                try {
                  requestPicKey = tr.getDestination(pos);
                  requestPic = new MenuIcon("rt", requestPicKey);
                  leg = new SelectableTextRow(requestPic, tr.getProduct(pos).trim());
                  leg.setHints(new String[] {" L"});
                  leg.setBold(true);
                  leg.setGroup("TA_CONNECTION_MIDDLE");
                  labels2.addElement(leg);
                  known.put(tr.getProduct(pos).trim() + tr.getDestination(pos), "");
                } catch (Exception ex2) {
                }
              }
              pos = tr.getType(pos);
            }
          }
        }
      }
      SelectableTextRow[] labels9 = new SelectableTextRow[labels2.size()];
      labels2.copyInto(labels9);
      // The last sub-row is regrouped as the bottom of the block, so at least one sub-row must
      // exist. The detail row supplies one whenever showDetails is set.
      labels9[labels9.length - 1].setGroup("TA_CONNECTION_BOTTOM");
      item.setSubRows(labels9);
      // The tag links the row to its connection. onCommand, the details screen and
      // highlightNextDeparture all read it back.
      item.setTag(tr);
      item.setSelectMode("con");
      item.setGroup("TA_CONNECTION_TOP");
      labels.addElement(item);
    }
    if (connectionData.getSize() == 0) {
    } else {
      SelectableTextRow upDown = new SelectableTextRow(new MenuIcon("buttons", "LATER"),
                                     LocalizedTexts.translate("CON_AFTER"));
      upDown.setSelectMode("after");
      upDown.setGroup("TA_UP_DOWN");
      labels.addElement(upDown);
    }
    // The button that calls the other server needs a configured p2w server, no valid stored
    // timetable for the request, and a secondary source.
    if (!Talnolor.hasP2wServer() || TimetableStore.isValid(from, null) || !connectionData.hasSecondarySource()) {
    } else {
      SelectableTextRow sep = new SelectableTextRow("");
      sep.setSelectMode("no select");
      sep.setGroup("TA_SEPARATOR");
      labels.addElement(sep);
      SelectableTextRow p2w = new SelectableTextRow(new MenuIcon("buttons", "OTHERS"),
                                  LocalizedTexts.translate("CALL_P2W"));
      p2w.setSelectMode("p2w");
      p2w.setGroup("TA_BUTTON_TYPE2");
      labels.addElement(p2w);
    }
    // With no connections, the commands that need a selected connection are removed. This class
    // never adds them back on a later rebuild.
    if (connectionData.getSize() == 0) {
      removeCommand(wapCmd);
      removeCommand(favoriteCmd);
      removeCommand(realtimeCmd);
      removeCommand(runsCmd);
      removeCommand(saveCalendarCmd);
    }
    // The "nothing found" row appears only when some data source exists. Without any source,
    // fallbackItem takes its place.
    if ( (connectionData.getPrimaryData() != null) ||
        (connectionData.hasSecondarySource() || connectionData.hasFallbackSource())) {
      if (connectionData.getSize() == 0) {
        item = new SelectableTextRow(LocalizedTexts.translate("OV_NOFOUND"));
        item.setGroup("TA_EMPTY");
        labels.addElement(item);
      }
    }

    SelectableTextRow[] labels7 = new SelectableTextRow[labels.size()];
    labels.copyInto(labels7);
    // The rows replace the page content at the old selection index. The highlight is then
    // recomputed for the new rows.
    setTabsAt(labels7, oldSel);
    highlightNextDeparture();

  }

  /**
   * Walks the rows in order, clearing the highlight of each connection row until it finds the
   * first one whose departure, in minutes, is at or after now. That row turns red and the walk
   * stops, leaving the rows after it untouched. Rows tagged with something other than a
   * TimetableModel are skipped.
   */
  public void highlightNextDeparture() {
    cutoffTime = new CalendarDate();
    for (int i = 0; i < getItemCount(); i++) {
      SelectableTextRow item = getItemAt(i);
      if (item.getTag() == null || ! (item.getTag() instanceof TimetableModel)) {
      } else {
        item.setHighlighted( -1);
        TimetableModel tr = (TimetableModel) item.getTag();
        if (LocalizedTexts.makeDateTime(tr.getCurrentIndex(), tr.getArrival(0)).getMinutes() >=
            cutoffTime.getMinutes()) {
          item.setHighlighted(0xff0000);
          invalidateView();
          return;
        }
      }

    }
  }

  @Override
  public void onShow() {
    super.onShow();
    visible = true;
    highlightNextDeparture();
    if (favItem != null) {
      if (FavoritesScreen.isFavorite(connectionData.getSettings())) {
        favItem.addIcon(new MenuIcon("buttons", "FAV"));
      } else {
        favItem.addIcon(new MenuIcon("buttons", "FAV_OFF"));
      }
    }
    TimerCallbackTask task = new TimerCallbackTask(this);
    refreshTimer = new Timer();
    // One-shot delay up to the next whole minute. Example: 12,345 ms into the current minute gives
    // 60,000 − 12,345 = 47,655 ms.
    refreshTimer.schedule(task, 60000 - (new Date().getTime()) % 60000);

  }

  @Override
  public void onHide() {
    super.onHide();
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
  }

  @Override
  public void onCommand(Command cmd, Screen source) {
    SelectableTextRow item = getSelectedItem();
    TimetableModel selected = null;
    if (item == null || item.getTag() == null) {
    } else {
      selected = (TimetableModel) item.getTag();
    }
    if (cmd == saveCalendarCmd && selected != null) {
      new CalendarExportTrigger().export(selected, this);
    } else if (cmd == backCommand) {
      Talnolor.showScreen(parentDisplay);
    } else if (cmd == favoriteToggleCmd) {
      String message;
      if (FavoritesScreen.isFavorite(connectionData.getSettings())) {
        FavoritesScreen.setFavorite(connectionData.getSettings(), false);
        favItem.addIcon(new MenuIcon("buttons", "FAV_OFF"));
        message = LocalizedTexts.translate("FAV_OFF");
      } else {
        FavoritesScreen.setFavorite(connectionData.getSettings(), true);
        favItem.addIcon(new MenuIcon("buttons", "FAV"));
        message = LocalizedTexts.translate("FAV_ON");
      }
      BaseMapActivity.activity.runOnUiThread(new ToastShort(this,message));
    } else if (cmd == favoriteOffCmd) {
      FavoritesScreen.setFavorite(connectionData.getSettings(), true);
      Talnolor.showScreen(new FavoritesScreen(0,2,this));
    } else if (cmd == favoriteCmd && selected != null) {
      CalendarDate date;
      // The favorite time is the first departure when isDeparture is set, and the final arrival
      // otherwise.
      if (connectionData.getSettings().isDeparture()) {
        date = LocalizedTexts.makeDateTime(selected.getCurrentIndex(), selected.getArrival(0));
      } else {
        date = LocalizedTexts.makeDateTime(selected.getCurrentIndex(),
                                 selected.getTrack(selected.getSectionCount() - 1));
      }
      connectionData.getSettings().setTime(date);
      FavoritesScreen.setFavorite(connectionData.getSettings(), true);
      Talnolor.showScreen(new FavoritesScreen(0,2,this));
    } else if (cmd == backConCmd) {
      // Starts a return trip by handing the current destination and origin to the request screen,
      // with selection codes 1 and 4.
      Talnolor.requestScreen.onItemSelected(connectionData.getSettings().getTo(), 1);
      Talnolor.requestScreen.onItemSelected(connectionData.getSettings().getFrom(), 4);
    } else if (cmd == runsCmd && selected != null) {
      Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_RUNS"),
          selected.getTitle(), this));
    } else if (cmd == okCommand) {
      // The earlier button. When fallback data is preferred without a fallback source, the
      // collection is asked to extend locally, and an error with the primary data's text is shown
      // if it cannot. With a fallback source, SearchProgressTask is started with 1. Otherwise
      // pendingAction 1 is set and the user is asked before going online.
      if (item != null && item.getSelectMode() != null && item.getSelectMode().equals("before")) {
        if (connectionData.isPreferFallback()) {
          if (!connectionData.hasFallbackSource()) {
            scrollDirection = 0;
            if (connectionData.canLoadEarlier() == false) {
              StringBuffer err = new StringBuffer();
              err.append(LocalizedTexts.translate("OV_NOFOUND")).append(
                  "\n\n");
              err.append(connectionData.getPrimaryData().getErrorText()
                         );
              Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                  err.toString(), this));
            } else {
              rebuildItems();
              scrollToConnection(0);
            }
          } else {
            new SearchProgressTask(this).execute(new Integer[] {1});
          }

        } else {
          pendingAction = 1;
          dialog = new ChoiceItem(null, null, "",true);
          ((ChoiceItem)dialog).setListener(this);
          ((ChoiceItem)dialog).showQuestion(LocalizedTexts.translate("CP2W_ASK_INET"), this, this,true);

        }
      } else if (item != null && item.getSelectMode() != null && item.getSelectMode().equals("after")) {
        // The later button mirrors the earlier one, but selects the last connection after
        // extending, passes 2 to SearchProgressTask, and sets pendingAction 2.
        if (connectionData.isPreferFallback()) {
          if (!connectionData.hasFallbackSource()) {
            scrollDirection = 1;
            if (connectionData.canLoadLater() == false) {
              StringBuffer err = new StringBuffer();
              err.append(LocalizedTexts.translate("OV_NOFOUND")).append(
                  "\n\n");
              err.append(connectionData.getPrimaryData().getErrorText()
                         );
              Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                  err.toString(), this));
            } else {
              rebuildItems();
              scrollToConnection(connectionData.getSize() - 1);
            }
          } else {
            new SearchProgressTask(this).execute( new Integer[] {2});
          }
        } else {
          pendingAction = 2;
          dialog = new ChoiceItem(null, null, "",true);
          ((ChoiceItem)dialog).setListener(this);
          ((ChoiceItem)dialog).showQuestion(LocalizedTexts.translate("CP2W_ASK_INET"), this, this,true);
        }
      } else if(item!=null && item.getSelectMode() != null && item.getSelectMode().equals("sync")){
          // The sync button: pendingAction 4 is set before the wait dialog is shown, so run takes
          // the sync branch.
          pendingAction=4;
          dialog=new WaitDialog(LocalizedTexts.translate("CP2W_ASK_INET"), this, this);
          Talnolor.showScreen( (WaitDialog)dialog);
      } else if (item != null && item.getSelectMode() != null && item.getSelectMode().equals("p2w")) {
        // Sends the same request again with server type 1, using a new request screen.
        JourneyRequest from = connectionData.getSettings();
        from.setServerType(1);
        new ConnectionRequest(from, new ConnectionRequestScreen(), 20);
      } else if (selected != null) {
        // Any other tagged row, including the footpath row, opens the details screen of its
        // connection.
        Talnolor.showScreen(new JourneyDetailScreen(selected, connectionData, this));
      }

    } else if (cmd == wapCmd && selected != null) {
      TimetableModel tr = (TimetableModel) getSelectedItem().getTag();
      openTicketUrl(dialog,  tr, this);
    } else if (cmd == realtimeCmd) {
      // A null date and no connection hint let run derive the realtime request time from the
      // loaded list.
      startRealtimeRequest(null, null, hiddenFlags);
    }

  }

  /**
   * Stores all parameters before the wait dialog is shown, because run reads them when it
   * executes. A non-null trainHint makes run open that connection's details after the update.
   */
  void startRealtimeRequest(CalendarDate date, TimetableModel trainHint, boolean[] hiddenFlags) {
    pendingAction = 3;
    targetDate = date;
    targetConnection = trainHint;
    this.hiddenFlags = hiddenFlags;
    dialog = new WaitDialog(LocalizedTexts.translate("RT_ASK_INET"), this, this);
    Talnolor.showScreen( (WaitDialog)dialog);
  }

  /**
   * Adds one row for the primary route, if any, with its walking minutes and a singular unit when
   * the count is 1. Example: "footpath 5 min". Negative minutes leave only the label. The icon
   * lookup may fail on a missing image or table entry, and the row is then added without an icon.
   */
  public void addFootWalkItem(Vector labels) {
    TimetableModel footWalk = connectionData.getPrimaryRoute();
    if (footWalk != null) {
      String s = LocalizedTexts.translate("OV_FUSSWEG");
      int mins = footWalk.getWalkMinutes(0);
      if (mins >= 0) {
        s = s + " " + mins + " ";
        if (mins == 1) {
          s += LocalizedTexts.translate("DET_1MIN");
        } else {
          s += LocalizedTexts.translate("DET_MIN");
        }
      }
      SelectableTextRow item = new SelectableTextRow(s);
      item.onSelectionChanged(0xe7e7e7);
      item.setSelectMode("iv");
      item.setGroup("TA_LIST_MEMBER");
      item.setTag(footWalk);
      if (connectionData.getSecondaryData() != null) {
        try {
          item.setIcon(new MenuIcon(rtImage,
                                        Integer.parseInt( (String) rtTexts.get(
              "UNKNOWN"))));
        } catch (Exception ex3) {
        }
      }
      labels.addElement(item);
    }
  }

  @Override
  public void onValueChanged(int value) {
    highlightNextDeparture();
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }
    TimerCallbackTask task = new TimerCallbackTask(this);
    refreshTimer = new Timer();
    refreshTimer.schedule(task, 60000 - (new Date().getTime()) % 60000);
  }

  /**
   * Builds the ticket URL from configuration: server and document, client parameters, then the
   * numbered key and value pairs starting at 0 until a value key is missing. Example: VAL_0 and
   * VAL_1 set and VAL_2 absent add two pairs. Start, destination and time come from the ticket
   * range. Without a range nothing is opened.
   */
  public static void openTicketUrl(ExtendedEditor dialog, TimetableModel selected, Screen screen) {
    UrlBuilder sb = new UrlBuilder((String)Talnolor.config.get("URL_TICKET_SERVER"),(String)Talnolor.config.get("URL_TICKET_DOCUMENT"));
    Talnolor.addClientParams(sb);
    int cntr=0;
    while(Talnolor.config.containsKey("URL_TICKET_VAL_"+cntr)){
        sb.addParam((String)Talnolor.config.get("URL_TICKET_KEY_"+cntr),(String)Talnolor.config.get("URL_TICKET_VAL_"+cntr));
        cntr++;
    }
    int[] range = selected.getTicketRange();
    if (range != null) {
        sb.addParam((String)Talnolor.config.get("URL_TICKET_START"),""+selected.getExtra(range[0]));
        sb.addParam((String)Talnolor.config.get("URL_TICKET_ZIEL"),""+selected.getOffset(range[1]));
        sb.addParam((String)Talnolor.config.get("URL_TICKET_TIME"),LocalizedTexts.formatDateTimeKey(LocalizedTexts.makeDateTime(selected.getCurrentIndex(), selected.getArrival(range[0]))));
        // Language placeholders are replaced in the built URL before the vehicle parameter is
        // appended. The vehicle string and the trailing "&" are added without that replacement.
        String url=LocalizedTexts.replaceLangPlaceholders(sb.build())+(String)Talnolor.config.get("URL_TICKET_VHIN")+"="+buildVehicleString( selected) + "&";
        new TicketProfileForm(url,screen).openWap();
    }

  }

    @Override
    public void run() {
        if(pendingAction==3){
            // Realtime branch. Without a target date it takes a window of at most ten connections.
            // Example with 25 connections: direction 1 uses items 15 to 24, and direction 0 uses
            // items 0 to 10.
            dialog.beginSteps(4);
            CalendarDate latestDate=null;
            if (targetDate == null) {
                int start,end;
                if (scrollDirection == 1) {
                    start = Math.max(0, connectionData.getSize() - 10);
                    end = connectionData.getSize() - 1;
                } else {
                    start = 0;
                    end = Math.min(10, connectionData.getSize() - 1);
                }
                TimetableModel c = null;
                // When isDeparture is set, the window is bounded by departures, with targetDate
                // first and latestDate last. Otherwise arrivals are used, and the roles swap:
                // targetDate comes from the end item and latestDate from the start item.
                if (connectionData.getSettings().isDeparture()) {
                    c = connectionData.getItem(start);
                    targetDate = LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getArrival(0));

                    c = connectionData.getItem(end);
                    latestDate = LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getArrival(0));

                } else {
                    c = connectionData.getItem(start);
                    latestDate = LocalizedTexts.makeDateTime(c.getCurrentIndex(),
                                                   c.getTrack(c.getSectionCount() - 1));
                    c = connectionData.getItem(end);
                    targetDate = LocalizedTexts.makeDateTime(c.getCurrentIndex(),
                            c.getTrack(c.getSectionCount() - 1));

                }
            }
            DataFile db;
            // A null result skips every list update, and only the web bug is sent.
            db = ConnectionRequest.requestConnections(dialog, connectionData.getSettings(), this, targetDate);
            ConnectionSpan ts;
            if (db != null) {
                dialog.setProgress(1);
                ts = new ConnectionSpan(connectionData.getSettings(), db, targetDate);
                // Keeps fetching follow-up pages until the fetched span reaches latestDate. With
                // isDeparture set, that means its last time is not before latestDate. Otherwise
                // it means its first time is not after latestDate. A null page ends the run here
                // without touching the list.
                while (latestDate != null &&
                       ( (connectionData.getSettings().isDeparture() &&
                          ts.getLastTime().getMinutes() < latestDate.getMinutes()) ||
                        (!connectionData.getSettings().isDeparture() &&
                         ts.getFirstTime().getMinutes() > latestDate.getMinutes()))) {
                    db = ConnectionRequest.requestNextPage(dialog, db.getCaption(),
                                      db.getStartId(), db.getNote(),
                                      connectionData.getSettings().isDeparture(), this);
                    if (db == null) {
                        return;
                    }
                    ts = new ConnectionSpan(connectionData.getSettings(), db, targetDate);
                }
                ts.isWithin(targetDate);
                TimetableModel hit = null;
                // Looks for the target connection in the fresh span by checksum, skipping entries
                // that have alternative state 2. Any exception during the scan ends run with the
                // list unchanged.
                if (targetConnection != null) {
                    try {
                        for (int i = 0; i < ts.getCount(); i++) {
                            RealtimeConnection cur = (RealtimeConnection)ts.getItem(i);
                            if (cur.getChecksum().equals(targetConnection.getChecksum()) && cur.getAlternativeState() != 2) {
                                hit = cur;
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        return;
                    }
                }
                // The new span becomes the secondary source and fallback is no longer preferred.
                // The collection is asked to cover the request time, and the list is rebuilt with
                // the first connection selected.
                connectionData.setSecondarySource(ts);
                connectionData.setPreferFallback(false);
                connectionData.covers(targetDate);
                dialog.setProgress(2);
                rebuildItems();
                scrollToConnection(0);
                // If the target connection is not in the new span, its old instance is shown
                // instead.
                if (hit == null && targetConnection != null) {
                    hit = targetConnection;
                }
                dialog.setProgress(3);
                ContentPage screen;
                if (hit == null) {
                    screen = this;
                } else {
                    JourneyDetailScreen details = new JourneyDetailScreen(hit,
                            connectionData, this);
                    screen = details;
                    // When fetchAllStops returns true, run ends here, and neither the summary nor
                    // the web bug follows.
                    if (details.fetchAllStops(dialog, hiddenFlags)) {
                        return;
                    }
                }

                // Summary text: a level message from the span, a note on whether entries exist,
                // then each entry's short name in bold and its long name unless that is "---".
                StringBuffer sb = new StringBuffer("");
                sb.append("<br>");
                int level = ts.getMaxLevel();
                sb.append(LocalizedTexts.translate("RT_MSG_" + level)).append(", ");
                sb.append(db.hasEntries() ? LocalizedTexts.translate("RT_HIM_1") :
                          LocalizedTexts.translate("RT_HIM_0")).append("<br><br>");
                boolean multi = db.listEntries().hasMoreElements();
                Enumeration e = db.listEntries();
                while (e.hasMoreElements()) {
                    int aTime = ( (Integer) e.nextElement()).intValue();
                    sb.append("<b>").append(db.getShortNameAt(aTime)).append("</b><br>");
                    String tmp = db.getLongNameAt(aTime);
                    if (tmp.equals("---")) {
                    } else {
                        sb.append(tmp).append("<br>");
                    }
                    sb.append("<br>");
                }

                dialog.endSteps();
                // With entries, a message dialog is shown over the target screen. Without entries,
                // the screen is shown and a toast gives the summary with each "<br>" turned into a
                // newline.
                if (multi) {
                    Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("RT_GEFINFO"),
                            sb.toString(), screen));
                } else {
                    Navigator.getInstance(Talnolor.instance).setCurrent(screen);
                    final String strHtmlText = sb.toString().replace("<br>", "\n");
                    BaseMapActivity.activity.runOnUiThread(new ToastLong(this,strHtmlText));
                }

            }
            // Sent after every realtime run that does not return early, including runs whose first
            // request failed.
            WebBugSender.sendWebBug(3);
        }else if (pendingAction == 1) {
            // Earlier page. d is the first connection's departure. With a p2w server, a failed
            // sync ends run. After a successful one, the stored timetable valid for d becomes the
            // primary source, and an error loading it shows a message over parentDisplay and ends
            // run.
            dialog.beginSteps(5);
            TimetableModel ERFirst = connectionData.getItem(0);
            CalendarDate d = LocalizedTexts.makeDateTime(ERFirst.getCurrentIndex(),
                    ERFirst.getArrival(0));
            if (Talnolor.hasP2wServer()) {
                SyncForm syncForm = new SyncForm(parentDisplay);
                StringBuffer visibleResult = new StringBuffer();
                if (syncForm.performSync(dialog, this,
                                         connectionData.getSettings(), visibleResult)) {
                    dialog.setProgress(1);
                    JourneyRequest t = connectionData.getSettings();
                    if (SyncForm.hasRequest(t.getFrom().getName(), t.getTo().getName())) {
                        String time = SyncForm.getRequestTime(t.getFrom().getName(), t.getTo().getName());
                        String timeText = LocalizedTexts.translate("CONN_REQ_HINT_P2W_1") + " " + time + " " +
                                          LocalizedTexts.translate("CONN_REQ_HINT_P2W_2");
                        dialog.setText(timeText);
                    }
                    if (TimetableStore.isValid(t, d)) {
                        NewsFeedModel rqTrainDat = null;
                        try {
                            rqTrainDat = new NewsFeedModel(t);
                        } catch (Throwable ex) {
                            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                                    ex.getMessage(), parentDisplay));
                            return;
                        }
                        connectionData.setPrimarySource(rqTrainDat);
                    } else {
                    }
                } else {

                    return;
                }
            }
            dialog.setProgress(2);
            // A note of "---" is sent as null. The false flag selects the page before the current
            // span, and a null result leaves the list unchanged.
            String note = connectionData.getSecondaryData().getNote();
            if (note.equals("---")) {
                note = null;
            }
            DataFile secData = ConnectionRequest.requestNextPage(dialog,
                    connectionData.getSecondaryData().
                    getCaption(),
                    connectionData.getSecondaryData().getStartId(),
                    note,
                    false,
                    this);
            if (secData != null) {
                dialog.setProgress(3);
                ConnectionSpan ts = new ConnectionSpan(connectionData.getSettings(),
                        secData, null);
                connectionData.setSecondarySource(ts);
                // Installs the new span and extends coverage to d, then rebuilds, selects the
                // first connection and shows this page again.
                connectionData.covers(d);
                dialog.setProgress(4);
                rebuildItems();
                scrollToConnection(0);
                dialog.endSteps();
                Talnolor.showScreen(ConnectionOverview.this);
            } else {
            }
        } else if (pendingAction == 2) {
            // Later page. It follows the earlier branch, with d again taken from the first
            // connection's departure. The page request passes true, and the list ends with the
            // last connection selected.
            dialog.beginSteps(5);
            CalendarDate d;
            TimetableModel ERLast = connectionData.getItem(0);
            d = LocalizedTexts.makeDateTime(ERLast.getCurrentIndex(),
                    ERLast.getArrival(0));
            if (Talnolor.hasP2wServer()) {
                SyncForm syncForm = new SyncForm(parentDisplay);
                StringBuffer visibleResult = new StringBuffer();
                if (syncForm.performSync(dialog, this,
                                         connectionData.getSettings(), visibleResult))
                {
                    JourneyRequest t = connectionData.getSettings();
                    if (SyncForm.hasRequest(t.getFrom().getName(), t.getTo().getName())) {
                        String time = SyncForm.getRequestTime(t.getFrom().getName(), t.getTo().getName());
                        String timeText = LocalizedTexts.translate("CONN_REQ_HINT_P2W_1") + " " + time + " " +
                                          LocalizedTexts.translate("CONN_REQ_HINT_P2W_2");
                        dialog.setText(timeText);
                    }
                    dialog.setProgress(1);
                    if (TimetableStore.isValid(t, d)) {
                        NewsFeedModel rqTrainDat = null;
                        try {
                            rqTrainDat = new NewsFeedModel(t);
                        } catch (Throwable ex) {
                            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                                    ex.getMessage(), parentDisplay));
                            return;
                        }
                        connectionData.setPrimarySource(rqTrainDat);
                    } else {

                    }
                }
                else {
                    return;
                }
            }
            dialog.setProgress(2);
            String note = connectionData.getSecondaryData().getNote();
            if (note.equals("---")) {
                note = null;
            }
            DataFile secData = ConnectionRequest.requestNextPage(dialog,
                    connectionData.getSecondaryData().
                    getCaption(),
                    connectionData.getSecondaryData().getStartId(),
                    note,
                    true,
                    this);
            if (secData != null) {
                dialog.setProgress(3);
                ConnectionSpan ts = new ConnectionSpan(connectionData.getSettings(),
                        secData, null);
                connectionData.setSecondarySource(ts);
                connectionData.covers(d);
                dialog.setProgress(4);
                rebuildItems();
                scrollToConnection(connectionData.getSize() - 1);
                dialog.endSteps();
                Talnolor.showScreen(ConnectionOverview.this);
            } else {

            }
        }else if(pendingAction==4){
            // Sync branch. The coverage range runs from the first to the last connection, as the
            // existing comment describes. Server type 1 is set on the request before syncing.
            dialog.beginSteps(1);
            CalendarDate earliestDate;
            CalendarDate latestDate;
            // The range handed to coversRange is bounded by departures when isDeparture is set,
            // and by arrivals otherwise. The list must not be empty.
            if (connectionData.getSettings().isDeparture()) {
                TimetableModel c = connectionData.getItem(0);
                earliestDate = LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getArrival(0));
                c = connectionData.getItem(connectionData.getSize() - 1);
                latestDate = LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getArrival(0));
            } else {
                TimetableModel c = connectionData.getItem(0);
                earliestDate = LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getTrack(c.getSectionCount() - 1));
                c = connectionData.getItem(connectionData.getSize() - 1);
                latestDate= LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getTrack(c.getSectionCount() - 1));
            }
            SyncForm syncForm = new SyncForm(this);
            StringBuffer visibleResult = new StringBuffer();
            JourneyRequest t = connectionData.getSettings();
            t.setServerType(1);
            if (syncForm.performSync(dialog, this, t, visibleResult)) {
                // With a valid stored timetable it becomes the primary source, fallback is
                // preferred, and coverage is set to the saved range. After any successful sync the
                // list is rebuilt and the sync result shown.
                if (TimetableStore.isValid(connectionData.getSettings(), targetDate)) {
                    NewsFeedModel rqTrainDat = null;
                    try {
                        rqTrainDat = new NewsFeedModel(connectionData.getSettings());
                    } catch (Throwable ex) {
                        Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"),
                                ex.getMessage(), parentDisplay));
                        return;
                    }
                    connectionData.setPrimarySource(rqTrainDat);
                    connectionData.setPreferFallback(true);
                    connectionData.coversRange(earliestDate, latestDate);
                } else {
                }
                rebuildItems();
                scrollToConnection(connectionData.getSize() - 1);
                Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_INFO"),
                                       visibleResult.toString(), this));
            }else{}
        }else{
        }
    }

  @Override
  public void onSelected(int r) {
    ScreenContainer errorContainer = null;
    if (r == -1) {
      errorContainer = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"),
                                           LocalizedTexts.translate("CAL_NOSAVED"),
                                           null, null);
    } else if (r == 1) {
      errorContainer = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"),
                                           LocalizedTexts.translate("CAL_SAVED"),
                                           null, null);
    } else if (r == 2) {
      errorContainer = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"),
                                           LocalizedTexts.translate("CAL_TIMEZONE"),
                                           null, null);
    } else {
      errorContainer = new ScreenContainer(LocalizedTexts.translate("CAP_ERROR"),
                                           LocalizedTexts.translate("CAL_PIM_FEHLER"),
                                           null, null);
    }
    errorContainer.setTimeout( -1l);
    Navigator.getInstance(Talnolor.instance).showInContainer(errorContainer, this);
  }

  /**
   * Builds one segment per section in the inclusive ticket range: a type tag (W for state 1, T for
   * state 2, TF otherwise), then extra, offset, departure key, arrival key and the URL-encoded
   * section text, each separated by "$". "§" follows every segment except one for the connection's
   * last section. Example: range 0 to 1 of three sections ends with "§". A null range gives "".
   */
  private static String buildVehicleString(TimetableModel c) {
    int[] range = c.getTicketRange();
    String liStr = "";
    if (range != null) {
      for (int i = range[0]; i <= range[1]; i++) {
        switch (c.getState(i)) {
          default:
            liStr += "TF$";
            break;
          case 1:
            liStr += "W$";
            break;
          case 2:
            liStr += "T$";
            break;
        }
        liStr += c.getExtra(i) + "$";
        liStr += c.getOffset(i) + "$";
        liStr += LocalizedTexts.formatDateTimeKey(LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getArrival(i)));
        liStr += "$";
        liStr += LocalizedTexts.formatDateTimeKey(LocalizedTexts.makeDateTime(c.getCurrentIndex(), c.getTrack(i)));
        liStr += "$";
        liStr += UrlBuilder.urlEncode(c.getSectionText(i));
        if (i != c.getSectionCount() - 1) {
          liStr += "§";
        }

      }
    }
    return liStr;
  }

  @Override
  public void onChanged(boolean ok, int level) {
    if (ok) {
      Talnolor.startRequest(query,this);
    } else {
      Talnolor.showScreen(new TicketProfileForm(query.getMessage(),
                                             this));
    }

  }

  /**
   * Returns the choice item shown when no data source exists. It is null until a rebuild has
   * needed it.
   */
  public ChoiceItem getInfoBox(){
      return fallbackItem;
  }

}
