/*
 * Shows one journey as a list of rows and reacts to menu and touch commands on them. The
 * constructor adds the commands, loads icons, builds the header row and builds each section's info
 * footer once. rebuildRows then regroups the realtime messages, has addJourneyRows append each
 * section's rows, and hands the finished array to setTabsAt while keeping the selected index.
 * onCommand either navigates at once, or sets pendingAction and shows a WaitDialog built with this
 * screen; run() then does the work that pendingAction names, and openFootpathDetail and run
 * re-enter each other through the shared loader and the footpathLoaded and footpathSkipped flags.
 * stopSelected is shared by the commands that toggle it, fetchAllStops that fills in stop data,
 * and rebuildRows that reads it.
 */
package de.talnolor.j2me;

import de.talnolor.android.ConnectionDetails;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Image;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Detail view of one journey. Rows are rebuilt by rebuildRows at every full minute and after each
 * change. Commands are dispatched in onCommand, and background work in run() is chosen by
 * pendingAction.
 */
public class JourneyDetailScreen extends ContentPage
   implements
      CommandListener,
      IndexListener,
      ValueListener,
      ItemListener,
      Runnable {
   /**
    * Screen that the back command returns to. The realtime command casts it to ConnectionOverview,
    * and it is also the parent of the sync form and its error dialog.
    */
   private Screen parentScreen;
   /**
    * Sections are indexed from 0 to getSize() - 1, and almost every row-building step reads this
    * model by section index. Several paths cast it to RealtimeConnection.
    */
   TimetableModel journey;
   /**
    * Supplies the settings (from, to, time, departure flag, favorite state) and the lookup of
    * connecting sections used for footpaths.
    */
   private RouteCollection session;
   private boolean active = true;
   /**
    * Progress dialog of the current background step. openFootpathDetail calls run() directly,
    * without showing a new dialog, when this is still set, so a chain of steps keeps one dialog;
    * onCommand clears it before a direct footpath request.
    */
   private ExtendedEditor loader;
   /**
    * Chooses the branch of run(): 0 opens the ticket URL, 1 syncs timetable data, 2 loads
    * stopovers, 3 loads the footpath of the selected section, and 4 opens the layout plan.
    */
   private int pendingAction;
   /**
    * Recreated on every rebuildRows. The favorite toggle changes the icon of whichever instance is
    * current.
    */
   private SelectableTextRow favoriteItem;

   /**
    * Two pairs share a priority and are swapped in and out by rebuildRows: the stopover pair and
    * the all-stopover pair. The single stopover and map commands mainly serve as per-row touch
    * targets. favoriteCmd goes into the menu and saves the journey time as well, while
    * favoriteToggleCmd is bound to the info box and only flips the flag.
    */
   private Command
         locationCmd = new Command(
               LocalizedTexts.translate("DET_LOCATION"),
               Talnolor.defaultValue,
               8),
         wapCmd = new Command(LocalizedTexts.translate("CMD_WAP"), Command.SCREEN, 5),
         runsCmd = new Command(
               LocalizedTexts.translate("CMD_RUNS"),
               Command.SCREEN,
               9),
         realtimeCmd = new Command(LocalizedTexts.translate("CMD_ECHTINF"),
               Command.SCREEN,
               4),
         calendarCmd = new Command(LocalizedTexts.translate("CMD_SAVE_CALEN"),
               Command.SCREEN,
               6),
         stopoverOnCmd = new Command(LocalizedTexts.translate("CMD_STOPOVER_EIN"),
               Command.SCREEN,
               7),
         stopoverOffCmd = new Command(LocalizedTexts.translate("CMD_STOPOVER_AUS"),
               Command.SCREEN,
               7),
         allStopoverOnCmd = new Command(
               LocalizedTexts.translate("CMD_ALLSTOPOVER_EIN"),
               Command.SCREEN,
               7),
         allStopoverOffCmd = new Command(
               LocalizedTexts.translate("CMD_ALLSTOPOVER_AUS"),
               Command.SCREEN,
               7),
         trainCmd = new Command(
               LocalizedTexts.translate("TRAIN_EIN"),
               Talnolor.defaultValue,
               8),
         backconCmd = new Command(LocalizedTexts.translate("CMD_CR_BACKCON"),
               Command.SCREEN,
               10),
         showMapCmd = new Command(
               LocalizedTexts.translate("DET_SHOW_MAP"),
               Command.SCREEN,
               10),
         favoriteCmd = new Command(LocalizedTexts.translate("CMD_FAVORITE"),
               Command.SCREEN,
               10),
         favoriteToggleCmd = new Command(LocalizedTexts.translate("CMD_FAVORITE"),
               Command.SCREEN,
               10);

   /**
    * Replaced on each schedule. onHide cancels it, and onValueChanged cancels it before scheduling
    * again.
    */
   private Timer refreshTimer = null;
   private Hashtable infoCache = null;
   /**
    * Property table "rt" that maps message destinations to icon numbers kept as strings.
    * groupHimMessages parses them and falls back to the "UNKNOWN" key.
    */
   private Hashtable iconIds = null;
   /**
    * Slot 1 of headerTexts is cleared on each rebuild. The member templates are passed as the
    * layout strings of the time rows: slot 0 is two spaces plus the longer of the two translated
    * labels, so rows of both kinds reserve the same width. The delayed variant fills slot 2, which
    * holds the "+n" delay, and setHints swaps it in only when realtime styling applies.
    */
   private String[]
         headerTexts = new String[] {
         LocalizedTexts.translate("DET_SHORT"), ""
   },
      alignments = new String[] {
            "BL", "BR"
      },
      memberTemplate = new String[] {
            "  " + TextCodec.longestString(new String[] {
                  LocalizedTexts.translate("OV_HEAD_AB"),
                  LocalizedTexts.translate("OV_HEAD_AN")
            }), " R00:00", "  ", "  "
      },
      delayedMemberTemplate = new String[] {
            "  " + TextCodec.longestString(new String[] {
                  LocalizedTexts.translate("OV_HEAD_AB"),
                  LocalizedTexts.translate("OV_HEAD_AN")
            }), " R00:00", "BR+00", "  "
      },
      singleAlignment = new String[] {
         "BL"
      };
   /**
    * Each array keeps a value only in slot 2, the delay column. The first array of a pair goes to
    * setLabelColors and the Alt one to onLabelColorsChanged, and the pair is picked from
    * TextCodec.colorForStatus. The three-slot cancelled arrays are used on section title rows.
    */
   private int[]
         plainColors = new int[] {
         0, 0, 0x00AA00, 0
   },
      lateColors = new int[] {
            0, 0, 0xFFC000, 0
      },
      cancelledColors = new int[] {
            0, 0, 0xFF0000, 0
      },
      cancelledIcon = new int[] {
            0, 0, 0xFF0000
      },
      onTimeColors = new int[] {
            0, 0, 0x00AA00, 0
      },
      lateColorsAlt = new int[] {
            0, 0, 0xFFC000, 0
      },
      cancelledColorsAlt = new int[] {
            0, 0, 0xFF0000, 0
      },
      cancelledIconAlt = new int[] {
         0, 0, 0xFF0000
   };

   /**
    * One flag per section. True means the intermediate stops of that section are listed under it;
    * the commands set it, and fetchAllStops clears every flag when a load is cancelled.
    */
   private boolean[] stopSelected;
   /**
    * Set after a successful sync in run() branch 1, so that re-entering openFootpathDetail skips
    * the sync stage. It is cleared once that stage has been passed.
    */
   private boolean footpathLoaded = false;
   /**
    * Set after a footpath fetch in run() branch 3, whether or not the fetch succeeded. Re-entry
    * then shows what is available instead of fetching again, and the flag is cleared there.
    */
   private boolean footpathSkipped = false;
   /**
    * Set when the map command leads into openFootpathDetail, so that an "info" row also opens the
    * layout plan.
    */
   private boolean forceInfo = false;
   /**
    * Ensures that, within one rebuild, only the first row whose scheduled time is not earlier than
    * now is highlighted.
    */
   private boolean delayHighlighted = false;
   /**
    * Section for which run() branch 4 builds an IndexedItemAdapter. -1 means the whole journey,
    * and it is reset to -1 after use.
    */
   private int stopIndex = -1;

   /**
    * Stays null when the resource cannot be loaded.
    */
   private Image rtIcon;
   /**
    * True only when the config has USE_ATTR_ICONS equal to "1". Attribute codes are then shown as
    * icons in a subrow instead of as hint text.
    */
   private boolean attrIcons = false;
   int counter = 0;
   /**
    * Maps a section's trimmed text, or "glob", to the message rows of that group. It is rebuilt at
    * the start of every rebuildRows.
    */
   private Hashtable himByGroup = null;
   /**
    * Maps a section index to its info footer row. It is built once in the constructor and reused
    * by every rebuild.
    */
   private Hashtable infoByIndex = null;

   private SelectableTextRow[] rootItems;

   /**
    * Adds commands according to what is available: favoriteCmd only when the request mode is not
    * 2, the ticket command only with a WAP server and a ticket range, and calendar export only
    * when the microedition.pim.version property exists. No journey rows are built here; onShow
    * triggers the first rebuildRows.
    */
   public JourneyDetailScreen(
         TimetableModel journey,
         RouteCollection session,
         Screen parent) {
      this.parentScreen = parent;
      this.journey = journey;
      this.session = session;
      this.addCommand(this.okCommand);
      this.addCommand(this.backCommand);
      this.addCommand(this.realtimeCmd);
      this.addCommand(this.backconCmd);
      if (this.session.getSettings().getRequestMode() != 2) {
         this.addCommand(favoriteCmd);
      }
      this.addCommand(this.runsCmd);
      this.addCommand(this.trainCmd);
      if (Talnolor.hasWapServer() && this.journey.getTicketRange() != null)
         this.addCommand(this.wapCmd);
      if (System.getProperty("microedition.pim.version") != null) {
         this.addCommand(this.calendarCmd);
      }
      // activate icons for service attributes
      if ((Talnolor.config.containsKey("USE_ATTR_ICONS")) && ((Talnolor.config.get(
            "USE_ATTR_ICONS")).equals("1")))
         this.attrIcons = true;
      this.setCommandListener(this);

      this.focusable = false;
      this.scrollable = false;

      // Sized once from the journey, so the section count must not change while this screen lives.
      this.stopSelected = new boolean[this.journey.getSize()];

      for (int i = 0; i < this.journey.getSize(); ++i)
         this.stopSelected[i] = false;
      this.rtIcon = null;

      // A load failure is ignored and leaves rtIcon null.
      try {
         this.rtIcon = Image.load("/rt.png");
      } catch (Exception exc) {
      }

      this.iconIds = LocalizedTexts.loadPropertyTable("rt");
      this.rootItems = new SelectableTextRow[1];

      MenuIcon[] icons = new MenuIcon[] {
         new MenuIcon(Talnolor.logoImage)
      };

      // Header row with the logo and two text slots; its second slot is reset to empty before and
      // during each rebuild.
      this.rootItems[0] = new SelectableTextRow(
            icons,
            this.headerTexts,
            this.alignments);
      this.rootItems[0].onRowChanged(0xFF0000);
      this.headerTexts[1] = "";
      this.setHeaderItems(this.rootItems);
      // Runs once only. Later rebuilds reuse these footer rows and do not reread the attributes.
      this.buildInfoTexts();
   }

   /**
    * Synchronized because it rewrites shared fields such as favoriteItem, himByGroup and
    * delayHighlighted. Row order is: info box, offline headline, each section's rows, global
    * messages, separator and map button.
    */
   final synchronized void rebuildRows() {
      int i;
      this.groupHimMessages();
      this.counter = 0;
      boolean single = false;
      // A journey with one section that is not of state 2 gets no ticket, realtime, runs or
      // calendar commands.
      if (this.journey.getSize() == 1 &&
            this.journey.getState(0) != 2) {
         single = true;
         this.removeCommand(wapCmd);
         this.removeCommand(realtimeCmd);
         this.removeCommand(runsCmd);
         this.removeCommand(calendarCmd);
      }

      // Offers the all-on command as soon as one state-2 section is not expanded. If the loop runs
      // to the end, i equals the length and all-off is offered. Example: states [2, 1, 2] with
      // flags [true, false, false] break at i = 2, so all-on is shown.
      for (i = 0; i < this.stopSelected.length; ++i)
         if (!this.stopSelected[i] &&
               this.journey.getState(i) == 2) {
            this.addCommand(this.allStopoverOnCmd);
            this.removeCommand(this.allStopoverOffCmd);
            break;
         }

      if (i == this.stopSelected.length) {
         this.removeCommand(this.allStopoverOnCmd);
         this.addCommand(this.allStopoverOffCmd);
      }

      this.forceInfo = false;

      // Taken before the rows are replaced, so that setTabsAt can keep the list at the same
      // position.
      int selected = this.getSelectedIndex();
      Vector items = new Vector();
      CalendarDate now = new CalendarDate();
      this.headerTexts[1] = "";
      this.delayHighlighted = false;

      // add favorite button
      this.favoriteItem = new SelectableTextRow("");

      // The icon reflects the stored favorite state at the time of the rebuild.
      if (FavoritesScreen.isFavorite(this.session.getSettings())) {
         this.favoriteItem.addIcon(new MenuIcon("buttons", "FAV"));
      } else {
         this.favoriteItem.addIcon(new MenuIcon("buttons", "FAV_OFF"));
      }

      SelectableTextRow tmpFavItem = new SelectableTextRow("");
      tmpFavItem.addIcon(new MenuIcon("buttons", "UNKNOWN"));

      // First array holds the labels, second the values: the day from getCurrentIndex, the
      // duration from getSelected formatted as a time, and a placeholder beside the favorite
      // button. Pressing the box sends favoriteToggleCmd to this screen.
      InfoBoxView ibView = new InfoBoxView(
            new SelectableTextRow[] {
               new SelectableTextRow(LocalizedTexts.translate("CAL_DATE")),
                     new SelectableTextRow(LocalizedTexts.translate("OV_HEAD_DAUER")),
                     this.favoriteItem
            },
            new SelectableTextRow[] {
               new SelectableTextRow(LocalizedTexts.formatDay(
                     this.journey.getCurrentIndex())),
                     new SelectableTextRow(LocalizedTexts.formatTime(this.journey.getSelected())),
                     tmpFavItem
            },
            this.favoriteToggleCmd,
            this);

      ibView.setGroup("TA_INFOBOX");
      ibView.setSelectMode("no select");
      items.addElement(ibView);

      SelectableTextRow offlineHeadline = null;
      // When the session prefers its fallback source, the row shows the offline notice. Otherwise
      // it is kept blank as a separator.
      if (this.session.isPreferFallback()) {
         offlineHeadline = new SelectableTextRow("- " + LocalizedTexts.translate("OFFLINE") + " -");
      } else {
         offlineHeadline = new SelectableTextRow("");
      }
      offlineHeadline.setBold(true);
      offlineHeadline.setHints(new String[] { " L" });
      offlineHeadline.setSelectMode("no select");
      offlineHeadline.setGroup("TA_SEPARATOR");
      items.addElement(offlineHeadline);

      // A single separator row, placed before the global messages and before the map button.
      SelectableTextRow himSeparator = new SelectableTextRow("");
      himSeparator.setSelectMode("no select");
      himSeparator.setGroup("TA_SEPARATOR");

      for (i = 0; i < this.journey.getSize(); ++i) {
         addJourneyRows(items, i, now);
      }

      // "glob" holds the messages that groupHimMessages could not assign to a section.
      Vector globalHim = (Vector) this.himByGroup.get("glob");
      if (globalHim != null) {
         items.addElement(himSeparator);
         for (int j = 0; j < globalHim.size(); ++j) {
            items.addElement(globalHim.elementAt(j));
         }
      }

      // A one-section journey gets no separator before the map button.
      if (single == false)
         items.addElement(himSeparator);

      // Add the Show Map button
      String[] labels = { LocalizedTexts.translate("DET_SHOW_MAP") };
      MenuIcon[] menuIcons = { new MenuIcon("buttons", "MAP") };
      SelectableTextRow row = new SelectableTextRow(menuIcons, labels, this.alignments);
      row.setSelectMode("showmap");
      // After the section loop i equals getSize(), so with 3 sections the tag is 3. onCommand
      // handles "showmap" rows before it reads any tag as a section index.
      row.setTag(new Integer(i));
      row.setGroup("TA_BUTTON_TYPE2");
      items.addElement(row);

      SelectableTextRow[] selectablRowArray = new SelectableTextRow[items.size()];
      items.copyInto(selectablRowArray);
      // Replaces all rows and restores the saved selection.
      this.setTabsAt(selectablRowArray, selected);
   }

   /**
    * Follows a chain through getType, starting at getType(0) and stopping at 0, so index 0 is only
    * the entry point. Each message becomes a row whose icon number comes from iconIds by
    * destination. A missing key makes Integer.parseInt(null) throw NumberFormatException, which
    * falls back to the "UNKNOWN" entry.
    */
   private void groupHimMessages() {
      this.himByGroup = new Hashtable();
      StringBuffer buf = new StringBuffer();
      for (int i = this.journey.getType(0);
            i != 0;
            i = this.journey.getType(i)) {
         MenuIcon rtIconCat = null;

         try {
            rtIconCat = new MenuIcon(
                  this.rtIcon,
                  Integer.parseInt(
                  (String) this.iconIds.get(this.journey.getDestination(i))));
         } catch (Exception e) {
            rtIconCat = new MenuIcon(
                  this.rtIcon,
                  Integer.parseInt(
                  (String) this.iconIds.get("UNKNOWN")));
         }

         String category = this.journey.getProduct(i);
         // A message stays in "glob" when the source marks it global or gives section index -1.
         // Otherwise it is keyed by that section's trimmed text, which is the same key
         // addJourneyRows looks up.
         String his = "glob";
         if (((RealtimeConnection) this.journey).getSource().isGlobal(i) == false) {
            if (((RealtimeConnection) this.journey).getSource().getSectionIndex(i) != -1)
               his = this.journey.getTrimmedText(((RealtimeConnection) this.journey).getSource().getSectionIndex(i));
         }

         SelectableTextRow himItem = new SelectableTextRow(rtIconCat, category);
         himItem.onSpacingChanged(1);
         himItem.setSelectMode("him");
         buf.setLength(0);
         // The dialog text is the bold category followed by the message, and the message is
         // omitted when it is "---".
         buf.append("<b>").append(category).append("</b><br><br>");
         String msg = this.journey.getOperator(i);
         if (msg.equals("---") == false)
            buf.append(msg);
         himItem.setDefaultLabel(buf.toString());
         himItem.setGroup("TA_HIM");

         Vector groupedHim = (Vector) this.himByGroup.get(his);

         if (groupedHim == null)
            groupedHim = new Vector();

         groupedHim.addElement(himItem);
         // Put back on every pass, so the first message of a key creates its vector and later ones
         // append to it.
         this.himByGroup.put(his, groupedHim);
      }
   }

   /**
    * Only realtime journeys get footers. For each section, InfoText.0, InfoText.1 and so on are
    * read until the first missing number, so with keys 0 and 2 only text 0 is shown. Sections
    * without text get no entry.
    */
   private void buildInfoTexts() {
      this.infoByIndex = new Hashtable();

      if (this.journey instanceof RealtimeConnection) {
         StringBuffer buf = null;
         Hashtable attrs = null;

         for (int i = 0; i < this.journey.getSize(); ++i) {
            buf = new StringBuffer();
            attrs = ((RealtimeConnection) this.journey).getAttributes(i);

            if (attrs != null) {
               for (int j = 0; attrs.get("InfoText." + j) != null; ++j)
                  buf.append(attrs.get("InfoText." + j) + "<br>");

            }

            if (buf.length() != 0) {
               SelectableTextRow footer = MessageDialog.firstLinkItem(buf.toString());
               footer.setGroup("TA_HIM_LAST");
               footer.setIconsAndPositions(
                     new MenuIcon[] {
                  new MenuIcon("map", "INFO")
               },
                     null,
                     new int[] {
                        0
               });
               // The int key is boxed to Integer, and addJourneyRows boxes the index the same way
               // in get, so the keys match.
               this.infoByIndex.put(i, footer);
            }
         }
      }
   }

   /**
    * Appends the rows of section i. State 2 gives a title row, a departure row, optionally the
    * stop rows, and an arrival row. States 1, 3 and 4 give a path row, plus time rows for the
    * first or last section of a journey with several sections. Then, for any state, it appends the
    * late notice, the section's messages and its info footer, regrouping the row before each.
    */
   public void addJourneyRows(Vector items, int i, CalendarDate now) {
      int state = this.journey.getState(i);
      MenuIcon[] iconArray = null;
      // A failing product logo leaves iconArray null, and the row is built without an icon.
      try {
         iconArray = new MenuIcon[] {
            TextCodec.productLogo(this.journey, i)
         };
      } catch (Exception exc) {
      }

      if (state == 2) {
         String arrivalTrack = "";
         String departureTrack = "";

         // The text from getTime ends up on the departure row and the one from getHeaderText on
         // the arrival row. "---" means none and is left without the platform prefix.
         arrivalTrack = this.journey.getTime(i);
         if (arrivalTrack.equals("---") == false)
            arrivalTrack = LocalizedTexts.translate("PLATF") + " " +
                  arrivalTrack;
         departureTrack = this.journey.getHeaderText(i);
         if (departureTrack.equals("---") == false)
            departureTrack = LocalizedTexts.translate("PLATF") + " " +
                  departureTrack;

         int depDeviation = -1;
         int arrDeviation = -1;
         boolean cancelled = false;

         // Realtime values are only read when the model reports loaded; otherwise both deviations
         // stay -1 and no delay is shown.
         if (this.journey.isLoaded()) {
            depDeviation = ((RealtimeConnection) this.journey).getRealtimeTime(i, true);
            if (depDeviation >= 0) {
               // The realtime and planned times are read as hours times 100 plus minutes and
               // converted to minutes. Example: realtime 1412 against planned 1405 gives 852 - 845
               // = 7, shown as "+7". A negative realtime value means none and skips the
               // subtraction.
               depDeviation = TextCodec.identity(
                     (depDeviation / 100 * 60 + depDeviation % 100) -
                           (this.journey.getArrival(i) / 100 * 60 + this.journey.getArrival(i) % 100));
            }

            arrDeviation = ((RealtimeConnection) this.journey).getRealtimeTime(i, false);
            if (arrDeviation >= 0) {
               arrDeviation = TextCodec.identity(
                     (arrDeviation / 100 * 60 + arrDeviation % 100) -
                           (this.journey.getTrack(i) / 100 * 60 + this.journey.getTrack(i) % 100));
            }
            // A realtime platform replaces the planned text and is prefixed with the CAL_HEUTE
            // label.
            String trackInfo = "";
            trackInfo = this.journey.getLabelFor(i, true);
            if (!trackInfo.equals("---")) {
               arrivalTrack = LocalizedTexts.translate("CAL_HEUTE") + " " +
                     LocalizedTexts.translate("PLATF") + " " + trackInfo;
            }
            trackInfo = this.journey.getLabelFor(i, false);
            if (!trackInfo.equals("---")) {
               departureTrack = LocalizedTexts.translate("CAL_HEUTE") + " " +
                     LocalizedTexts.translate("PLATF") +
                     " " + trackInfo;
            }
            // Only the section named by getLateSectionIndex can be marked cancelled. A total of -2
            // marks it, and every other code leaves it unmarked.
            if (((RealtimeConnection) this.journey).getLateSectionIndex() == i) {

               int code = this.journey.getTotal();
               if (code == -2) {
                  cancelled = true;
               } else if (code == 5) {
                  cancelled = false;
               }
            }
         }

         this.journey.getLine(i);

         String departureText = this.journey.getTrimmedText(i);
         StringBuffer buf = new StringBuffer();
         if (cancelled)
            buf.append("<b>").append(
                  LocalizedTexts.translate(
                  "RT_CANCEL")).append("</b>").append(
                  "<br><br>");

         // Collects the first two characters of each attribute name, so each name must be at least
         // two characters long. Icon creation failures are ignored per attribute.
         int deviations = this.journey.getDelay(i);
         String attrInfo = "";
         Vector attrIconList = new Vector();
         for (int j = 0; j < deviations; ++j) {
            String attrName = this.journey.getSubName(i, j);
            attrInfo = (attrInfo + attrName.substring(
                  0,
                  2) +
                  " ");
            if (this.attrIcons)
               try {
                  attrIconList.add(
                        new MenuIcon(
                              "attrib",
                              attrName.substring(0, 2)));
               } catch (Exception exc) {
               }
         }

         MenuIcon[] attrIcons = new MenuIcon[attrIconList.size()];
         attrIconList.copyInto(attrIcons);
         String[] departureRowText = new String[] {
            departureText
         };
         SelectableTextRow departureRow = new SelectableTextRow(
               iconArray,
               departureRowText,
               this.singleAlignment);
         // The flag alternates with section parity, so neighbouring sections get different styles.
         departureRow.setGroupWithFlag("TA_GROUP_DETAIL_TOP", ((i % 2) == 0));
         departureRow.setSelectMode("info");
         MenuIcon footerIcon = null;
         // Only with a TR server does the title row toggle its stopovers on touch. The icon shows
         // whether they are expanded; without that server footerIcon stays null.
         if (Talnolor.hasTrServer()) {
            if (this.stopSelected[i]) {
               departureRow.setTouchTarget(this.stopoverOffCmd);
               footerIcon = new MenuIcon("buttons", "STOPS_ON");
            } else {
               this.stopSelected[i] = false;
               departureRow.setTouchTarget(this.stopoverOnCmd);
               footerIcon = new MenuIcon("buttons", "STOPS_OFF");
            }
         }

         // Compares getMinutes() of the scheduled departure with that of now. Together with
         // delayHighlighted, it marks just the first row that qualifies.
         if (this.delayHighlighted == false &&
               LocalizedTexts.makeDateTime(this.journey.getCurrentIndex(),
                     this.journey.getArrival(i)).getMinutes() >= now.getMinutes()) {

            this.delayHighlighted = true;
            departureRow.setHighlighted(0xFF0000);
         }
         departureRow.setDefaultLabel(buf.toString());
         departureRow.setTag(new Integer(i));
         String line = this.journey.getName(i);
         // The direction replaces the attribute codes, and a cancellation replaces both.
         if (line.equals("---") == false)
            attrInfo = LocalizedTexts.translate("TO") + " " + line;
         if (cancelled) {
            attrInfo = LocalizedTexts.translate("RT_CANCEL");
            departureRow.setLabelColors(this.cancelledIcon);
            departureRow.onLabelColorsChanged(this.cancelledIconAlt);
         }
         // With attribute icons on, the hint is only used to show the cancellation text.
         if (this.attrIcons == false || cancelled)
            departureRow.setHint(attrInfo);

         departureRow.addIcons(
               new MenuIcon[] {
            TextCodec.trainLogo(this.journey.getLine(i)), footerIcon
         });

         // The icon subrow is added only when icons are enabled and at least one was created.
         if (!(this.attrIcons == false || attrIcons == null || attrIcons.length == 0)) {
            SelectableTextRow subheader = new SelectableTextRow("");
            subheader.setBold(true);
            subheader.setGroup("TA_HIM_MEMBER");
            subheader.setIcons(attrIcons);
            departureRow.setSubRows(new SelectableTextRow[] {
               subheader
            });
         }
         items.addElement(departureRow);

         // Slots are: label, planned time, the delay slot (blank until realtime applies), and the
         // stop name from getTimeAt.
         String[] arrivalRowText = new String[] {
               LocalizedTexts.translate("OV_HEAD_AB"),
               LocalizedTexts.formatTime(
               this.journey.getArrival(i)),
               "",
               this.journey.getTimeAt(i)
         };
         SelectableTextRow arrivalRow = new SelectableTextRow(
               null,
               arrivalRowText,
               this.memberTemplate);
         arrivalRow.setGroupWithFlag(
               "TA_GROUP_DETAIL_MEMBER",
               ((i % 2) == 0));

         // Realtime styling applies only when this journey's source is the same object as the
         // current request's secondary data.
         if (this.journey instanceof RealtimeConnection) {
            if (((RealtimeConnection) this.journey).getSource() ==
                  Talnolor.currentRequest.getSecondaryData()) {
               arrivalRow.setHints(this.delayedMemberTemplate);
               if (depDeviation >= 0)
                  arrivalRowText[2] = "+" + depDeviation;
               // colorForStatus also receives -1 when no delay is known, and the else branch
               // covers every status other than red and orange.
               int status = TextCodec.colorForStatus(depDeviation);
               if (status == TextCodec.RED) {
                  arrivalRow.setLabelColors(this.cancelledColors);
                  arrivalRow.onLabelColorsChanged(this.cancelledColorsAlt);
               } else if (status == TextCodec.ORANGE) {
                  arrivalRow.setLabelColors(this.lateColors);
                  arrivalRow.onLabelColorsChanged(this.lateColorsAlt);
               } else {
                  arrivalRow.setLabelColors(this.plainColors);
                  arrivalRow.onLabelColorsChanged(this.onTimeColors);
               }
            }
         }

         arrivalRow.setSelectMode("dep");

         // The dialog text is planned time, optional "+delay", date, then the platform after a
         // blank line. The platform is also appended to the name slot on its own line.
         buf.setLength(0);
         buf.append(LocalizedTexts.formatTime(this.journey.getArrival(
               i))).append(" ");
         if (depDeviation >= 0)
            buf.append("+").append(depDeviation).append(" ");
         buf.append(
               LocalizedTexts.formatDate(
               LocalizedTexts.makeDateTime(this.journey.getCurrentIndex(),
                     this.journey.getArrival(i))));

         if (arrivalTrack.equals("---") == false) {
            buf.append("<br><br>").append(arrivalTrack);
            arrivalRowText[3] = arrivalRowText[3] + "\n" + arrivalTrack;
         }
         buf.append(this.refreshLayouts());
         arrivalRow.setDefaultLabel(buf.toString());
         arrivalRow.setTag(new Integer(i));
         items.addElement(arrivalRow);

         // Stop rows come from the model's cached column rows. Only those strictly between
         // getStart(i) and getEnd(i) are added, because the departure and arrival rows already
         // show the ends. Example: start 3 and end 7 add rows 4, 5 and 6.
         if (this.stopSelected[i] == true &&
               this.journey.getColumns(i) != null &&
               this.journey.getColumns(i).size() != 0) {

            Vector columns = this.journey.getColumns(i);
            SelectableTextRow stoRow = null;

            if (columns != null) {
               for (int j = this.journey.getStart(i) + 1;
                     j != 0 && j <= this.journey.getEnd(i) - 1;
                     ++j) {
                  stoRow = (SelectableTextRow) columns.elementAt(j);

                  // Slot 2 of a stop row's Vector tag holds its scheduled CalendarDate or null.
                  // Rows that do not take the highlight are reset with -1, because the same cached
                  // objects keep the highlight from earlier rebuilds.
                  if (this.delayHighlighted == false &&
                        ((Vector) stoRow.getTag()).elementAt(2) != null &&
                        ((CalendarDate) ((Vector) stoRow.getTag()).elementAt(2)).getMinutes() >= now.getMinutes()) {
                     this.delayHighlighted = true;
                     if (j > 0)
                        stoRow.setHighlighted(0xFF0000);
                  } else
                     stoRow.setHighlighted(-1);

                  if (j == this.journey.getEnd(i))
                     stoRow.registerGroup("TA_GROUP_DETAIL_LAST", ((i % 2) == 0), false);
                  else
                     stoRow.registerGroup("TA_GROUP_DETAIL_MEMBER", ((i % 2) == 0), false);
                  items.addElement(stoRow);
               }
            }

         } else if (this.stopSelected[i] == true) {
            SelectableTextRow errorRow = new SelectableTextRow(LocalizedTexts.translate("STOPOVER_ERR"));
            errorRow.setGroupWithFlag("TA_GROUP_DETAIL_MEMBER", ((i % 2) == 0));
            errorRow.setSelectMode("no select");
            items.addElement(errorRow);
         }

         // Arrival row: planned time from getTrack and the stop name from getDuration. Its delay,
         // colors and highlight follow the same rules as the departure row.
         arrivalRowText = new String[] {
               LocalizedTexts.translate("OV_HEAD_AN"),
               LocalizedTexts.formatTime(
               this.journey.getTrack(i)),
               "",
               this.journey.getDuration(i)
         };
         arrivalRow =

               new SelectableTextRow(
               null,
               arrivalRowText,
               this.memberTemplate);

         arrivalRow.setGroupWithFlag(
               "TA_GROUP_DETAIL_LAST",
               ((i % 2) == 0));

         if (this.journey instanceof RealtimeConnection) {
            if (((RealtimeConnection) this.journey).getSource() ==
                  Talnolor.currentRequest.getSecondaryData()) {
               arrivalRow.setHints(this.delayedMemberTemplate);
               if (arrDeviation >= 0)
                  arrivalRowText[2] = "+" + arrDeviation;
               int status = TextCodec.colorForStatus(arrDeviation);
               if (status == TextCodec.RED) {
                  arrivalRow.setLabelColors(this.cancelledColors);
                  arrivalRow.onLabelColorsChanged(this.cancelledColorsAlt);
               } else if (status == TextCodec.ORANGE) {
                  arrivalRow.setLabelColors(this.lateColors);
                  arrivalRow.onLabelColorsChanged(this.lateColorsAlt);
               } else {
                  arrivalRow.setLabelColors(this.plainColors);
                  arrivalRow.onLabelColorsChanged(this.onTimeColors);
               }
            }
         }

         arrivalRow.setSelectMode("arr");
         if (this.delayHighlighted == false &&
               LocalizedTexts.makeDateTime(this.journey.getCurrentIndex(),
                     this.journey.getTrack(i)).getMinutes() >= now.getMinutes()) {
            this.delayHighlighted = true;
            arrivalRow.setHighlighted(0xFF0000);
         }

         buf.setLength(0);
         buf.append(LocalizedTexts.formatTime(this.journey.getTrack(
               i))).append(" ");
         if (arrDeviation >= 0)
            buf.append("+").append(arrDeviation).append(" ");
         buf.append(
               LocalizedTexts.formatDate(
               LocalizedTexts.makeDateTime(this.journey.getCurrentIndex(),
                     this.journey.getTrack(i))));

         if (departureTrack.equals("---") == false) {
            buf.append("<br><br>").append(departureTrack);
            arrivalRowText[3] = arrivalRowText[3] + "\n" + departureTrack;
         }
         buf.append(this.refreshLayouts());
         arrivalRow.setDefaultLabel(buf.toString());
         arrivalRow.setTag(new Integer(i));
         items.addElement(arrivalRow);
      } else if (state == 3 || state == 1 || state == 4) {
         SelectableTextRow pathRow = null;

         // A section whose realtime attributes have Hide equal to "1" adds no rows at all. The
         // return also skips its late notice, messages and info footer.
         if (this.journey instanceof RealtimeConnection) {
            Hashtable attrs = ((RealtimeConnection) this.journey).getAttributes(i);
            if (attrs != null) {
               String hide = (String) attrs.get("Hide");
               if (hide != null && hide.equals("1"))
                  return;
            }
         }

         StringBuffer buf = new StringBuffer();
         // State 1 uses the walk label and states 3 and 4 the transfer label. A negative
         // getPriority omits the minutes, and 1 takes the singular word.
         if (state == 1)
            buf.append(LocalizedTexts.translate("DET_FUSSWEG"));
         else
            buf.append(LocalizedTexts.translate("DET_UEBERG"));

         int duration = this.journey.getPriority(i);
         if (duration >= 0) {
            buf.append(" ").append(duration).append(" ");
            if (duration == 1)
               buf.append(LocalizedTexts.translate("DET_1MIN"));
            else
               buf.append(LocalizedTexts.translate("DET_MIN"));
         }

         // Taken before the details are appended, so the row shows only the first line. The dialog
         // text lists each attribute with its two-character code in bold.
         String rowLabel = buf.toString();

         buf.append("<br><br>");

         int j = this.journey.getDelay(i);

         for (int k = 0; k < j; ++k) {
            String attr = this.journey.getSubName(i, k);
            buf.append(
                  "<b>" + attr.substring(0, 2) + "</b>" +
                        attr.substring(2) +
                  "<br>");
         }

         String[] labels = { rowLabel };
         pathRow = new SelectableTextRow(iconArray, labels, this.singleAlignment);
         pathRow.setSelectMode("info");
         pathRow.setDefaultLabel(buf.toString());
         pathRow.setGroupWithFlag(
               "TA_GROUP_DETAIL_TOP",
               ((i % 2) == 0));
         pathRow.setTag(new Integer(i));
         pathRow.onSpacingChanged(1);

         LocationItem station = null;

         // A station is looked up by name only for the first section (getTimeAt) and the last one
         // (getDuration).
         if (i == 0)
            station = StationStore.findStation(this.journey.getTimeAt(i));
         else if (i == this.journey.getSize() - 1)
            station = StationStore.findStation(this.journey.getDuration(i));

         if (station != null && (station.getType() != 1 || this.journey.getSize() == 1)) {

            try {
               pathRow.addIcon(new MenuIcon("buttons", "MAP"));
               pathRow.setTouchTarget(this.showMapCmd);
            } catch (Exception e) {
            }
         } else {
            try {
               pathRow.addIcon(new MenuIcon("buttons", "MAP"));
               pathRow.setTouchTarget(this.showMapCmd);
            } catch (Exception e) {
            }
         }

         items.addElement(pathRow);

         // Middle sections, and a journey of one section, show only the path row, regrouped as a
         // list button. The first or last section of a longer journey also gets departure and
         // arrival time rows, whose time stays blank for state 4.
         if ((((i != 0) && (i != this.journey.getSize() - 1)) ||
               (this.journey.getSize() == 1))) {

            pathRow.setGroupWithFlag("TA_LIST_BUTTON", ((i % 2) == 0));
         } else {
            String[] arrivalRowText = new String[] {
                  "",
                  this.journey.getTimeAt(i)
            };
            if (state != 4)
               arrivalRowText[0] = LocalizedTexts.formatTime(
                     this.journey.getArrival(i));
            SelectableTextRow depRow =
                  new SelectableTextRow(
                  null,
                  arrivalRowText,
                  this.memberTemplate);
            depRow.setSelectMode("dep");
            depRow.setGroupWithFlag(
                  "TA_GROUP_DETAIL_MEMBER",
                  ((i % 2) == 0));
            buf.setLength(0);
            buf.append(arrivalRowText[0]).append(" ");

            buf.append(
                  LocalizedTexts.formatDate(
                  LocalizedTexts.makeDateTime(this.journey.getCurrentIndex(),
                        this.journey.getArrival(i))));
            depRow.setDefaultLabel(buf.toString());
            depRow.setTag(new Integer(i));
            items.addElement(depRow);

            arrivalRowText = new String[] {
                  "", this.journey.getDuration(i)
            };
            if (state != 4)
               arrivalRowText[0] = LocalizedTexts.formatTime(
                     this.journey.getTrack(i));
            SelectableTextRow arrRow = new SelectableTextRow(
                  null,
                  arrivalRowText,
                  this.memberTemplate);
            arrRow.setSelectMode("arr");
            arrRow.setGroupWithFlag(
                  "TA_GROUP_DETAIL_LAST",
                  ((i % 2) == 0));
            buf.setLength(0);
            buf.append(arrivalRowText[0]).append(" ");

            arrRow.setDefaultLabel(
                  buf.append(
                  LocalizedTexts.formatDate(
                  LocalizedTexts.makeDateTime(this.journey.getCurrentIndex(),
                        this.journey.getTrack(i)))).toString());
            arrRow.setTag(new Integer(i));
            items.addElement(arrRow);
         }
      }

      // These two flags pick the group of the row just before the info footer, so that the footer
      // joins the message block when one exists.
      boolean lateSeparator = false;
      boolean himSeparator = false;

      // Add "to late" message if available
      //
      if (this.journey.getTotal() == 5 &&
            ((RealtimeConnection) this.journey).getLateSectionIndex() == i) {
         // Separate from regular type 2 buttons
         ((SelectableTextRow) items.elementAt(
               items.size() - 1)).setGroup("TA_GROUP_DETAIL_MEMBER");

         // The late notice is only added for the section named by getLateSectionIndex, and it ends
         // its block with TA_HIM_LAST.
         MenuIcon attentionIcon = new MenuIcon("rt", "tolate");
         SelectableTextRow lateRow = new SelectableTextRow(
               attentionIcon,
               LocalizedTexts.translate("TOLATE"));
         lateRow.setShowAllText(true);
         lateRow.setSelectMode("no select");
         lateRow.setGroup("TA_HIM_LAST");
         items.addElement(lateRow);
         lateSeparator = true;
      }

      // Add HIM messages
      //
      String part = this.journey.getTrimmedText(i);
      // The key matches the grouping in groupHimMessages. These row objects are rebuilt on every
      // rebuildRows.
      Vector partHim = (Vector) this.himByGroup.get(part);
      // The row before the messages is regrouped as a member, so the block continues visually.
      // Within the block, only the last message gets TA_HIM_LAST.
      if (partHim != null) {
         if (lateSeparator) {

            ((SelectableTextRow) items.elementAt(
                  items.size() - 1)).setGroup("TA_HIM_MEMBER");
         } else {

            ((SelectableTextRow) items.elementAt(
                  items.size() - 1)).setGroup("TA_GROUP_DETAIL_MEMBER");
         }
         for (int j = 0; j < partHim.size(); ++j) {
            SelectableTextRow himItem = (SelectableTextRow) partHim.elementAt(j);

            if (j == partHim.size() - 1)
               himItem.setGroup("TA_HIM_LAST");
            else
               himItem.setGroup("TA_HIM_MEMBER");
            items.addElement(himItem);
         }
         himSeparator = true;
      }

      // Add the info texts of this section

      if (this.infoByIndex != null &&
            this.infoByIndex.get(i) != null) {
         if ((lateSeparator || himSeparator)) {

            ((SelectableTextRow) items.elementAt(
                  items.size() - 1)).setGroup("TA_HIM_MEMBER");
         } else {

            ((SelectableTextRow) items.elementAt(
                  items.size() - 1)).setGroup("TA_GROUP_DETAIL_MEMBER");
         }
         // Same regrouping as for the messages: the footer follows as the block's last row.
         items.addElement(this.infoByIndex.get(i));
      }
   }

   /**
    * Rebuilds first, then schedules a TimerCallbackTask for this screen at the next whole minute.
    * Example: 45 000 ms into the current minute gives a delay of 60 000 - 45 000 = 15 000 ms.
    */
   @Override
   public void onShow() {
      super.onShow();
      this.rebuildRows();

      // refresh at the start of the next minute
      TimerCallbackTask refreshTask = new TimerCallbackTask(this);
      this.refreshTimer = new Timer();
      this.refreshTimer.schedule(
            refreshTask,
            60000l - (new Date()).getTime() % 60000l);
   }

   /**
    * Stops the minute refresh while the screen is hidden.
    */
   @Override
   public void onHide() {
      super.onHide();
      if (this.refreshTimer != null)
         this.refreshTimer.cancel();
   }

   /**
    * Compares commands by identity. The realtime branch comes before the general OK branch, so OK
    * on an "rt" row starts a realtime request. Most branches read the selected row's select mode
    * or tag, so they need a selection.
    */
   @Override
   public void onCommand(Command cmdActivated, Screen source) {
      SelectableTextRow selected = this.getSelectedItem();

      if (cmdActivated == this.backCommand) {

         Talnolor.showScreen(this.parentScreen);
      } else if (cmdActivated == favoriteToggleCmd) {
         String message;
         if (FavoritesScreen.isFavorite(this.session.getSettings())) {

            FavoritesScreen.setFavorite(this.session.getSettings(), false);
            this.favoriteItem.addIcon(new MenuIcon("buttons", "FAV_OFF"));

            message = LocalizedTexts.translate("FAV_OFF");
         } else {

            FavoritesScreen.setFavorite(this.session.getSettings(), true);
            this.favoriteItem.addIcon(new MenuIcon("buttons", "FAV"));

            message = LocalizedTexts.translate("FAV_ON");
         }
         BaseMapActivity.activity.runOnUiThread(new JourneyDetailToast(this, message));

      }

      else if (cmdActivated == this.locationCmd) {
         // Message rows do nothing here. Stop rows (mode starting with "so") carry a Vector tag:
         // name in slot 0, index in slot 1, location index in slot 4 and arrival time in slot 5.
         // Other rows carry the Integer section index.
         if (selected.getSelectMode().equals("him")) {
         } else {
            String name;
            int arrivalTime;
            int index = -1, locIndex = -1;

            if (selected.getSelectMode().startsWith("so")) {
               name = (String) ((Vector) selected.getTag()).elementAt(0);
               index = (Integer) ((Vector) selected.getTag()).elementAt(1);
               locIndex = (Integer) ((Vector) selected.getTag()).elementAt(4);
               arrivalTime = (Integer) ((Vector) selected.getTag()).elementAt(5);
            } else {
               int bold = (Integer) selected.getTag();
               index = this.journey.getExtra(bold);
               name = this.journey.getTimeAt(bold);
               // Arrival rows take the arrival-side index, name and time. Departure rows pass -1
               // as the arrival time.
               if (selected.getSelectMode().equals("arr")) {
                  index = this.journey.getArrivalOffset(bold);
                  name = this.journey.getDuration(bold);
                  arrivalTime = this.journey.getTrack(bold);
               } else {
                  arrivalTime = -1;
               }
               locIndex = bold;
            }

            LocationItem loc = StationStore.findStation(name);

            // A name not found in StationStore becomes a new LocationItem of type 1.
            if (loc == null) {
               loc = new LocationItem(name);
               loc.setType(1);
            }

            Talnolor.showScreen(
                  new LocationMenu(
                  loc,
                  selected.getDefaultLabel(),
                  index,
                  this,
                  this.journey,
                  locIndex,
                  arrivalTime));
         }
      } else if (cmdActivated == favoriteCmd) {
         // Departure searches use the first section's departure time and arrival searches use the
         // last section's arrival. That time is stored in the settings before they are saved as a
         // favorite.
         CalendarDate dateTime = session.getSettings().isDeparture()
               ? LocalizedTexts.makeDateTime(
                     this.journey.getCurrentIndex(),
                     this.journey.getArrival(0))
               : LocalizedTexts.makeDateTime(
                     this.journey.getCurrentIndex(),
                     this.journey.getTrack(this.journey.getSize() -
                           1));

         this.session.getSettings().setTime(dateTime);

         FavoritesScreen.setFavorite(this.session.getSettings(), true);
         Talnolor.showScreen(new FavoritesScreen(0, 2, this));
      } else if (cmdActivated == this.realtimeCmd ||
            (cmdActivated == this.okCommand &&
                  selected.getSelectMode().equals("rt"))) {

         // Uses the same departure or arrival time rule. If the parent is not a ConnectionOverview
         // the cast throws, the catch ignores it, and nothing happens. The journey is reset before
         // the request is started.
         try {
            CalendarDate dateTime = this.session.getSettings().isDeparture()
                  ? LocalizedTexts.makeDateTime(
                        this.journey.getCurrentIndex(),
                        this.journey.getArrival(0))
                  : LocalizedTexts.makeDateTime(
                        this.journey.getCurrentIndex(),
                        this.journey.getTrack(this.journey.getSize() -
                              1));
            ConnectionOverview connectionOverview = (ConnectionOverview) this.parentScreen;
            this.journey.reset();
            connectionOverview.startRealtimeRequest(
                  dateTime,
                  this.journey,
                  this.stopSelected);
         } catch (Exception e) {
         }
      }

      else if (cmdActivated == this.runsCmd) {

         Talnolor.showScreen(
               new MessageDialog(
               LocalizedTexts.translate("CAP_RUNS"),
               this.journey.getTitle(),
               this));
      } else if (cmdActivated == this.backconCmd) {

         // Starts a return search: the current destination becomes the item with id 1 and the
         // current origin the item with id 4.
         Talnolor.requestScreen.onItemSelected(
               this.session.getSettings().getTo(),
               1);
         Talnolor.requestScreen.onItemSelected(
               this.session.getSettings().getFrom(),
               4);
      } else if (cmdActivated == this.wapCmd) {
         this.pendingAction = 0;
         this.loader = new WaitDialog(LocalizedTexts.translate("CMD_WAP"), this, this);
         Talnolor.showScreen((WaitDialog) this.loader);
      } else if (cmdActivated == this.calendarCmd) {
         // Outcome codes are turned into calendar messages in onSelected.
         if (this.journey != null) {
            new CalendarExportTrigger().export(this.journey, this);
         }
      }

      else if (cmdActivated == this.stopoverOnCmd) {
         // The row tag holds the section index. An incomplete ConnectionDetails model is searched
         // by OfflineSearchTask, other models load in run() branch 2, and a complete model only
         // needs a rebuild.
         this.stopSelected[((Integer) selected.getTag()).intValue()] = true;
         if (this.journey.isComplete() == false) {
            if (this.journey instanceof ConnectionDetails)
               new OfflineSearchTask(this).execute();
            else {
               this.pendingAction = 2;
               this.loader = new WaitDialog(LocalizedTexts.translate("CMD_STOPOVER_UPD"),
                     this,
                     this);
               Talnolor.showScreen((WaitDialog) this.loader);
            }
         } else
            this.rebuildRows();
      } else if (cmdActivated == this.allStopoverOnCmd) {
         // Sets every flag, including those of sections that have no stops, then loads or rebuilds
         // by the same rules as a single section.
         for (int i = 0; i < this.stopSelected.length; ++i)
            this.stopSelected[i] = true;
         if (this.journey.isComplete() == false) {
            if (this.journey instanceof ConnectionDetails)
               new OfflineSearchTask(this).execute();
            else {
               this.pendingAction = 2;
               this.loader = new WaitDialog(LocalizedTexts.translate("CMD_STOPOVER_UPD"),
                     this,
                     this);
               Talnolor.showScreen((WaitDialog) this.loader);
            }
         } else
            this.rebuildRows();
      } else if (cmdActivated == this.stopoverOffCmd) {
         this.stopSelected[((Integer) selected.getTag()).intValue()] = false;
         this.rebuildRows();
      } else if (cmdActivated == this.allStopoverOffCmd) {
         for (int i = 0; i < this.stopSelected.length; ++i)
            this.stopSelected[i] = false;
         this.rebuildRows();
      } else if (cmdActivated == this.trainCmd && this.journey != null) {
         boolean finished = false;
         int startIndex = this.getSelectedIndex();
         // Walks up from the selection to the nearest row with an Integer tag. Rows with a Vector
         // tag or no tag throw and are skipped. Example: a selected stop row at 5 under a title
         // row at 4 uses row 4. If that section is not of state 2, or no row is found, the no-info
         // message is shown.
         while (!finished &&
               startIndex >= 0) {
            try {
               int index = ((Integer) this.getItemAt(startIndex).getTag()).intValue();

               if (this.journey.getState(index) != 2) {
                  startIndex = -1;
               }
               finished = true;
            }

            catch (Exception exc) {
               --startIndex;
            }
         }

         if (startIndex != -1) {
            TrainStopoverScreen dialog = new TrainStopoverScreen(
                  this.journey,
                  this.session,
                  this);

            dialog.setExtraInfo(this.getItemAt(startIndex).getDefaultLabel());

            dialog.setStopIndex(
                  ((Integer) this.getItemAt(startIndex).getTag()).intValue());
            // Starts the stopover screen by sending it its own board command instead of showing it
            // directly.
            dialog.onCommand(dialog.boardButton, dialog);
         } else {

            Talnolor.showScreen(
                  new MessageDialog(
                  LocalizedTexts.translate("CAP_INFO"),
                  LocalizedTexts.translate("NO_TRAININFO"),
                  this));
         }
      } else if (cmdActivated == this.okCommand ||
            cmdActivated == this.showMapCmd) {
         // The select mode decides what happens. "showmap" opens the layout plan of the whole
         // journey through run() branch 4, because stopIndex is -1 there.
         if (selected.getSelectMode().equals("ein"))
            this.onCommand(this.stopoverOnCmd, this);
         else if (selected.getSelectMode().equals("aus"))
            this.onCommand(this.stopoverOffCmd, this);
         else if (selected.getSelectMode().equals("him"))
            Talnolor.showScreen(
                  new MessageDialog(
                  LocalizedTexts.translate("RT_HIMINFO"),
                  selected.getDefaultLabel(),
                  this));
         else if (selected.getSelectMode().startsWith("so") ||
               selected.getSelectMode().equals("dep") ||
               selected.getSelectMode().equals("arr"))

            this.onCommand(this.locationCmd, source);
         else if (selected.getSelectMode().equals("showmap")) {
            this.loader =
                  new WaitDialog(
                  LocalizedTexts.translate("FOOTP_LOAD"),
                  this,
                  this);
            this.pendingAction = 4;
            Talnolor.showScreen((WaitDialog) this.loader);
         } else {
            // Other rows: a state-2 title row opens the stopover screen. A state-1 row, or a
            // state-3 row reached by the map command, goes to the footpath flow with the loader
            // cleared, so that flow shows its own dialog. Every other case shows the row's text.
            int index = ((Integer) selected.getTag()).intValue();
            int type = this.journey.getState(index);

            if ((type == 2) &&
                  (selected.getSelectMode().equals("info") ||
                  selected.getSelectMode().equals("top"))) {
               TrainStopoverScreen dialog = new TrainStopoverScreen(
                     this.journey,
                     this.session,
                     this);

               dialog.setExtraInfo(this.getSelectedItem().getDefaultLabel());

               dialog.setStopIndex(index);

               Talnolor.showScreen(dialog);
            } else if (type == 1 || (type == 3 && cmdActivated == this.showMapCmd)) {
               this.forceInfo = false;
               this.loader = null;
               if (cmdActivated == this.showMapCmd)
                  this.forceInfo = true;
               this.openFootpathDetail();
            } else
               Talnolor.showScreen(
                     new MessageDialog(
                     LocalizedTexts.translate("DET_FOOTPATH"),
                     selected.getDefaultLabel(),
                     this));
         }
      }
   }

   @Override
   public void onItemSelected(LocationItem sourceItem, int selectedId) {
   }

   /**
    * Runs in stages, re-entered after each background step until it can show a screen. The
    * location is the search origin for section 0, the destination for the last section, and
    * otherwise the station named by getDuration.
    */
   private void openFootpathDetail() {
      SelectableTextRow selected = this.getSelectedItem();
      LocationItem loc = null;
      int index = ((Integer) selected.getTag()).intValue();
      if (index == 0)
         loc = this.session.getSettings().getFrom();
      else if (index == this.journey.getSize() - 1)
         loc = this.session.getSettings().getTo();
      else
         loc = StationStore.findStation(this.journey.getDuration(index));

      // With no location, or a type-1 location in a journey of several sections, an "info" row
      // opens the layout plan for this section only through run() branch 4. Other rows show their
      // text.
      if ((loc == null || (loc.getType() == 1 && this.journey.getSize() != 1))) {

         if (selected.getSelectMode().equals("info")) {
            this.stopIndex = index;
            this.pendingAction = 4;
            // Inside a running step the loader is already set, so run() is called directly to
            // continue under the same dialog.
            if (this.loader == null) {
               this.loader =

                     new WaitDialog(
                     LocalizedTexts.translate("FOOTP_LOAD"),
                     this,
                     this);
               Talnolor.showScreen((WaitDialog) this.loader);
            } else {

               run();
            }

         } else
            Talnolor.showScreen(
                  new MessageDialog(
                  LocalizedTexts.translate("DET_FOOTPATH"),
                  selected.getDefaultLabel(),
                  this));
         return;
      } else if (this.footpathLoaded == false &&
            this.session.getPrimaryData() == null &&
            Talnolor.hasP2wServer()) {

         this.pendingAction = 1;

         if (this.loader == null) {
            this.loader =

                  new WaitDialog(
                  LocalizedTexts.translate("FOOTP_LOAD"),
                  this,
                  this);
            Talnolor.showScreen((WaitDialog) this.loader);
         } else {

            run();
         }

         return;
      } else {
         this.footpathLoaded = false;

         RealtimeConnection rtConnection = (RealtimeConnection) this.journey;
         // Prefers the connecting section found by the session. Its first stop is used for section
         // 0 and its last stop otherwise, so a found section of 4 stops gives position 3. Without
         // one, this journey is used at the original index.
         RealtimeConnection targetJourney = this.session.findConnectingSection(rtConnection, index == 0);
         int position = -1;

         if (targetJourney == null) {
            targetJourney = rtConnection;
            position = index;
         } else if (index == 0)
            position = 0;
         else
            position = targetJourney.getSize() - 1;

         // Load the footpath if it is not available yet
         //
         if (this.footpathSkipped == false &&
               targetJourney.getMinValue(position) == 0 &&
               Talnolor.hasFwServer()) {
            this.pendingAction = 3;

            if (this.loader == null) {
               this.loader =

                     new WaitDialog(
                     LocalizedTexts.translate("FOOTP_LOAD"),
                     this,
                     this);
               Talnolor.showScreen((WaitDialog) this.loader);
            } else {

               run();
            }

            return;
         } else {
            this.footpathSkipped = false;
         }

         RouteDetailScreen detailScreen = null;

         // A detail screen exists only when getMinValue(position) is positive.
         if (targetJourney.getMinValue(position) > 0) {
            detailScreen =
                  new RouteDetailScreen(

                        targetJourney,
                        position,
                        loc,
                        this);
         }

         String message;

         // The fallback text says "not yet" when SyncForm has a request between origin and
         // destination, and "not available" otherwise.
         if (SyncForm.hasRequestBetween(
               this.session.getSettings().getFrom(),
               this.session.getSettings().getTo()))
            message = LocalizedTexts.translate("FOOTP_NOTYET");
         else
            message = LocalizedTexts.translate("FOOTP_NOTAVAIL");

         // "top" rows and forced map requests open the layout plan. The detail screen is passed
         // along only when getMaxValue(position) is positive.
         if (selected.getSelectMode().equals("top") || this.forceInfo) {

            LayoutPlanScreen layoutScreen =
                  new LayoutPlanScreen(
                        loc,
                        this);

            if (targetJourney.getMaxValue(position) > 0) {
               layoutScreen.startConnections(
                     targetJourney,
                     position,
                     detailScreen,
                     true);
               Talnolor.showScreen(layoutScreen);
            } else {
               layoutScreen.startConnections(
                     targetJourney,
                     position,
                     null,
                     false);
               Talnolor.showScreen(layoutScreen);
            }
         }

         else if (selected.getSelectMode().equals("info")) {
            // Without a detail screen, the info message is shown with a second dialog holding the
            // row's text as its third argument, and that dialog has this screen as its own.
            if (detailScreen != null)
               Talnolor.showScreen(detailScreen);
            else
               Talnolor.showScreen(
                     new MessageDialog(
                     LocalizedTexts.translate("CAP_INFO"),
                     message,

                     new MessageDialog(
                     LocalizedTexts.translate("DET_FOOTPATH"),
                     selected.getDefaultLabel(),
                     this)));
         }
      }
   }

   /**
    * Rebuilds, then cancels the pending timer before scheduling a new one at the next whole
    * minute, so only one refresh stays pending.
    */
   @Override
   public void onValueChanged(int newValue) {
      this.rebuildRows();

      if (this.refreshTimer != null)
         this.refreshTimer.cancel();

      TimerCallbackTask refreshTask = new TimerCallbackTask(this);
      this.refreshTimer = new Timer();
      this.refreshTimer.schedule(
            refreshTask,
            60000l - (new Date()).getTime() % 60000l);
   }

   /**
    * Each branch uses loader as its progress dialog, so callers set pendingAction and loader
    * before run() is reached.
    */
   @Override
   public void run() {
      if (this.pendingAction == 0) {
         ConnectionOverview.openTicketUrl(
               this.loader,
               this.journey,
               this);
      } else if (this.pendingAction == 1) {

         // Nothing more happens if the sync fails. On success, when stored timetables are valid
         // for the first departure, a NewsFeedModel becomes the primary source; if building it
         // throws, an error dialog returns to the parent and the flow stops.
         SyncForm form = new SyncForm(this.parentScreen);
         if (form.performSync(
               this.loader,
               this,
               this.session.getSettings(),
               new StringBuffer())) {
            CalendarDate dateTime =
                  LocalizedTexts.makeDateTime(this.journey.getCurrentIndex(),
                        this.journey.getArrival(0));
            if (TimetableStore.isValid(this.session.getSettings(), dateTime)) {
               NewsFeedModel newModel = null;

               try {
                  newModel =
                        new NewsFeedModel(
                        this.session.getSettings());

               } catch (Throwable exc) {

                  Talnolor.showScreen(
                        new MessageDialog(
                        LocalizedTexts.translate("CAP_ERROR"),
                        exc.getMessage(),
                        this.parentScreen));
                  return;
               }
               this.session.setPrimarySource(newModel);
            }
            // Marks the sync as done so that openFootpathDetail goes on to the footpath stage.
            this.footpathLoaded = true;
            this.openFootpathDetail();
         }
      }

      else if (this.pendingAction == 3) {
         // Both outcomes set footpathSkipped and re-enter, so a failed fetch falls through to the
         // text or layout view. Only a success stores the data for the selected section.
         int selected = ((Integer) this.getSelectedItem().getTag()).intValue();
         ForwardingDataLoader fwLoader = new ForwardingDataLoader();
         if (fwLoader.fetchElement(
               (RealtimeConnection) this.journey,
               selected,
               this.loader)) {
            ((RealtimeConnection) this.journey).setFootpathData(fwLoader, selected);
            this.footpathSkipped = true;
            this.openFootpathDetail();
         } else {
            this.footpathSkipped = true;
            this.openFootpathDetail();
         }
      }

      else if (this.pendingAction == 2) {
         // A true result means the load was cancelled: fetchAllStops has already reset the journey
         // and cleared the flags, and this branch neither rebuilds nor shows the screen.
         if (fetchAllStops(this.loader, this.stopSelected) == false) {
            this.rebuildRows();
            Talnolor.showScreen(this);
         }
      } else if (this.pendingAction == 4) {

         // Three steps: the footpath of the first section, then of the last one, both fetched only
         // for whole-journey requests on state-1 sections with getMaxValue 0 and a FW server; then
         // the layout plan.
         this.loader.beginSteps(3);
         if (this.stopIndex == -1 &&
               this.journey.getState(0) ==
                     1 &&
               this.journey.getMaxValue(0) ==
                     0 &&
               Talnolor.hasFwServer()) {
            ForwardingDataLoader fwLoader = new ForwardingDataLoader();
            if (fwLoader.fetchElement(
                  (RealtimeConnection) this.journey,
                  0,
                  this.loader)) {
               ((RealtimeConnection) this.journey).setFootpathData(fwLoader, 0);
            }

         }
         this.loader.setProgress(1);
         int lastIndex = this.journey.getSize() - 1;
         if (this.stopIndex == -1 &&
               this.journey.getState(lastIndex) ==
                     1 &&
               this.journey.getMaxValue(lastIndex) ==
                     0 &&
               Talnolor.hasFwServer()) {
            ForwardingDataLoader fwLoader = new ForwardingDataLoader();
            if (fwLoader.fetchElement(
                  (RealtimeConnection) this.journey,
                  lastIndex,
                  this.loader)) {
               ((RealtimeConnection) this.journey).setFootpathData(fwLoader, lastIndex);
            }
         }

         this.loader.setProgress(2);

         String startName = this.journey.getTimeAt(0);

         // The plan starts at the first section's position, taken from the first two entries of
         // getSubItems(0).
         int[] pos = this.journey.getSubItems(0);
         LocationItem loc = new LocationItem(startName, pos[0], pos[1]);
         LayoutPlanScreen layoutScreen =
               new LayoutPlanScreen(
                     loc,
                     this);

         TimetableModel model = this.journey;
         // A single-section request wraps the journey in an adapter and resets stopIndex, so the
         // next request covers the whole journey again.
         if (this.stopIndex >= 0) {
            model = new IndexedItemAdapter(this, this.journey, this.stopIndex);
            this.stopIndex = -1;
         }
         layoutScreen.startDetails(model, this.loader);
         this.loader.endSteps();
         Talnolor.showScreen(layoutScreen);
      }
   }

   /**
    * Loads stopovers for every state-2 section that has no data yet, using an offline-mode
    * stopover screen. Progress runs over getSectionCount() + 1 steps and is set to the count of
    * loaded sections after each one. A null result aborts: the journey is reset, all flags cleared
    * and true returned; otherwise it returns false.
    */
   public boolean fetchAllStops(
         ExtendedEditor loader,
         boolean[] stopSelected) {
      boolean cancelled = false;
      loader.beginSteps(this.journey.getSectionCount() + 1);
      TrainStopoverScreen partScreen = new TrainStopoverScreen(
            this.journey,
            this.session,
            this);
      partScreen.setOffline(true);

      int todo = 0;
      for (int i = 0; i < this.journey.getSize(); ++i) {
         if (this.journey.getState(i) == 2 &&
               this.journey.hasData(i) == false) {
            ++todo;
            Vector stops = partScreen.loadStopovers(
                  loader,
                  i);

            if (stops == null) {
               this.journey.reset();
               for (int j = 0; j < this.journey.getSize(); ++j)
                  this.stopSelected[j] = false;
               return true;
            }

            this.journey.setColumnsWithTooltips(
                  stops,
                  partScreen.stopoverPoints,
                  i);
         }

         loader.setProgress(todo);
      }

      loader.endSteps();
      // The caller's array becomes the flag array. From run() this is the same array as the field.
      this.stopSelected = stopSelected;
      return cancelled;
   }

   /**
    * Its result is appended to every departure and arrival row text, and here it adds nothing.
    */
   public String refreshLayouts() {
      return "";
   }

   /**
    * Maps the calendar export result to a dialog: -1 not saved, 1 saved, 2 time zone notice, and
    * any other value a PIM error. The dialog is shown over this screen with a timeout of -1.
    */
   @Override
   public void onSelected(int selection) {
      ScreenContainer dialog = null;

      if (selection == -1)
         dialog = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"),
               LocalizedTexts.translate("CAL_NOSAVED"),
               null,
               null);
      else if (selection == 1)
         dialog = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"),
               LocalizedTexts.translate("CAL_SAVED"),
               null,
               null);
      else if (selection == 2)
         dialog = new ScreenContainer(LocalizedTexts.translate("CAP_INFO"),
               LocalizedTexts.translate("CAL_TIMEZONE"),
               null,
               null);
      else
         dialog = new ScreenContainer(LocalizedTexts.translate("CAP_ERROR"),
               LocalizedTexts.translate("CAL_PIM_FEHLER"),
               null,
               null);
      dialog.setTimeout(-1L);
      Navigator.getInstance(
            Talnolor.instance).showInContainer(dialog, this);
   }
}
