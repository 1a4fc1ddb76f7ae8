/*
 * Settings page that shows one row per option and reacts to okCommand on a row by opening a
 * sub-list, dialog or form; when that sub-screen reports back, onCommand applies the choice and
 * shows this page again. Options persist in KeyValueStore instances ("CacheP2W", "RT", "HomeInfo",
 * "tilecachesize"), and updateHints reads them back into the row hints whenever the page is shown.
 * Language switch and software update run in run() behind a WaitDialog, with pendingAction
 * selecting the branch. Yes/no answers return through onChanged keyed by a numeric type, and the
 * chosen home location returns through onItemSelected.
 */
package de.talnolor.j2me;

import de.talnolor.android.error.AppException;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.ListScreen;
import de.talnolor.android.map.Defaults;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of settings.
 */
public final class SettingsMenu extends ContentPage implements CommandListener, ItemListener,
    ChangeListener, Runnable {
  /**
   * Language codes in the order of the comma-separated LANGS config entry; this order is the order
   * of the language list, and onCommand uses it to map a chosen label back to its code.
   */
  private Vector languages = new Vector();
  /**
   * Rows are built once and compared by identity with getSelectedItem in onCommand, so each option
   * needs its own instance.
   */
  private final SelectableTextRow langEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_LANG"));
  private final SelectableTextRow timezoneEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_TIMEZONE"));
  private final SelectableTextRow mapEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_MAP"));
  private final SelectableTextRow awOnOffEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_AW_ONOFF"));
  private final SelectableTextRow updateEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_UPDATE"));
  private final SelectableTextRow tileStoreEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_TILESTORE"));
  private final SelectableTextRow resetEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_RESET"));
  private final SelectableTextRow gpsEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_GPS"));
  private final SelectableTextRow homeLocEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_HOMELOC"));

  private final SelectableTextRow ticketProfileEntry = new SelectableTextRow(LocalizedTexts.translate("TICKET_ENTER_PROFILE"));

  private final SelectableTextRow fingerEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_FINGER"));
  private final SelectableTextRow fontEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_FONT"));
  private final SelectableTextRow pimOffEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_PIMOFF"));
  /**
   * Non-null only while the PIM offset dialog is open; onCommand checks it before any other case
   * and clears it once the dialog answers.
   */
  private DialogScreen pimDialog = null;
  private final SelectableTextRow relCacheEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_RELCACHE"));
  private final SelectableTextRow alwaysRtEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_ALWAYSRT"));
  private final SelectableTextRow relDeleteEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_RELDELETE"),
      LocalizedTexts.translate("CNF_RELDELETE_HELP"));
  private final SelectableTextRow syncEntry = new SelectableTextRow(LocalizedTexts.translate("REQ_SYNC"),
      LocalizedTexts.translate("REQ_SYNC_HELP"));
  private final SelectableTextRow progCapEntry = new SelectableTextRow(LocalizedTexts.translate("PROG_CNF_CAP"),
      LocalizedTexts.translate("PROG_CNF_HELP"));
  private final SelectableTextRow intCapEntry = new SelectableTextRow(LocalizedTexts.translate("INT_CNF_CAP"),
      LocalizedTexts.translate("INT_CNF_HELP"));
  private final SelectableTextRow infoEntry = new SelectableTextRow(LocalizedTexts.translate("REQ_INFO"),
      LocalizedTexts.translate("REQ_INFO_HELP"));
  private final SelectableTextRow uberEntry = new SelectableTextRow(LocalizedTexts.translate("H_UBER"));
  private final SelectableTextRow fullScreenEntry = new SelectableTextRow(LocalizedTexts.translate("CNF_FSCR"));

  /**
   * Each of these lists is replaced with a fresh instance whenever its row is opened; onCommand
   * tells which list sent ITEM_COMMAND by comparing the sender with these fields.
   */
  private ListScreen langSelect = new ListScreen("", 3);
  private ListScreen mapSelect = new ListScreen("", 3);
  private ListScreen fontSelect = new ListScreen("", 3);
  private ListScreen relCacheSelect = new ListScreen("", 3);
  private ListScreen alwaysRtSelect = new ListScreen("", 3);
  /**
   * Language code chosen in onCommand before the WaitDialog appears, read later by run() to pick
   * the texte_ resource and LANG_URL_ entry.
   */
  private String selectedLanguage;
  /**
   * 3 means language switch and 2 means software update; run() takes the update branch for any
   * value other than 3.
   */
  private int pendingAction = 0;
  /**
   * Dialog that run() drives through beginSteps, setProgress and endSteps, and whose isCancelled
   * flag suppresses error screens.
   */
  private WaitDialog updateDialog;
  private final int modeMain = 1;
  private final int modeUpdate = 2;
  private final int modeFont = 3;
  private final int modeCapture = 4;
  private final int modeInfo = 5;
  private final int modeExtra = 6;
  private ListScreen tileStoreSelect = null;
  /**
   * currentMode holds one of these; back on this page leaves to parentScreen only in stateMain,
   * otherwise it rebuilds the main rows first.
   */
  private final int stateMain = 1;
  private final int stateUpdate = 2;
  private final int stateFont = 3;
  private final int stateCapture = 4;
  private final int stateInfo = 5;
  private int currentMode = stateMain;
  /**
   * Screen shown when back is pressed in the main state.
   */
  private Screen parentScreen;

  /**
   * Constructs the menu of all settings.
   * 
   * @param parent the screen to return to
   */
  public SettingsMenu(Screen parent) {
    parentScreen = parent;
    // LANGS is read from the config as a String and split on commas, e.g. "de,en" gives the codes
    // de and en.
    String[] langs = TextCodec.split((String)Talnolor.config.get("LANGS"), ",");
    for (int i = 0; i < langs.length; i++) {
      languages.addElement(langs[i]);
    }
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
    // Rows are set up before setSingleItem adds the logo header row.
    setMode(stateMain);
    setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("CNF_CAP")));
  }

  /**
   * Rebuilds the visible rows for a state; only stateMain adds rows, so any other state yields an
   * empty row array.
   */
  private void setMode(int state) {
    currentMode = state;
    Vector v = new Vector();

    if (state == stateMain) {
      // The language hint is reset to fixed text here; updateHints never touches it.
      langEntry.setHint(LocalizedTexts.translate("CNF_LANG_CURRENT"));

      v.addElement(langEntry);
      v.addElement(fontEntry);
      // Sync and deletion of stored timetables are only offered when either timetable server is
      // configured.
      if ((Talnolor.hasAbfahrtstafelServer() || Talnolor.hasP2wServer())) {
        v.addElement(syncEntry);
      }
      if ((Talnolor.hasAbfahrtstafelServer() || Talnolor.hasP2wServer())) {
        v.addElement(relDeleteEntry);
      }

      // only if GIS is available
      if (Talnolor.hasAnyServer() && (!Talnolor.config.containsKey("GIS_AVAIL") || !((String)Talnolor.config.get("GIS_AVAIL")).equals("0")))
        v.addElement(homeLocEntry);
      // The rows below are added unconditionally, in the order they appear on screen.
      v.addElement(alwaysRtEntry);
      v.addElement(relCacheEntry);
      v.addElement(timezoneEntry);
      v.addElement(ticketProfileEntry);

      resetEntry.setHint(LocalizedTexts.translate("CNF_RESET_HELP"));

      v.addElement(resetEntry);
      v.addElement(infoEntry);
    }
    // Hints are refreshed before setTabs so the rows show current values; updateHints also
    // invalidates the view.
    updateHints();
    // copyInto needs an array of exactly v.size() elements.
    SelectableTextRow[] items = new SelectableTextRow[v.size()];
    v.copyInto(items);
    setTabs(items);
  }

  /**
   * Dispatch order matters: the PIM dialog is matched first, then ITEM_COMMAND from each sub-list
   * by identity, then back, then ok on a row of this page.
   */
  @Override
  public void onCommand(Command cmd, Screen scr) {
    if (scr == pimDialog) {
      if (cmd == okCommand) {
        // Only okCommand stores the dialog's millis as PIM offset; back just discards the dialog.
        CalendarDate.setPimOffset(pimDialog.getConfig().getMillis());
      }
      pimDialog = null;
      Talnolor.showScreen(this);
    } else if (cmd == ListScreen.ITEM_COMMAND && scr == langSelect) {
      // The chosen label is matched against LANG_NAME_<code> for each known code; if none matches,
      // nothing happens and the list stays shown.
      String lbl = langSelect.getItem(langSelect.getSelectedIndex());
      for (Enumeration e = languages.elements(); e.hasMoreElements();) {
        String lang = (String)e.nextElement();
        if (lbl.equals(Talnolor.config.get("LANG_NAME_" + lang))) {
          // Sets pendingAction to 3 so that run() takes the language branch.
          pendingAction = 3;
          selectedLanguage = lang;

          // Show a WaitDialog.
          updateDialog = new WaitDialog(LocalizedTexts.translate("CNF_ASK_INET_LNG"), this, this);
          Talnolor.showScreen(updateDialog);

          // Stops at the first code whose name matches.
          break;
        }
      }
    } else if (cmd == ListScreen.ITEM_COMMAND && scr == mapSelect) {
      // The list index is the plan code: 0 small, 1 medium, 2 large.
      LayoutPlanScreen.clearPlan(mapSelect.getSelectedIndex());
      updateHints();
      Talnolor.showScreen(this);
    } else if (cmd == ListScreen.ITEM_COMMAND && scr == fontSelect) {
      // The list index is the font size code; afterwards the request is released and a fresh
      // request screen is shown instead of this page.
      SelectableTextRow.setFontSize(fontSelect.getSelectedIndex());
      Talnolor.releaseRequest();
      Talnolor.showScreen(Talnolor.createRequestScreen());
    } else if (cmd == ListScreen.ITEM_COMMAND && scr == relCacheSelect) {
      // Index 0 is the "on" entry; switching off also clears all stored timetables.
      if (relCacheSelect.getSelectedIndex() == 0) {
        setCacheEnabled(true);
      } else {
        setCacheEnabled(false);
        TimetableStore.clearAll();
      }

      updateHints();
      Talnolor.showScreen(this);
    } else if (cmd == ListScreen.ITEM_COMMAND && scr == alwaysRtSelect) {
      // Index 0 is "on", index 1 is "off".
      if (alwaysRtSelect.getSelectedIndex() == 0) {
        setRealtimeAlways(true);
      } else {
        setRealtimeAlways(false);
      }

      updateHints();
      Talnolor.showScreen(this);
    } else if (cmd == ListScreen.ITEM_COMMAND && scr == tileStoreSelect) {
      try {
        // The size index (0 to 2) is stored as a single byte; any failure is ignored and this page
        // is shown either way.
        KeyValueStore.getInstance("tilecachesize").put("tilecachesize", new byte[] { (byte)tileStoreSelect.getSelectedIndex() });

        // Tile-cache size preferences have been changed. Refresh the map.
        LayoutPlanScreen.refreshPlan();
      } catch (Exception e) {}

      Talnolor.showScreen(this);
    } else if (cmd == backCommand) {
      // Back from a sub-screen always returns to this page; back on this page leaves only from the
      // main state.
      if (scr == this) {
        if (currentMode == stateMain) {
          Talnolor.showScreen(parentScreen);
        } else {
          setMode(stateMain);
          Talnolor.showScreen(this);
        }
      } else {
        Talnolor.showScreen(this);
      }
    } else if (cmd == okCommand) {
      // okCommand on this page acts on whichever row is currently selected.
      SelectableTextRow item = getSelectedItem();
      if (item == langEntry) {
        // Language names are looked up from LANG_NAME_<code>, so the list index matches the
        // position in languages.
        langSelect = new ListScreen(LocalizedTexts.translate("CNF_LANG"), 3);
        langSelect.addCommand(backCommand);
        for (Enumeration e = languages.elements(); e.hasMoreElements();) {
          String lang = (String)e.nextElement();
          langSelect.addItem((String)Talnolor.config.get("LANG_NAME_" + lang), null);
        }
        langSelect.setCommandListener(this);
        Talnolor.showScreen(langSelect);
      } else if (item == timezoneEntry) {
        Talnolor.showScreen(new DateTimeInputForm(this));
      } else if (item == pimOffEntry) {
        // The dialog is preloaded with the current PIM offset and sends ok or back to onCommand,
        // where the pimDialog case handles it.
        pimDialog = new DialogScreen(4, LocalizedTexts.translate("CNF_PIMOFF"), this, okCommand, backCommand);
        CalendarDate cal = new CalendarDate();
        cal.setMillis(CalendarDate.getPimOffset());
        pimDialog.setConfig(cal);
        pimDialog.addCommand(okCommand);
        pimDialog.addCommand(backCommand);
        pimDialog.setCommandListener(this);
        Talnolor.showScreen(pimDialog);
      } else if (item == mapEntry) {
        mapSelect = new ListScreen(LocalizedTexts.translate("CNF_MAP"), 3);
        mapSelect.addCommand(backCommand);
        mapSelect.addItem(LocalizedTexts.translate("CNF_SMALL"), null);
        mapSelect.addItem(LocalizedTexts.translate("CNF_MEDIUM"), null);
        mapSelect.addItem(LocalizedTexts.translate("CNF_LARGE"), null);
        mapSelect.setCommandListener(this);
        // planCode() follows the order small, medium, large of the items added above, which is
        // also the order updateHints maps 0, 1 and 2.
        mapSelect.setSelection(LayoutPlanScreen.planCode(), true);
        Talnolor.showScreen(mapSelect);
      } else if (item == homeLocEntry) {
        // Mode 2 makes onItemSelected show this page again after a known station is chosen.
        Talnolor.showScreen(new LocationFinderView(this, this, 2, getHomeLocation()));
      } else if (item == syncEntry) {
        Talnolor.showScreen(new SyncForm(this));
      } else if (item == relDeleteEntry) {
        // Type 5 makes onChanged clear all stored timetables on confirmation.
        Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("CNF_RELDELETE") + "?", 5));
      } else if (item == alwaysRtEntry) {
        alwaysRtSelect = new ListScreen(LocalizedTexts.translate("CNF_ALWAYSRT"), 3);
        alwaysRtSelect.addCommand(backCommand);
        alwaysRtSelect.addItem(LocalizedTexts.translate("CNF_RT_ON"), null);
        alwaysRtSelect.addItem(LocalizedTexts.translate("CNF_RT_OFF"), null);
        alwaysRtSelect.setCommandListener(this);
        // Preselects 0 when real-time is always on, 1 otherwise, matching the item order above.
        alwaysRtSelect.setSelection(isRealtimeAlways() ? 0 : 1, true);
        Talnolor.showScreen(alwaysRtSelect);
      } else if (item == relCacheEntry) {
        relCacheSelect = new ListScreen(LocalizedTexts.translate("CNF_RELCACHE"), 3);
        relCacheSelect.addCommand(backCommand);
        relCacheSelect.addItem(LocalizedTexts.translate("CNF_CACHE_ON"), null);
        relCacheSelect.addItem(LocalizedTexts.translate("CNF_CACHE_OFF"), null);
        relCacheSelect.setCommandListener(this);
        // Preselects 0 (on) or 1 (off) to mirror the stored cache flag.
        if (isRelCacheEnabled()) {
          relCacheSelect.setSelection(0, true);
        } else {
          relCacheSelect.setSelection(1, true);
        }

        Talnolor.showScreen(relCacheSelect);
      } else if (item == fontEntry) {
        fontSelect = new ListScreen(LocalizedTexts.translate("CNF_FONT"), 3);
        fontSelect.addCommand(backCommand);
        fontSelect.addItem(LocalizedTexts.translate("FONT0"), null);
        fontSelect.addItem(LocalizedTexts.translate("FONT1"), null);
        fontSelect.addItem(LocalizedTexts.translate("FONT2"), null);
        fontSelect.setCommandListener(this);
        // The stored font size code doubles as the list index of FONT0 to FONT2.
        fontSelect.setSelection(SelectableTextRow.getFontSize(), true);
        Talnolor.showScreen(fontSelect);
      } else if (item == resetEntry) {
        // Type 1 makes onChanged call resetApp on confirmation.
        Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("CNF_ASK_RESET"), 1));
      } else if (item == updateEntry) {
        // Sets pendingAction to 2 so that run() takes the software update branch.
        pendingAction = 2;
        updateDialog = new WaitDialog(LocalizedTexts.translate("CNF_ASK_INET_UPD"), this, this);
        Talnolor.showScreen(updateDialog);
      } else if (item == awOnOffEntry) {
        // Toggles the ask flag in place; the page stays shown and only its hints change.
        WaitDialog.setAskEnabled(!WaitDialog.isAskEnabled());
        updateHints();
      } else if (item == fullScreenEntry) {
        // onShown receives the negated scroll state and setModus then receives the new one before
        // the hint is redrawn.
        onShown(!canScroll());
        Talnolor.setModus(canScroll());
        updateHints();
      } else if (item == gpsEntry) {
        Talnolor.showScreen(new BlankScreen(this, null, 0, false));
      } else if (item == ticketProfileEntry) {
        Talnolor.showScreen(new TicketProfileForm(null, this));
      } else if (item == tileStoreEntry) {
        // Defaults to 0 (small) when nothing is stored or reading fails.
        byte size = 0;

        try {
          byte[] sizeBytes = KeyValueStore.getInstance("tilecachesize").getBytes("tilecachesize");
          // An empty stored value also counts as 0.
          size = sizeBytes.length > 0 ? sizeBytes[0] : (byte) 0;
        } catch (Exception e) {}

        tileStoreSelect = new ListScreen(LocalizedTexts.translate("CNF_TILESTORE"), 3, new String[] {
          LocalizedTexts.translate("CNF_SMALL"), LocalizedTexts.translate("CNF_MEDIUM"), LocalizedTexts.translate("CNF_LARGE"),
        }, null);
        tileStoreSelect.addCommand(backCommand);
        tileStoreSelect.setCommandListener(this);
        // The stored byte is the preselected index, in the order small, medium, large.
        tileStoreSelect.setSelection(size, true);
        Talnolor.showScreen(tileStoreSelect);
      } else if (item == progCapEntry) {
        setMode(3);
        Talnolor.showScreen(this);
      } else if (item == intCapEntry) {
        setMode(2);
        Talnolor.showScreen(this);
      } else if (item == infoEntry) {
        // Forwards the dispatcher's infoCommand to whatever listener getCommandListener returns,
        // with this page as the source.
        super.getCommandListener().onCommand(getDispatcher().infoCommand, this);
      }
    }
  }

  /**
   * Callback method for QuitDialog.
   * 
   * @param confirmed whether the user confirmed the action
   * @param type type of the confirmation, i.e. reset confirmation
   */
  @Override
  public void onChanged(boolean confirmed, int type) {
    // Types: 1 reset, 5 clear timetables, 2 install update, 6 restart after a language switch; an
    // unconfirmed type 6 goes to a new StartScreen, any other unconfirmed answer returns here.
    if (confirmed && type == 1) {
      resetApp();
    } else if (confirmed && type == 5) {
      TimetableStore.clearAll();
      Talnolor.showScreen(this);
    } else if (confirmed && type == 2) {
      try {
        // The update URL has its language placeholders filled in before isSupported is called; an
        // AppException is ignored and the app restarts regardless.
        Talnolor.isSupported(LocalizedTexts.replaceLangPlaceholders((String)Talnolor.config.get("UPDATE_URL")));
      } catch (AppException ae) {}
      Talnolor.releaseRequest();
      Talnolor.instance.restart();
    } else if (type == 6) {
      if (confirmed) {
        Talnolor.instance.restart();
      } else {
        Navigator.getInstance(Talnolor.instance).setCurrent(new StartScreen());
      }
    } else {
      Talnolor.showScreen(this);
    }
  }

  /**
   * Releases the request and clears the timetable cache, deletes all stores, empties the CacheP2W
   * store, and clears the row's static state before returning to a new start screen.
   */
  private void resetApp() {
    Talnolor.releaseRequest();
    TimetableStore.clearCache();
    KeyValueStore.deleteAllStores();
    KeyValueStore.getInstance("CacheP2W").clear();
    SelectableTextRow.clearStaticState();
    // back to start form
    Talnolor.showScreen(new StartScreen());
  }

  /**
   * Runs with updateDialog and pendingAction already set by onCommand.
   */
  @Override
  public void run() {
    // Language switch
    if (pendingAction == 3) {
      // The result of filling in the placeholders of LANG_URL_<code> is not used.
      LocalizedTexts.replaceLangPlaceholders((String)Talnolor.config.get("LANG_URL_" + selectedLanguage));

      // Connect
      updateDialog.beginSteps(4);
      // Step 1 of the four begun just above: the new texts are read from resource texte_<code>.
      updateDialog.setProgress(1);
      byte[] data = LocalizedTexts.readRawResource("texte_" + selectedLanguage);

      // Prepare
      updateDialog.setProgress(2);
      // Step 2 releases the current request before the texts are replaced.
      Talnolor.releaseRequest();

      // Load
      updateDialog.setProgress(3);
      try {
        // If storing fails, the error screen appears only when the dialog was not cancelled, and
        // the method returns without endSteps.
        LocalizedTexts.storeLocale(data);
      } catch (RuntimeException re) {
        if (!updateDialog.isCancelled()) {
          Talnolor.showScreenFor(new ScreenContainer(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("LV_ERR_OUTPUTEMPTY"), null, Defaults.INSTANCE), new StartScreen());
        }
        return;
      }

      // everything was successful
      updateDialog.endSteps();
      // With offline data the user is asked, as type 6, to restart; otherwise a new StartScreen is
      // shown right away.
      if (Talnolor.useOfflineData()) {
        Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("CNF_LANG"), LocalizedTexts.translate("CNF_LANG_RESTART"), 6, LocalizedTexts.translate("CMD_YES"),
          LocalizedTexts.translate("CMD_NO")));
      } else {
        Talnolor.showScreen(new StartScreen());
      }
    } // SW update
    else {
      // The update path uses three steps.
      updateDialog.beginSteps(3);
      updateDialog.setProgress(1);
      String version;

      // Read version
      try {
        // The version text is fetched through the dialog cast to ExtendedEditor; a
        // ConnectionException shows its error dialog unless the user cancelled.
        version = Talnolor.getEmptyText((ExtendedEditor)updateDialog);
      } catch (ConnectionException e) {
        if (!updateDialog.isCancelled()) {
          Talnolor.showScreen(e.createErrorDialog(this));
        }
        return;
      }

      updateDialog.setProgress(2);

      // The user has probably selected "Abbrechen".
      if (updateDialog.isCancelled()) {
        // Nothing further is shown after a cancel.
        return;
      }

      updateDialog.endSteps();
      // A null or empty version shows an error whose timeout is -1 before returning to this page.
      if (version == null || version.equals("")) {
        ScreenContainer pbf = new ScreenContainer(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("UPD_NOVERSION"), null, null);
        pbf.setTimeout(-1L);
        Talnolor.showScreenFor(pbf, this);
      } // Version ok
      else {
        // The same version as the app's shows an info screen; any other version asks, as type 2,
        // whether to update.
        if (version.equals(Talnolor.getAppVersion())) {
          ScreenContainer pbf = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"), LocalizedTexts.translate("UPD_OKVERSION") + " (" + version + ")", null, null);
          pbf.setTimeout(-1L);
          Talnolor.showScreenFor(pbf, this);
        } // Updateable version
        else {
          Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("UPD_ASK_UPDATE") + " (" + Talnolor.getAppVersion() + "->" + Talnolor.getAvailableVersion() + ")", 2));
        }
      }
    }
  }

  /**
   * Reads the "home" name and looks it up as a station; an unknown name is overwritten with "-",
   * and any exception leaves the result null.
   */
  public static LocationItem getHomeLocation() {

    LocationItem home = null;
    KeyValueStore homeRecordStore = KeyValueStore.getInstance("HomeInfo");
    String hometext = homeRecordStore.getString("home");
    if (hometext != null) {
      try {
        home = StationStore.findStation(hometext);
        if (home == null) {
          homeRecordStore.putString("home", "-");
        }
      } catch (Exception e) {}
    }

    return home;
  }

  /**
   * Shows the current settings in the hints.
   */
  void updateHints() {

    // The ask toggle and the full screen toggle share the on/off texts.
    awOnOffEntry.setHint(LocalizedTexts.translate(WaitDialog.isAskEnabled() ? "CNF_AW_ON" : "CNF_AW_OFF"));
    fullScreenEntry.setHint(LocalizedTexts.translate(canScroll() ? "CNF_AW_ON" : "CNF_AW_OFF"));

    // Code 1 gives medium and 2 gives large; 0 and any other code fall back to small.
    int code = LayoutPlanScreen.planCode();
    String mapCfg = LocalizedTexts.translate("CNF_SMALL");
    if (code == 1) {
      mapCfg = LocalizedTexts.translate("CNF_MEDIUM");
    } else if (code == 2) {
      mapCfg = LocalizedTexts.translate("CNF_LARGE");
    }
    mapEntry.setHint(mapCfg);
    alwaysRtEntry.setHint(LocalizedTexts.translate(isRealtimeAlways() ? "CNF_RT_ON" : "CNF_RT_OFF"));

    String cache = isRelCacheEnabled() ? LocalizedTexts.translate("CNF_CACHE_ON") : LocalizedTexts.translate("CNF_CACHE_OFF");
    relCacheEntry.setHint(cache);
    fontEntry.setHint(LocalizedTexts.translate("FONT" + SelectableTextRow.getFontSize()));

    // getHomeLocation reads the store and looks up the station on each call, so a set home is
    // looked up twice here.
    if (getHomeLocation() == null) {
      homeLocEntry.setHint("-");
    } else {
      homeLocEntry.setHint(getHomeLocation().getName());
    }

    // Invalidates the view so the new hints get drawn.
    invalidateView();
  }

  /**
   * Called when the home location has been selected.
   */
  @Override
  public void onItemSelected(LocationItem loc, int st) {
    // For an unknown station, st 3 saves it and makes it home, type 98 opens GPS input with st 3
    // so the result returns here, and anything else stores "-"; a known station simply becomes
    // home.
    KeyValueStore homeRecordStore = KeyValueStore.getInstance("HomeInfo");

    if (StationStore.findStation(loc.getName()) == null) {
      if (st == 3) {
        StationStore.saveStation(loc);
        homeRecordStore.putString("home", loc.getName());
        Talnolor.showScreen(this);
      } else if (loc.getType() == 98) {
        // Returns at once so the st == 2 check below cannot show this page while GPS input is
        // open.
        Talnolor.showScreen(new GpsInputScreen(this, this, 3, BlankScreen.getGpsSource(), true));
        return;
      } else {
        homeRecordStore.putString("home", "-");
      }
    } else {
      homeRecordStore.putString("home", loc.getName());
    }

    // Only mode 2 (from LocationFinderView) returns to this page here; st 3 already did so above
    // for a new station.
    if (st == 2) {
      Talnolor.showScreen(this);
    }
  }

  @Override
  public void onShow() {
    // Hints are refreshed on each show, so changes made on other screens appear.
    super.onShow();
    updateHints();
  }

  /**
   * Stores "1" or "0" under "active" in CacheP2W.
   */
  void setCacheEnabled(boolean enabled) {
    KeyValueStore cache = KeyValueStore.getInstance("CacheP2W");
    if (enabled) {
      cache.putString("active", "1");
    } else {
      cache.putString("active", "0");
    }
  }

  boolean isRelCacheEnabled() {
    KeyValueStore cache = KeyValueStore.getInstance("CacheP2W");
    String val = cache.getString("active");
    // A missing value counts as enabled; only "0" disables.
    return val == null || !val.equals("0");
  }

  /**
   * Stores "1" or "0" under "always" in the RT store.
   */
  void setRealtimeAlways(boolean enabled) {
    KeyValueStore cache = KeyValueStore.getInstance("RT");
    if (enabled) {
      cache.putString("always", "1");
    } else {
      cache.putString("always", "0");
    }
  }

  public static boolean isRealtimeAlways() {
    KeyValueStore cache = KeyValueStore.getInstance("RT");
    String val = cache.getString("always");
    // As with the cache flag, a missing value means on and only "0" means off.
    return val == null || !val.equals("0");
  }
}
