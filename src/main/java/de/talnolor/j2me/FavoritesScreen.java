/*
 * Keeps a stored list of saved journey requests and shows it as a screen that can be sorted and
 * filtered. Each record sits in the "favoritenlist1" store. Its key is the start and destination
 * names joined by line breaks, and its value holds ten line-separated fields such as last-use
 * time, card mode, fixed flag, direction and requested time. Counters and the chosen sort order
 * live in "relsettings". The static methods let other screens add, refresh, look up and remove
 * records. The instance rebuilds its rows from the store on a worker thread whenever items is
 * null, with the job chosen through pendingAction, and reacts to commands by opening, deleting,
 * marking or reversing the selected record. Sort-order commands save the mode and open a new
 * instance, because the mode is only read in the constructor.
 */
package de.talnolor.j2me;

import de.talnolor.android.TalnolorKernelManager;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Form;
import de.talnolor.android.map.Screen;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The screen is its own command listener, the listener for its confirmation dialogs, and the
 * Runnable that its worker threads execute; each thread runs whichever job pendingAction holds
 * when run() starts.
 */
public class FavoritesScreen extends BaseForm implements CommandListener, ChangeListener, Runnable {

    /**
     * Job for run(): 1 deletes pendingFavorite, 2 clears all records, 3 rebuilds the list, 4 shows
     * creation info for pendingFavorite; the values match the constants below.
     */
    private int pendingAction;
    /**
     * Set during rebuildList when at least one listed record has a pending sync request, so that
     * the sync row is put on top.
     */
    boolean hasSync;
    /**
     * Rows built by the last rebuildList; null means the list must be rebuilt, which onShow does,
     * so handlers set it to null before leaving to force a fresh load on return.
     */
    private SelectableTextRow[] items = null;
    /**
     * True while a rebuild runs; onCommand then drops the commands that act on the selection.
     */
    private boolean listLoading = true;
    /**
     * Store key of the record awaiting deletion or creation info, consumed and cleared by run().
     */
    private String pendingFavorite = null;
    /**
     * These are compile-time constants, so they can serve as switch labels in onChanged and run();
     * they double as QuitDialog result codes and job numbers.
     */
    private final int cmdOk = 1;
    private final int cmdCancel = 2;
    private final int cmdDetails = 3;
    private final int cmdBack = 4;
    private Screen returnScreen = null;
    /**
     * 0 shows all records, 1 only plain journeys, 2 only card-mode records (field 5 set); used by
     * rebuildList and openResults.
     */
    private int listType = 0;
    /**
     * 1 is the history view, 2 lists only fixed records plus a history row, and 0 puts fixed
     * records first in time mode.
     */
    private int viewMode = 0;
    private Command cmdTime = new Command(LocalizedTexts.translate("CMD_TIME"), Command.TYPE_ACTION, 4);
    private Command cmdStart = new Command(LocalizedTexts.translate("CMD_START"), Command.TYPE_ACTION, 5);
    private Command cmdDest = new Command(LocalizedTexts.translate("CMD_DEST"), Command.TYPE_ACTION, 6);
    private Command cmdDelete = new Command(LocalizedTexts.translate("CMD_DELETE"), Talnolor.defaultValue, 8);
    private Command cmdDeleteAll = new Command(LocalizedTexts.translate("CMD_DELETEALL"), Command.TYPE_ACTION, 10);
    private Command cmdBackcon = new Command(LocalizedTexts.translate("CMD_CR_BACKCON"), Command.TYPE_ACTION, 1);
    private Command cmdDownloadFav = new Command(LocalizedTexts.translate("CMD_DOWNLOADFAV"), Command.TYPE_ACTION, 2);
    /**
     * Added only when Talnolor.hasP2wServer() is true; it fetches the selected relation again
     * instead of just filling the form.
     */
    private Command cmdUpdate = new Command(LocalizedTexts.translate("CMD_CR_UPDATE"), Talnolor.defaultValue, 3);
    private Command cmdUpdateAll = new Command(LocalizedTexts.translate("CMD_CR_UPDATEALL"), Command.TYPE_ACTION, 4);
    protected final Command cmdMarkFav = new Command(LocalizedTexts.translate("CMD_MARKFAV"), Talnolor.defaultValue, 0);
    private Command cmdCreationInfo = new Command(LocalizedTexts.translate("CMD_ERSTELLUNGSINFO"), Talnolor.defaultValue, 11);
    /**
     * These rows are compared by identity in onCommand; rebuildList sets their default label to
     * null, so filterList never matches them against text.
     */
    private SelectableTextRow syncItem = new SelectableTextRow(LocalizedTexts.translate("REQ_SYNC_MULTIPLE"));
    private SelectableTextRow historyItem = new SelectableTextRow(LocalizedTexts.translate("HISTORY"));
    /**
     * 0 orders by last use, 1 groups by start station, 2 groups by destination; read from the
     * stored setting once, in the constructor.
     */
    private int sortMode;

    public FavoritesScreen(int listType, int viewMode, Screen returnScreen) {
        this.returnScreen = returnScreen;
        this.listType = listType;
        this.viewMode = viewMode;
        // Restores the saved sort mode; the sort commands save a new one and reopen the screen so
        // this runs again.
        sortMode = defaultSortMode();
        addCommand(backCommand);
        addCommand(okCommand);
        addCommand(cmdDelete);
        addCommand(cmdMarkFav);
        addCommand(cmdDeleteAll);
        addCommand(cmdTime);
        addCommand(cmdStart);
        addCommand(cmdDest);
        if (Talnolor.hasP2wServer()) {
            addCommand(cmdUpdate);
        }
        setCommandListener(this);
        // Placeholder row shown until the background rebuild replaces it.
        setSingleItem(new SelectableTextRow(LocalizedTexts.translate("AW_MOMENT")));
        // Grouped modes turn on the base form's sort input, which the back and search commands
        // below use for filtering.
        if (sortMode != 0) {
            sortActive = true;
        }
        final String listName = viewMode == 1 ? LocalizedTexts.translate("HISTORY") : LocalizedTexts.translate("FAVORITEN");
        final SelectableTextRow r = new SelectableTextRow(new MenuIcon(Talnolor.logoImage), listName);
        r.setShowAllText(true);
        r.setHints(new String[]{"B"});
        setHeaderRow(r);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Rebuilds only when no rows exist, which is on first display or after a handler cleared
        // items; returning from a dialog otherwise keeps the current rows.
        if (items == null) {
            // Job 3 rebuilds the list on a separate thread, because it reads every record and
            // checks stored timetables.
            pendingAction = 3;
            new Thread(this).start();
        }
    }

    @Override
    public void onCommand(Command command, Screen screen) {
        if (command == backCommand) {
            // In grouped modes Back first clears any filter text by moving the caret to the end
            // and deleting everything; only a Back with empty text leaves the screen.
            if (getInputText().length() > 0 && sortMode != 0) {
                moveCaret(Integer.MAX_VALUE);
                deleteChars(Integer.MAX_VALUE);
            } else {
                Talnolor.showScreen(returnScreen);
            }
            return;
        }
        // Filtering needs the built rows, so it is skipped while items is null.
        if (command == searchCommand && sortMode != 0 && items != null) {
            filterList(getInputText());
            return;
        }
        if (command == cmdDeleteAll) {
            Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("RL_ASK_DELETEALL"), 2));
            return;
        }
        if (command == cmdTime) {
            // Each sort command stores its mode and opens a new screen whose constructor reads the
            // mode back.
            saveSortOrder(0);
            Talnolor.showScreen(new FavoritesScreen(listType, viewMode, returnScreen));
            return;
        }
        if (command == cmdStart) {
            saveSortOrder(1);
            Talnolor.showScreen(new FavoritesScreen(listType, viewMode, returnScreen));
            return;
        }
        if (command == cmdDest) {
            saveSortOrder(2);
            Talnolor.showScreen(new FavoritesScreen(listType, viewMode, returnScreen));
            return;
        }
        if (command == cmdDownloadFav) {
            Talnolor.showScreen(new SyncForm(this));
            return;
        }
        if (command == emptyCommand || command == quitCommand || command == searchCommand) {
            return;
        }
        // The commands below act on rows, so they are dropped while the worker thread is still
        // rebuilding.
        if (listLoading) {
            return;
        }
        SelectableTextRow selectedItem = getSelectedItem();
        // With an empty list or no selection, an error dialog is shown that leads on to a new
        // connection request screen.
        if (command == okCommand && (selectedItem == null)) {
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("RL_NOREL"), new ConnectionRequestScreen()));
            return;
        }
        if (selectedItem != null) {
            if (command == okCommand && historyItem == selectedItem) {
                // Clearing items makes the list reload when this screen is shown again.
                items = null;
                Talnolor.showScreen(new FavoritesScreen(listType, 1, returnScreen));
                return;
            }
            if (command == okCommand && syncItem == selectedItem) {
                items = null;
                Talnolor.showScreen(new SyncForm(this));
                return;
            }
            // Group header rows have no select mode, so the command applies to the row right after
            // the header, which is the first relation of that group; if that row is not a relation
            // either, the error dialog is shown.
            if (selectedItem.getSelectMode() == null) {
                selectedItem = getItemAt(getSelectedIndex() + 1);
                if (selectedItem == null || selectedItem.getSelectMode() == null) {
                    Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("RL_NOREL"), new ConnectionRequestScreen()));
                    return;
                }
            }
            if (command == okCommand) {
                // Dropping the rows forces a rebuild when the user comes back to this screen.
                items = null;
                openFavorite(selectedItem.getSelectMode(), false);
                return;
            }
            if (command == cmdUpdate) {
                openFavorite(selectedItem.getSelectMode(), true);
                return;
            }
            if (command == cmdUpdateAll) {
                openResults();
                return;
            }
            if (command == cmdBackcon) {
                // Back connection: the stored request is parsed, its start and destination are
                // swapped, and it is loaded into the existing request screen, or a blank request
                // screen opens if there is none. The stored record itself is not changed.
                JourneyRequest request = parseFavorite(selectedItem.getSelectMode());
                LocationItem from = request.getFrom();
                LocationItem to = request.getTo();
                request.setTo(from);
                request.setFrom(to);
                if (Talnolor.requestScreen != null) {
                    Talnolor.requestScreen.applyRequest(request);
                    Talnolor.showScreen(Talnolor.requestScreen);
                } else {
                    Talnolor.showScreen(new ConnectionRequestScreen());
                }
                return;
            }
            if (command == cmdDelete) {
                // Remembered for run(): the confirmation dialog reports back through onChanged
                // with code 1, which starts job 1 for this key.
                pendingFavorite = selectedItem.getSelectMode();
                // The key splits into the start and destination names used in the question text.
                String[] stations = TextCodec.splitLines(selectedItem.getSelectMode());
                Talnolor.showScreen(new QuitDialog(this, LocalizedTexts.translate("RL_ASK_DELETE1") + stations[0] + " -> " + stations[1] + LocalizedTexts.translate("RL_ASK_DELETE2"), 1));
                return;
            }
            if (command == cmdCreationInfo) {
                // Job 4 shows the creation info; a waiting form is displayed first, and run()
                // replaces it with the info or error dialog.
                pendingAction = 4;
                pendingFavorite = selectedItem.getSelectMode();
                final Form form = new Form(LocalizedTexts.translate("RL_REL"));
                form.addTextItem(LocalizedTexts.translate("AW_MOMENT"));
                Talnolor.showScreen(form);
                new Thread(this).start();
                return;
            }
            if (command == cmdMarkFav) {
                final String selectMode = selectedItem.getSelectMode();
                // Toggles the fixed flag (field 6) in the stored record and keeps the fixed
                // counter in relsettings in step, since addFavorite's limit counts fixed records
                // on top of MAX_FAV.
                KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
                String[] stations = TextCodec.splitLines(table.getString(selectMode));
                // Short records are padded to ten fields with empty strings and field 6 set to
                // "0", so that index 6 exists. For a six-field record, fields 6 to 9 become "",
                // field 6 becomes "0", and the toggle below then turns it into "1".
                if (stations.length <= 6) {
                    final String[] mutStations = new String[10];
                    for (int i1 = 0; i1 < mutStations.length; i1++) {
                        mutStations[i1] = "";
                    }
                    for (int i1 = 0; i1 < stations.length; i1++) {
                        mutStations[i1] = stations[i1];
                    }
                    stations = mutStations;
                    stations[6] = "0";
                }
                if (stations[6].equals("1")) {
                    selectedItem.setIcon(new MenuIcon("buttons", "FAV_OFF"));
                    stations[6] = "0";
                    saveFixCount(getFixCount() - 1);
                } else {
                    selectedItem.setIcon(new MenuIcon("buttons", "FAV"));
                    stations[6] = "1";
                    saveFixCount(getFixCount() + 1);
                }
                // The new icon shows at once through refresh, but the row order is only recomputed
                // at the next rebuild.
                table.putString(selectMode, TextCodec.joinLines(stations));
                refresh();
            }
        }
    }

    /**
     * Runs on the worker thread. It builds one row per stored record through addEntry, and merges
     * or drops card-mode rows according to listType. It then appends the sync row, an empty-list
     * hint, a separator, an optional history row and the legend, publishes the rows and clears
     * listLoading.
     */
    private void rebuildList() {
        Vector v = new Vector();
        final Vector vRound = new Vector();
        // Reset before the scan; addEntry sets it again for any listed record that has a sync
        // request.
        hasSync = false;
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        // Card-mode records are kept apart whenever grouping is active or the list is filtered by
        // type, so they can be dropped, used alone or merged below.
        final boolean sortByDep = sortMode == 2 || sortMode == 1 ||
            (listType != 0);
        for (Enumeration relations = table.keys(); relations.hasMoreElements();) {
            String relation = (String) relations.nextElement();
            // A key whose record has no field 1 cannot be used and is deleted at once, which also
            // lowers the fixed counter if the record was fixed.
            if (getField(relation, 1) == null) {
                removeFavorite(relation);
            } else if (sortByDep && isCard(relation)) {
                addEntry(vRound, relation);
            } else {
                addEntry(v, relation);
            }
        }
        // Card-only list: the plain rows are discarded and the card rows become the list.
        if (listType == 2) {
            v = vRound;
        }
        // merge card-mode entries into the main list
        if (listType == 0) {
            // With listType 0, card rows only reach vRound in grouped modes; in time mode
            // sortByDep is false, vRound stays empty and this loop does nothing.
            for (int i1 = 0; i1 < vRound.size(); i1++) {
                final SelectableTextRow entry = (SelectableTextRow) vRound.elementAt(i1);
                // When grouped by destination, card rows are appended after all plain rows without
                // sorting.
                if (sortMode == 2) {
                    v.addElement(entry);
                } else if (sortMode == 1) {
                    // When grouped by start, vRound also holds its own header rows. The scan from
                    // the end finds the last row with the same group label; a header is then
                    // dropped, because the check below lets only rows with a real key through,
                    // while a relation is inserted right after that row. For example, with v
                    // holding header A, row A->X and header B, a card row labelled A goes right
                    // after A->X.
                    int i2 = v.size() - 1;
                    for (; i2 >= 0; i2--) {
                        SelectableTextRow r = (SelectableTextRow) v.elementAt(i2);
                        String from = r.getDefaultLabel();
                        String from2 = entry.getDefaultLabel();
                        if (!from2.equals(from)) {
                            continue;
                        }
                        if (entry.getSelectMode() != null && (entry.getSelectMode() == null || !entry.getSelectMode().equals("no select"))) {
                            v.insertElementAt(entry, i2 + 1);
                        }
                        break;
                    }
                    // No row of this group exists in v yet, so the row is placed by sorting and
                    // opens the group there.
                    if (i2 < 0) {
                        insertSorted(v, entry);
                    }
                }
            }
        }
        // sync item on top
        if (hasSync) {
            // The sync row goes first; its null default label lets filterList recognise it and
            // keep it on top.
            syncItem.setGroup("TA_NEXT");
            syncItem.setDefaultLabel(null);
            v.insertElementAt(syncItem, 0);
        }
        // insert info row, if there are no relations.
        if (v.isEmpty()) {
            // Hint row shown when nothing is listed; "no select" marks it as not being a relation.
            SelectableTextRow r = new SelectableTextRow(viewMode == 1 ? LocalizedTexts.translate("HISTORY_DESCR_ADD") : LocalizedTexts.translate("FAV_DESCR_ADD"));
            r.setShowAllText(true);
            r.setSelectMode("no select");
            v.addElement(r);
        }
        // legend
        SelectableTextRow s1 = new SelectableTextRow("");
        // Separator and legend rows are marked "no select" and given groups for display; when
        // filtering, those with null default labels are placed after the prefix matches.
        s1.setSelectMode("no select");
        s1.setGroup("TA_SEPARATOR");
        v.addElement(s1);
        if (viewMode == 2) {
            // viewMode 2 lists only fixed records, so a row leading to the full history is
            // offered.
            historyItem.setGroup("TA_NEXT");
            historyItem.setDefaultLabel(null);
            v.addElement(historyItem);
        }
        SelectableTextRow legend = new SelectableTextRow(LocalizedTexts.translate("LEGEND") + ":");
        legend.setSelectMode("no select");
        legend.setGroup("FAV_LEGEND_TOP");
        v.addElement(legend);
        // The card-only list skips the card and sync legend rows.
        if (listType != 2) {
            if (Talnolor.useOfflineData() || Talnolor.hasP2wServer()) {
                legend = new SelectableTextRow(new MenuIcon("buttons", "CARD"), LocalizedTexts.translate("FAV_DESCR_CARD"));
                legend.setShowAllText(true);
                legend.setSelectMode("no select");
                legend.setGroup("FAV_LEGEND");
                legend.setHints(new String[]{" "});
                legend.setDefaultLabel(null);
                v.addElement(legend);
            }
            if (Talnolor.hasP2wServer()) {
                legend = new SelectableTextRow(new MenuIcon("buttons", "SYNC"), LocalizedTexts.translate("FAV_DESCR_SYNC"));
                legend.setShowAllText(true);
                legend.setSelectMode("no select");
                legend.setGroup("FAV_LEGEND");
                legend.setHints(new String[]{" "});
                legend.setDefaultLabel(null);
                v.addElement(legend);
            }
        }
        legend = new SelectableTextRow(new MenuIcon("buttons", "FAV"), LocalizedTexts.translate("FAV_DESCR_MARK_ON"));
        legend.setShowAllText(true);
        legend.setSelectMode("no select");
        legend.setGroup("FAV_LEGEND_LAST");
        legend.setHints(new String[]{" "});
        legend.setDefaultLabel(null);
        v.addElement(legend);
        // set items
        this.items = new SelectableTextRow[v.size()];
        v.copyInto(this.items);
        if (sortMode == 0) {
            setTabs(items);
        } else {
            setInputText("");
        }
        setSingleItem(new SelectableTextRow(LocalizedTexts.translate("LIST_INIT")));
        // From here on, commands that act on rows are accepted again.
        listLoading = false;
        this.refresh();
    }

    /**
     * Builds the row for one record key and inserts it into v in sort order, adding a group header
     * first in grouped modes. Each row keeps the key as its select mode, which later handlers use
     * to find the record. In viewMode 2 only fixed records are inserted.
     */
    private void addEntry(Vector v, String val) {
        final String[] stations = TextCodec.splitLines(val);
        String parent;
        // Group label: the start station when grouping by start, the destination otherwise; it is
        // only used in grouped modes.
        if (sortMode == 1) {
            parent = stations[0];
        } else {
            parent = stations[1];
        }
        if (sortMode == 1 || sortMode == 2) {
            // find parent relation; add if not found.
            int i1 = 0;
            // Linear search for a row with this label; the rows of a group share it, so any match
            // means the group already exists.
            for (; i1 < v.size(); i1++) {
                SelectableTextRow rel = (SelectableTextRow) v.elementAt(i1);
                String r = rel.getDefaultLabel();
                if (r.equals(parent)) {
                    break; // parent exists
                }
            }
            if (i1 == v.size()) {
                // Header rows get no select mode, so onCommand treats them as group headers.
                SelectableTextRow r = new SelectableTextRow(parent);
                r.setDefaultLabel(parent); // sort parent
                insertSorted(v, r);
            }
        }
        SelectableTextRow r;
        if (sortMode == 1) {
            // Grouped by start, the row shows the destination, with an arrow only for plain
            // journeys; grouped by destination, it shows the start after a back arrow.
            String s = (isCard(val) ? " " : " -> ") + stations[1];
            r = new SelectableTextRow(s);
            r.setHints(new String[]{" L", " R"});
            r.setDefaultLabel(parent); // sort parent
        } else if (sortMode == 2) {
            String s = " <- " + stations[0];
            r = new SelectableTextRow(s);
            r.setHints(new String[]{" L", " R"});
            r.setDefaultLabel(parent); // sort parent
        } else if (isCard(val)) {
            // Time mode, card record: the start name as text and the destination as hint.
            r = new SelectableTextRow(null, new String[]{stations[0], ""}, new String[]{"BL", "BR"});
            r.setHint(stations[1]);
        } else {
            // Time mode, plain journey: label, start and destination columns, plus a hint with the
            // stored time (field 9), marked as arrival when field 7 is "1" and as departure
            // otherwise.
            r = new SelectableTextRow(null, new String[]{LocalizedTexts.translate("FROM") + "\n" + LocalizedTexts.translate("TO"), stations[0] + "\n" + stations[1], ""}, new String[]{" L", "BL", "BR"});
            String s = getField(val, 9);
            if (s != null) {
                long milliseconds = Long.parseLong(s);
                CalendarDate d = new CalendarDate();
                d.setMillis(milliseconds);
                String depOrArr = LocalizedTexts.formatDate(d) + ", " + LocalizedTexts.formatHourMinute(d);
                s = getField(val, 7);
                r.setHint((s != null && s.equals("1")) ? LocalizedTexts.translate("ARRIVAL") + " " + depOrArr : LocalizedTexts.translate("DEPARTURE") + " " + depOrArr);
            }
        }
        // display validity of request
        JourneyRequest request = parseFavorite(val);
        // A record counts as valid when a stored timetable fits the request or
        // TalnolorKernelManager.matchesStations accepts it; invalid records get the UNKNOWN icon.
        boolean match = TimetableStore.isValid(request, null) || TalnolorKernelManager.matchesStations(request);
        if (!match) {
            r.addIcon(new MenuIcon("buttons", "UNKNOWN"));
        } else {
            r.addIcon(new MenuIcon("buttons", "CARD"));
        }
        boolean sync = false;
        if (SyncForm.hasRequest(stations[0], stations[1])) {
            sync = true;
            r.addIcon(new MenuIcon("buttons", "SYNC"));
        }
        boolean fix = false;
        String f = getField(val, 6);
        if (f != null && f.equals("1")) {
            r.setIcon(new MenuIcon("buttons", "FAV"));
            fix = true;
        } else {
            r.setIcon(new MenuIcon("buttons", "FAV_OFF"));
        }
        r.setTouchTarget(cmdMarkFav);
        r.setSelectMode(val);
        // In viewMode 2 unfixed records are built but not inserted, so they also never set
        // hasSync.
        if (fix || viewMode != 2) {
            if (sync) {
                hasSync = true;
            }
            insertSorted(v, r);
        }
    }

    /**
     * Binary search for the first element that belongs after r; r is inserted in front of it. Rows
     * equal to r therefore keep their order and r follows them. v must already be ordered by
     * sortsAfter. Every row inserted here is tagged as a list member.
     */
    private void insertSorted(Vector v, SelectableTextRow r) {
        // find insert index using binary search
        int lo = 0;
        int max = v.size();
        while (lo != max) {
            // Example in time mode with timestamps 3000, 2000, 1000 and r at 2500: pos 1 holds
            // 2000, which sorts after r, so max becomes 1; pos 0 holds 3000, which does not, so lo
            // becomes 1; r lands at index 1.
            final int pos = (lo + max) / 2;
            SelectableTextRow t = (SelectableTextRow) v.elementAt(pos);
            if (!sortsAfter(t, r)) {
                lo = pos + 1;
            } else {
                max = pos;
            }
        }
        // This overwrites the row's group, so every header and entry row placed here ends up as
        // TA_LIST_MEMBER.
        r.setGroup("TA_LIST_MEMBER");
        v.insertElementAt(r, lo);
    }

    /**
     * Returns true when left belongs after right, and insertSorted depends
     * on exactly that. In grouped modes the order is ascending by group label, ignoring case, then
     * by the other station. Header rows have no select mode, so their secondary key is empty. In
     * time mode the list is newest first by field 0, and in viewMode 0 fixed records come before
     * all unfixed ones.
     */
    private boolean sortsAfter(SelectableTextRow left, SelectableTextRow right) {
        boolean after = true;
        if (sortMode == 1 || sortMode == 2) {
            String lFrom = left.getSelectMode();
            String lStation = left.getDefaultLabel();
            // "no select" rows are treated like headers and get an empty secondary key.
            if (lFrom == null || lFrom.equals("no select")) {
                lFrom = "";
            } else {
                String[] lStations = TextCodec.splitLines(lFrom);
                // The secondary key is the other station: the destination when grouping by start,
                // the start when grouping by destination.
                lFrom = sortMode == 1 ? lStations[1] : lStations[0];
            }
            String rFrom = right.getSelectMode();
            String rStation = right.getDefaultLabel();
            if (rFrom == null || rFrom.equals("no select")) {
                rFrom = "";
            } else {
                String[] rStations = TextCodec.splitLines(rFrom);
                rFrom = sortMode == 1 ? rStations[1] : rStations[0];
            }
            // Example when grouped by start: rows A->Y and A->X share the label A, so A->Y sorts
            // after A->X because Y compares above X.
            after = TextCodec.compareIgnoreCase(lStation, rStation) > 0 || (lStation.equals(rStation) && TextCodec.compareIgnoreCase(lFrom, rFrom) > 0);
        } else {
            if (viewMode == 0) { // favorites
                String lIsFix = getField(left.getSelectMode(), 6);
                String rIsFix = getField(right.getSelectMode(), 6);
                boolean lFix = (lIsFix != null && !lIsFix.equals("0"));
                boolean rFix = (rIsFix != null && !rIsFix.equals("0"));
                if (!lFix && rFix) {
                    // rFix outranks lFix
                    return true;
                } else if (lFix && !rFix) {
                    // lFix outranks rFix
                    return false;
                }
                // equal ranks...
                // fall through ...
            }
            // Time mode needs a stored record behind every row, because field 0 is parsed as a
            // number; left sorts after right when it was used earlier, for example 1000 after
            // 2000, which gives newest first.
            long lLong = Long.parseLong(getField(left.getSelectMode(), 0));
            long rLong = Long.parseLong(getField(right.getSelectMode(), 0));
            after = lLong < rLong;
        }
        return after;
    }

    /* static methods for handling requests and favorites. */
    public static void setFavorite(JourneyRequest request, boolean fix) {
        // Removing and re-adding gives the record fresh fields and times and keeps the fixed
        // counter right: removing a fixed record decrements it, and setting fix increments it
        // again.
        final String key = favoriteKey(request.getFrom(), request.getTo());
        // update fields
        removeFavorite(key);
        addFavorite(request);
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        // addFavorite has just written ten fields, so index 6 exists.
        String[] data = TextCodec.splitLines(table.getString(key));
        data[6] = fix ? "1" : "0";
        if (fix) {
            // increment fix
            saveFixCount(getFixCount() + 1);
        }
        table.putString(key, TextCodec.joinLines(data));
    }

    public static void addFavorite(JourneyRequest request) {
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        // For the first record in an empty store, the eviction threshold starts at the current
        // time.
        if (table.size() == 0) {
            saveOldestFav(new CalendarDate().getMillis());
        }
        String key = favoriteKey(request.getFrom(), request.getTo());
        // getField looks up the stored record by this key.
        if (table.contains(key)) {
            String fixValue = getField(key, 6);
            if (fixValue != null && fixValue.equals("1")) {
                // fixed relations are only refreshed, not replaced.
                updateFavorite(request);
                return;
            }
            removeFavorite(key);
        }
        // maximum favorites
        try {
            // Evicts while the store holds at least MAX_FAV plus the fixed count. For example,
            // with MAX_FAV 10 and 2 fixed records, eviction starts at 12 records and repeats until
            // fewer remain. A missing or non-numeric MAX_FAV makes parseInt throw, and the empty
            // catch then skips the limit.
            while (Integer.parseInt((String) Talnolor.config.get("MAX_FAV")) + getFixCount() <= table.size()) {
                removeOldestFavorites();
            }
        } catch (Exception exc) {
        }
        // Field layout shared with parseFavorite, getField and sortsAfter: 0 last use, 1 via
        // filter, 2 via stations, 3 request tag, 4 via name, 5 card mode, 6 fixed, 7 arrival, 8
        // empty, 9 requested time.
        String[] data = new String[10];
        data[0] = String.valueOf(new CalendarDate().getMillis()); // timestamp
        data[1] = request.getViaFilter();
        if (request.getViaStations() != null && request.getViaStations().length != 0) { // intermediate stations
            String[] viaStations = new String[request.getViaStations().length];
            for (int i1 = 0; i1 < viaStations.length; i1++) {
                // Each via station is stored as its encoded value and name joined by "#", and the
                // stations are joined by "&"; parseFavorite splits them back in the same order.
                viaStations[i1] = TextCodec.join(new String[]{request.getViaStations()[i1].getEncodedValue(), request.getViaStations()[i1].getName()}, "#");
            }
            data[2] = TextCodec.join(viaStations, "&");
        } else {
            data[2] = "";
        }
        data[3] = request.getRequestTag() != null ? request.getRequestTag() : "";
        data[4] = request.getViaStation() != null ? request.getViaStation().getName() : "";
        data[5] = (request.getRequestMode() == 1 ? "1" : ""); // request mode
        data[6] = "0"; // fix
        // Stored inverted: "0" means departure. parseFavorite treats anything but "1",
        // including a missing field, as departure.
        data[7] = request.isDeparture() ? "0" : "1"; // departure
        data[8] = "";
        CalendarDate t = new CalendarDate();
        // Without a request time the current time is stored, so field 9 is always filled.
        data[9] = String.valueOf((request.getTime() != null ? request.getTime() : t).getMillis());
        table.putString(key, TextCodec.joinLines(data));
    }

    /**
     * Refreshes the last-use time, direction and requested time, but only when the stored record
     * parses to the same request key; a record for the same stations with other settings is left
     * as it is.
     */
    public static void updateFavorite(JourneyRequest r) {
        String key = favoriteKey(r.getFrom(), r.getTo());
        if (key == null || !r.getRequestKey().equals(parseFavorite(key).getRequestKey())) {
            return;
        }
        CalendarDate t = r.getTime();
        boolean departure = r.isDeparture();
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        String[] stations = TextCodec.splitLines(table.getString(key));
        stations[0] = String.valueOf(new CalendarDate().getMillis()); // current time
        stations[7] = departure ? "0" : "1";
        // Records with fewer than ten fields keep their length and get no requested time.
        if (t != null && stations.length > 9) {
            stations[9] = String.valueOf(t.getMillis());
        }
        table.putString(key, TextCodec.joinLines(stations));
    }

    /**
     * Counter of fixed records, kept in step by removeFavorite, setFavorite, the mark command and
     * clearFavorites; 0 when never stored.
     */
    public static int getFixCount() {
        KeyValueStore table = KeyValueStore.getInstance("relsettings");
        if (table.getString("fixfav") != null) {
            return Integer.parseInt(table.getString("fixfav"));
        }
        return 0;
    }

    private static void saveFixCount(int i) {
        KeyValueStore table = KeyValueStore.getInstance("relsettings");
        table.putString("fixfav", String.valueOf(i));
    }

    /**
     * 0, ordering by last use, when no order has been saved.
     */
    private static int defaultSortMode() {
        String order = KeyValueStore.getInstance("relsettings").getString("sortorder");
        return order == null ? 0 : Integer.parseInt(order);
    }

    private static void saveSortOrder(int i) {
        KeyValueStore table = KeyValueStore.getInstance("relsettings");
        table.putString("sortorder", String.valueOf(i));
    }

    /**
     * Eviction threshold for removeOldestFavorites. It is 0 when unset, so the first pass removes
     * nothing and only records the oldest time, and the next pass does the removing.
     */
    private static long getOldestFav() {
        KeyValueStore table = KeyValueStore.getInstance("relsettings");
        if (table.getString("oldestFav") != null) {
            return Long.parseLong(table.getString("oldestFav"));
        }
        return 0;
    }

    private static void saveOldestFav(long i) {
        KeyValueStore table = KeyValueStore.getInstance("relsettings");
        table.putString("oldestFav", String.valueOf(i));
    }

    /**
     * Rebuilds the visible rows from items, ignoring case. Rows whose label starts with the whole
     * text come first, and rows containing every space-separated term follow; the rest are hidden.
     * Rows with null labels are never matched: the sync row stays on top and the others go after
     * the prefix matches. For example, "hbf ham" is not a prefix of "Hamburg Hbf", but both terms
     * occur, so that row lands in the second group.
     */
    private void filterList(String text) {
        Vector items1 = new Vector();
        Vector items2 = new Vector();
        String[] terms = TextCodec.split(text, " ");
        for (int i1 = 0; i1 < items.length; i1++) {
            SelectableTextRow str = items[i1];
            if (str.getDefaultLabel() == null) {
                // only sync at top
                if (str == syncItem) {
                    items1.addElement(str);
                } else {
                    // otherwise after the matches
                    items2.addElement(str);
                }
            } else if (text.length() == 0) {
                // An empty filter shows every labelled row in its original order.
                items1.addElement(str);
            } else if (str.getDefaultLabel().toUpperCase().startsWith(text.toUpperCase())) {
                items1.addElement(str);
            } else {
                boolean allFound = true;
                for (int i2 = 0; i2 < terms.length; i2++) {
                    if (str.getDefaultLabel().toUpperCase().indexOf(terms[i2].toUpperCase()) == -1) {
                        allFound = false;
                    }
                }
                if (allFound) {
                    items2.addElement(str);
                }
            }
        }
        for (int i3 = 0; i3 < items2.size(); i3++) {
            items1.addElement(items2.elementAt(i3));
        }
        SelectableTextRow[] newItems = new SelectableTextRow[items1.size()];
        items1.copyInto(newItems);
        setTabs(newItems);
        // The selection jumps to the first shown row.
        selectIndex(0);
    }

    private static void removeFavorite(String val) {
        // The fixed flag is read before deleting, so the fixed counter drops together with the
        // record.
        String fixValue = getField(val, 6);
        if (fixValue != null && fixValue.equals("1")) {
            saveFixCount(getFixCount() - 1);
        }
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        table.remove(val);
    }

    /**
     * True only for a stored, fixed record whose request key matches the given request.
     */
    public static boolean isFavorite(JourneyRequest request) {
        final String key = favoriteKey(request.getFrom(), request.getTo());
        boolean ret = false;
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        if (table.contains(key) && parseFavorite(key).getRequestKey().equals(request.getRequestKey())) {
            String value = getField(key, 6);
            ret = (value != null && value.equals("1"));
        }
        return ret;
    }

    /**
     * Scans every key and returns true if any fixed record starts or ends at the station's name.
     */
    public static boolean isStationFavorite(LocationItem s) {
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        if (!table.isEmpty()) {
            for (Enumeration relations = table.keys(); relations.hasMoreElements();) {
                String relation = (String) relations.nextElement();
                String[] stations = TextCodec.splitLines(relation);
                if (stations[0] != null && stations[0].equals(s.getName()) ||
                    stations[1] != null && stations[1].equals(s.getName())) {
                    String value = getField(relation, 6);
                    if (value != null && value.equals("1")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deletes every record that touches the station, fixed or not; removeFavorite adjusts the
     * counter for each fixed one.
     */
    public static void removeStationFavorites(LocationItem s) {
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        for (Enumeration relations = table.keys(); relations.hasMoreElements();) {
            String relation = (String) relations.nextElement();
            String[] stations = TextCodec.splitLines(relation);
            if (stations[0] != null && stations[0].equals(s.getName()) ||
                stations[1] != null && stations[1].equals(s.getName())) {
                removeFavorite(relation);
            }
        }
    }

    /**
     * Returns null when no record exists for this start and destination.
     */
    public static JourneyRequest findFavorite(LocationItem orig, LocationItem dest) {
        final String key = favoriteKey(orig, dest);
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        if (!table.contains(key)) {
            return null;
        }
        return parseFavorite(key);
    }

    /**
     * Reverse of addFavorite: builds a request from the key and the stored fields. An empty field
     * 5 gives a plain journey with an optional via name; otherwise it gives a card-mode request
     * with tag, mode 1 and via stations. Field 7 "1" means arrival, and anything else, including a
     * missing field, means departure.
     */
    private static JourneyRequest parseFavorite(String val) {
        JourneyRequest request = null;
        String[] stations = TextCodec.splitLines(val);
        CalendarDate time = null;
        final String timestamp = getField(val, 9);
        if (timestamp != null) {
            long lMilliSeconds = Long.parseLong(timestamp);
            time = new CalendarDate();
            time.setMillis(lMilliSeconds);
        }
        // Field 5 must exist, so the record must be stored with at least six fields.
        if (getField(val, 5).length() == 0) {
            request = new JourneyRequest(new LocationItem(stations[0]), new LocationItem(stations[1]), time);
            if (getField(val, 4).length() != 0) {
                request.setViaStation(new LocationItem(getField(val, 4)));
            }
            request.setViaFilter(getField(val, 1));
        } else {
            // Card mode passes the destination as a plain string, not as a location.
            request = new JourneyRequest(new LocationItem(stations[0]), stations[1], time);
            request.setRequestTag(getField(val, 3));
            request.setRequestMode(1);
            String viaStations = getField(val, 2);
            if (viaStations != null && viaStations.length() != 0) {
                String[] stationsArr = TextCodec.split(viaStations, "&");
                if (stationsArr != null && stationsArr.length != 0) {
                    final LocationItem[] via = new LocationItem[stationsArr.length];
                    for (int i1 = 0; i1 < stationsArr.length; i1++) {
                        final String[] vs = TextCodec.split(stationsArr[i1], "#");
                        final LocationItem loc = new LocationItem();
                        loc.setEncodedValue(vs[0]);
                        // A via entry without "#" keeps only its encoded value.
                        if (vs.length == 2) {
                            loc.setName(vs[1]);
                        }
                        via[i1] = loc;
                    }
                    request.setViaStations(via);
                }
            }
            request.setViaFilter(getField(val, 1));
        }
        String arrival = getField(val, 7);
        if (arrival != null && arrival.equals("1")) {
            request.setDeparture(false);
        } else {
            request.setDeparture(true);
        }
        return request;
    }

    /**
     * Replaces the stored names with matching known stations and marks unknown ones as selected.
     * Without fetch, the request fills the matching input screen. With fetch, any cached timetable
     * for the relation is removed and a new request starts that returns to returnScreen.
     */
    private void openFavorite(String val, boolean fetch) {
        JourneyRequest request = parseFavorite(val);
        LocationItem mem = StationStore.findStation(request.getFrom().getName());
        if (mem == null) {
            request.getFrom().setSelected(true);
        } else {
            request.setFrom(mem);
        }
        // Only plain journeys resolve the destination and via station; card requests keep the
        // destination as stored.
        if (request.getRequestMode() == 0) {
            mem = StationStore.findStation(request.getTo().getName());
            if (mem == null) {
                request.getTo().setSelected(true);
            } else {
                request.setTo(mem);
            }
            if (request.getViaStation() != null) {
                mem = StationStore.findStation(request.getViaStation().getName());
                if (mem == null) {
                    request.getViaStation().setSelected(true);
                } else {
                    request.setViaStation(mem);
                }
            }
            // The input screens are created once and then shared through Talnolor.
            if (Talnolor.requestScreen == null) {
                Talnolor.requestScreen = new ConnectionRequestScreen();
            }
            if (!fetch) {
                Talnolor.requestScreen.applyRequest(request);
                Talnolor.showScreen(Talnolor.requestScreen);
                return;
            }
        } else {
            if (Talnolor.departureInputScreen == null) {
                Talnolor.departureInputScreen = new DepartureInputScreen(Talnolor.createRequestScreen());
            }
            if (!fetch) {
                Talnolor.departureInputScreen.applyRequest(request);
                Talnolor.showScreen(Talnolor.departureInputScreen);
                return;
            }
        }
        // Both non-fetch paths have returned, so fetch is always true here.
        if (fetch) {
            TimetableStore.removeMatching(request.getFrom(), request.getTo(), null);
        }
        Talnolor.startRequest(request, returnScreen);
    }

    /**
     * One record per ordered pair: A to B and B to A get different keys.
     */
    private static String favoriteKey(LocationItem from, LocationItem to) {
        return TextCodec.joinLines(new String[] {
            from.getName(),
            to.getName()
        });
    }

    /**
     * Fields are read from the stored record, not from the key; the result is null when the split
     * gives null or too few fields.
     */
    private static String getField(String relation, int field) {
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        String[] data = TextCodec.splitLines(table.getString(relation));
        if (data == null || field >= data.length) {
            return null;
        }
        return data[field];
    }

    /**
     * Removes each record, then sets the fixed counter to 0.
     */
    private void clearFavorites() {
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        for (Enumeration savedList = table.keys(); savedList.hasMoreElements();) {
            String key = (String) savedList.nextElement();
            removeFavorite(key);
        }
        saveFixCount(0);
    }

    /**
     * Receives the QuitDialog answers: code 1 deletes pendingFavorite, code 2 clears everything. A
     * positive answer shows the waiting row, empties the list and starts the job on a worker
     * thread; a negative answer just returns to this screen.
     */
    @Override
    public void onChanged(boolean positive, int command) {
        if (positive) {
            switch (command) {
                case cmdOk:
                case cmdCancel: {
                    pendingAction = command;
                    listLoading = true;
                    setSingleItem(new SelectableTextRow(LocalizedTexts.translate("AW_MOMENT")));
                    setTabs((SelectableTextRow[])null);
                    this.refresh();
                    Talnolor.showScreen(this);
                    new Thread(this).start();
                    break;
                }
            }
        } else {
            Talnolor.showScreen(this);
        }
    }

    /**
     * Needs a stored timetable for the relation, whose header values DataFile reads. Any failure,
     * including no timetable being stored, shows the RL_NOPLAN error instead.
     */
    private void showInfo(String relation) {
        if (relation == null || relation.length() == 0) {
            return;
        }
        JourneyRequest relationRequest = parseFavorite(relation);
        try {
            byte[] have = TimetableStore.loadRelationBytes(relationRequest.getFrom(), relationRequest.getTo(), null);
            DataFile relationhead = new DataFile(have);
            String startStation = relationRequest.getFrom().getName();
            String endStation = relationRequest.getTo().getName();
            String info = startStation + (relationRequest.getRequestMode() == 0 ? " -> " : " ") + endStation + "\n" + "\n";
            info += relationhead.getName().replace('\n', ' ') + "\n" + "\n";
            info += LocalizedTexts.translate("RL_INFO_ERST.AM") + "\n";
            info += LocalizedTexts.formatDay(relationhead.getSize()) + "\n" + "\n";
            info += LocalizedTexts.translate("RL_INFO_PLANKEN") + "\n";
            info += relationhead.getShortName() + "\n" + "\n";
            // Whole kilobytes by integer division, so 2047 bytes shows as 1KB.
            info += (have.length / 1024) + "KB" + "\n" + "\n";
            info += LocalizedTexts.translate("RL_INFO_ANZVERB") + "\n";
            info += relationhead.getLevel();
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_INFO"), info, this));
        } catch (Throwable ignore) {
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("RL_NOPLAN"), this));
        }
    }

    /**
     * Executes the job in pendingAction on the worker thread. Jobs 1 to 3 end by showing this
     * screen; job 4 returns early because showInfo already shows its own dialog.
     */
    @Override
    public void run() {
        switch (pendingAction) {
            case cmdOk: {
                if (pendingFavorite != null) {
                    JourneyRequest r = parseFavorite(pendingFavorite);
                    // Deleting also drops the stored timetable of that relation.
                    TimetableStore.removeMatching(r.getFrom(), r.getTo(), null);
                    removeFavorite(pendingFavorite);
                    pendingFavorite = null;
                    rebuildList();
                }
                break;
            }
            case cmdCancel: {
                clearFavorites();
                rebuildList();
                break;
            }
            case cmdDetails: {
                rebuildList();
                break;
            }
            case cmdBack: {
                showInfo(pendingFavorite);
                pendingFavorite = null;
                return;
            }
        }
        Talnolor.showScreen(this);
    }
    /**
     * Card-mode test on field 5; it needs a stored record behind the key.
     */
    private static boolean isCard(String val) {
        return (getField(val, 5).length() != 0);
    }
    /**
     * Removes every unfixed record whose last-use time is at or below the saved threshold. It then
     * saves the oldest remaining unfixed time, or now if none remain, as the next threshold. For
     * example, with threshold 100 and records at 100, 200 and 300, the call removes the first and
     * saves 200, so the next call removes 200.
     */
    private static void removeOldestFavorites() {
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        long oldestKey = getOldestFav();
        long newOldestKey = new CalendarDate().getMillis();
        if (!table.isEmpty()) {
            for (Enumeration relations = table.keys(); relations.hasMoreElements();) {
                String relation = (String) relations.nextElement();
                String fix = getField(relation, 6);
                if (fix == null || !fix.equals("1")) {
                    long current = Long.parseLong(getField(relation, 0));
                    if (oldestKey >= current) {
                        removeFavorite(relation);
                    } else {
                        if (newOldestKey > current) {
                            newOldestKey = current;
                        }
                    }
                }
            }
        }
        saveOldestFav(newOldestKey);
    }

    /**
     * Like isStationFavorite, except that any record counts, fixed or not.
     */
    public static boolean containsStation(LocationItem s) {
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        for (Enumeration savedList = table.keys(); savedList.hasMoreElements();) {
            String key = (String) savedList.nextElement();
            String[] stations = TextCodec.splitLines(key);
            if (stations[0] != null && stations[0].equals(s.getName()) ||
                stations[1] != null && stations[1].equals(s.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the current request, then collects one resolved request per record that listType
     * allows (1 plain only, 2 card only). The list goes to a new ConnectionRequest that is given
     * this screen.
     */
    private void openResults() {
        Talnolor.releaseRequest();
        Vector reqList = new Vector();
        KeyValueStore table = KeyValueStore.getInstance("favoritenlist1");
        if (!table.isEmpty()) {
            for (Enumeration relations = table.keys(); relations.hasMoreElements();) {
                String relation = (String) relations.nextElement();
                JourneyRequest request = parseFavorite(relation);
                if (listType == 0 ||
                    (listType == 1 && request.getRequestMode() == 0) ||
                    (listType == 2 && request.getRequestMode() == 1)) {
                    LocationItem mem = StationStore.findStation(request.getFrom().getName());
                    if (mem == null) {
                        request.getFrom().setSelected(true);
                    } else {
                        request.setFrom(mem);
                    }
                    mem = StationStore.findStation(request.getTo().getName());
                    if (mem == null) {
                        request.getTo().setSelected(true);
                    } else {
                        request.setTo(mem);
                    }
                    if (request.getViaStation() != null) {
                        mem = StationStore.findStation(request.getViaStation().getName());
                        if (mem == null) {
                            request.getViaStation().setSelected(true);
                        } else {
                            request.setViaStation(mem);
                        }
                    }
                    reqList.addElement(request);
                }
            }
        }
        new ConnectionRequest(reqList, this, -20, 1);
    }
}
