/*
 * Keeps a local list of saved relations (start and destination pairs, each with a stored data
 * file) and shows it as a sortable, filterable list screen. Each relation lives in relationlist
 * under a line-joined key of start name, destination name and two numbers that are used as a day
 * range. Its value holds the record store name, a label, a last-use time and a request key, and
 * the bytes sit in a record store named "R" plus a counter. A static index maps each start and
 * destination pair to all its keys and is rebuilt after every save or removal. Screen actions set
 * the mode field and start a thread whose run() does the deleting, reloading, info or batch work,
 * and confirmation dialogs report back through onChanged.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Form;
import de.talnolor.android.map.ListScreen;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.storage.RecordStorage;
import de.talnolor.android.storage.StorageException;
import de.talnolor.android.storage.StoreNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own command listener, as the listener that confirmation dialogs call back through
 * onChanged, and as the Runnable started on a new thread for each long job.
 */
public class TimetableStore extends BaseForm implements CommandListener, ChangeListener, Runnable {
  
  /**
   * Mode numbers matched by the cases in run(); onCommand and onChanged also set the same values
   * as literal numbers.
   */
  private final int typeAssume = 1;
  private final int typeInfo = 2;
  private final int typeTime = 3;
  private final int typeStart = 4;
  private final int typeDest = 5;
  private final int typeCrUpdate = 6;
  private final int typeDelete = 7;

  private Command assumeCommand;
  private Command infoCommand;
  private Command timeCommand;
  private Command startCommand;
  private Command destCommand;
  private Command crUpdateCommand;
  private Command crUpdateAllCommand;
  private Command deleteCommand;
  private Command deleteOutOfDateCommand;
  private Command deleteAllCommand;

  private Screen parent = null;
  /**
   * Selects the job for the next run(); it is written on the UI side just before a thread is
   * started.
   */
  private int mode;
  /**
   * Full unfiltered rows built by rebuildList; null until the first load, which is how onShow
   * decides whether to start loading.
   */
  private SelectableTextRow[] entries = null;
  /**
   * 0 lists by last use, 1 groups by start name, 2 groups by destination; the value is persisted
   * in relsettings.
   */
  private int sortOrder;
  /**
   * Stays true until rebuildList finishes; while it is set, onCommand ignores commands that act on
   * rows.
   */
  private boolean loading = true;
  /**
   * Relation key handed from onCommand to the worker thread for deletion or info; it is cleared
   * after use.
   */
  private String selectedRelation = null;
  /**
   * Non-null only while the update-all choice screen is shown, so onCommand can route that
   * screen's commands first.
   */
  private ListScreen updateDialog;
  /**
   * Static cache from the line-joined start and destination names to a Vector of all full relation
   * keys for that pair; null means it is rebuilt on the next lookup.
   */
  private static Hashtable index = null;
  
  public TimetableStore(Screen parent) {
    

    assumeCommand = new Command(LocalizedTexts.translate("CMD_ASSUME"), Talnolor.defaultValue, 2);
    infoCommand = new Command(LocalizedTexts.translate("CMD_INFO"), Talnolor.defaultValue, 3);
    timeCommand = new Command(LocalizedTexts.translate("CMD_TIME"), Command.SCREEN, 4);
    startCommand = new Command(LocalizedTexts.translate("CMD_START"), Command.SCREEN, 5);
    destCommand = new Command(LocalizedTexts.translate("CMD_DEST"), Command.SCREEN, 6);
    crUpdateCommand = new Command(LocalizedTexts.translate("CMD_CR_UPDATE"), Talnolor.defaultValue, 7);
    crUpdateAllCommand = new Command(LocalizedTexts.translate("CMD_CR_UPDATEALL"), Command.SCREEN, 7);
    deleteCommand = new Command(LocalizedTexts.translate("CMD_DELETE"), Talnolor.defaultValue, 8);
    deleteOutOfDateCommand = new Command(LocalizedTexts.translate("CMD_DELETEOUTOFDATE"), Command.SCREEN, 9);
    deleteAllCommand = new Command(LocalizedTexts.translate("CMD_DELETEALL"), Command.SCREEN, 10);


    this.parent = parent;
    // The sort order is read only here; changing it later is done by saving a new order and
    // building a new screen.
    sortOrder = loadSortOrder();

    addCommand(backCommand);
    addCommand(okCommand);
    addCommand(assumeCommand);
    addCommand(crUpdateCommand);
    addCommand(crUpdateAllCommand);
    addCommand(deleteCommand);
    addCommand(deleteOutOfDateCommand);
    addCommand(deleteAllCommand);
    addCommand(infoCommand);
    addCommand(timeCommand);
    addCommand(startCommand);
    addCommand(destCommand);
    
    setCommandListener(this);

    // Placeholder row shown until the worker thread replaces the list.
    setSingleItem(new SelectableTextRow((LocalizedTexts.translate("AW_MOMENT"))));
    
    if (sortOrder != 0) {
      sortActive = true;
    }

    SelectableTextRow filterRow = new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("RL_REL"));
    filterRow.setShowAllText(true);
    String[] hints = {"B"};
    filterRow.setHints(hints);
    setHeaderRow(filterRow);
    
  }
  
  
  @Override
  public void onShow() {
    super.onShow();
    
    // Loading happens only on the first show, so returning from a dialog reuses the rows already
    // built.
    if (entries == null) {
      // typeTime + 1 is 4, the run() case that only rebuilds the list.
      mode = typeTime + 1;
      new Thread(this).start();
    }
    
  }
  
  
  @Override
  public void onCommand(Command cmd, Screen s) {
    
    // Commands from the update-all dialog are handled here and never fall through to the list
    // logic below.
    if (s == updateDialog) {
      if (cmd == backCommand) {
        Navigator.getInstance(Talnolor.instance).setCurrent(this);
        updateDialog = null;
      }
      else if (cmd == ListScreen.ITEM_COMMAND) {
        // The first dialog item leads to mode 7 and the second to mode 6; both end in
        // searchAllRelations, which passes different arguments to ConnectionRequest.
        if (updateDialog.getSelectedIndex() == 0) {
          mode = typeDelete;
        }
        else {
          mode = typeCrUpdate;
        }
        new Thread(this).start();
        updateDialog = null;
      }
      
      return;
    }
    else if (cmd == backCommand) {

      // When a grouped list has text in its filter field, Back first clears that text; only with
      // an empty field does it leave the screen.
      if ((getInputText().length() > 0) && (sortOrder != 0)) {
        moveCaret(Integer.MAX_VALUE);
        deleteChars(Integer.MAX_VALUE);
      }
      else {
        Navigator.getInstance(Talnolor.instance).setCurrent(parent);
      }
    }
    
    else if ((cmd == searchCommand) && (sortOrder != 0)) {
      filterList(getInputText());
    }

    else if (cmd == deleteOutOfDateCommand) {

      // QuitDialog codes 3, 2 and 1 come back to onChanged as the mode, which selects the matching
      // run() case.
      QuitDialog q = new QuitDialog(
          this, 
          LocalizedTexts.translate("RL_ASK_DELETEOUTOFDATE"), 
          3
      );
      Navigator.getInstance(Talnolor.instance).setCurrent(q);
    }
      
    else if (cmd == deleteAllCommand) {
      
      QuitDialog q = new QuitDialog(
          this, 
          LocalizedTexts.translate("RL_ASK_DELETEALL"), 
          2
      );
      Navigator.getInstance(Talnolor.instance).setCurrent(q);
    }
    
    else if (cmd == timeCommand) {
      // The order is persisted and a fresh screen is built, whose constructor reads it back
      // through loadSortOrder.
      saveSortOrder(0);
      
      Navigator.getInstance(Talnolor.instance).setCurrent(new TimetableStore(parent));
    }
    
    else if (cmd == startCommand) {
      saveSortOrder(1);
      
      Navigator.getInstance(Talnolor.instance).setCurrent(new TimetableStore(parent));
    }
    
    else if (cmd == destCommand) {
      saveSortOrder(2);
      
      Navigator.getInstance(Talnolor.instance).setCurrent(new TimetableStore(parent));
    }
    
    else if (cmd == selectCommand || cmd == clearCommand || cmd == searchCommand) {}
    
    else if (!loading) {
      
      SelectableTextRow r = getSelectedItem();
      
      if (r != null) {
        
        // In orders 1 and 2, a row without a relation key is a group header, so the row below it,
        // which is its first entry, is used instead.
        if (r.getSelectMode() == null) {
          r = getItemAt(getSelectedIndex() + 1);
        }
        
        if (cmd == assumeCommand || cmd == okCommand) {

          if (cmd == assumeCommand) {
            // Relations marked as reverse are not taken over into a new request screen.
            if (isReverse(r.getSelectMode())) {
              return;
            }
            // Replacing parent makes applyRelation fill this new request screen instead of calling
            // Talnolor.startRequest.
            parent = new ConnectionRequestScreen();
          }
          applyRelation(r.getSelectMode());
        }
        
        else if (cmd == crUpdateCommand) {
          // Runs on the UI thread, unlike the update-all path, which goes through run().
          searchRelation(r.getSelectMode(), this);
        }

        else if (cmd == crUpdateAllCommand) {
          
          updateDialog = new ListScreen(
              LocalizedTexts.translate("CMD_CR_UPDATEALL"), 
              3
          );
          
          updateDialog.addCommand(backCommand);
          updateDialog.addItem(LocalizedTexts.translate("RL_UPDALL_NEXT"), null);
          updateDialog.addItem(LocalizedTexts.translate("RL_UPDALL_CURRENT"), null);
          updateDialog.setCommandListener(this);
          updateDialog.setSelection(0, true);
          Navigator.getInstance(Talnolor.instance).setCurrent(updateDialog);
        }
        else if (cmd == deleteCommand) {
          // The key is kept so the worker thread can delete it once onChanged reports confirmation
          // with code 1.
          selectedRelation = r.getSelectMode();
          String[] data = TextCodec.splitLines(r.getSelectMode());
    
          String message = LocalizedTexts.translate("RL_ASK_DELETE1") + data[0] + " -> " +
                            data[1] + LocalizedTexts.translate("RL_ASK_DELETE2");
          Navigator.getInstance(Talnolor.instance).setCurrent(new QuitDialog(this, message, 1));
        }
        
        else if (cmd == infoCommand) {
          // Mode 5 makes run() show the info dialog; this placeholder form stays visible until
          // then.
          mode = 5;
          selectedRelation = r.getSelectMode();
          Form info = new Form(LocalizedTexts.translate("RL_REL"));
          info.addTextItem(LocalizedTexts.translate("AW_MOMENT"));
          Navigator.getInstance(Talnolor.instance).setCurrent(info);
          new Thread(this).start();
          
        }
        
      }
      else {
        // No selected row means nothing can be acted on; the error dialog then leads to a new
        // request screen.
        Navigator.getInstance(Talnolor.instance).setCurrent(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("RL_NOREL"), new ConnectionRequestScreen()));
        
      }
      
    }
    
  } 

  /**
   * Runs on the worker thread and builds the rows from every key in relationlist. In orders 1 and
   * 2, reverse relations are collected separately so they can be placed after the normal ones.
   */
  private void rebuildList() {
    Vector entries = new Vector();
    Vector entries2 = new Vector();
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    
    boolean addReverse = (sortOrder == 2) || (sortOrder == 1);
    
    Enumeration k = rc.keys();
    
    while (k.hasMoreElements()) {
      
      String key = (String)k.nextElement();

      if (addReverse && isReverse(key)) {
        addRelation(entries2, key);
      }
      else {
        addRelation(entries, key);
      }
    }
    
    // Order 2 appends the reverse rows at the end. Order 1 puts each one right after the last
    // normal row with the same start label, or sorts it in when no such label exists.
    for (int i = 0; i < entries2.size(); i++) {
      SelectableTextRow row = (SelectableTextRow)entries2.elementAt(i);
      
      if (sortOrder == 2) {
        entries.addElement(row);
      }
      else if (sortOrder == 1) {
        int j;
        for (j = entries.size() - 1; j >= 0; j--) {
          SelectableTextRow row2 = (SelectableTextRow)entries.elementAt(j);
          
          if (row.getDefaultLabel().equals(row2.getDefaultLabel())) {
            // Rows without a relation key, such as the header rows addRelation made for the
            // reverse list, are dropped when a matching group already exists.
            if ((row.getSelectMode() != null) && !(row.getSelectMode() != null && row.getSelectMode().equals("no select"))) {
              entries.insertElementAt(row, j + 1);
            }
            break;
          }
        }
        
        if (j < 0) {
          insertSorted(entries, row);
        }
      }
    }
    
    this.entries = new SelectableTextRow[entries.size()];
    entries.copyInto(this.entries);
    
    // Only order 0 hands the rows straight to the tabs; the grouped orders reset the filter text
    // instead.
    if (sortOrder == 0) {
      setTabs(this.entries);
    }
    else {
      setInputText("");

    }
    
    setSingleItem(new SelectableTextRow((LocalizedTexts.translate("LIST_INIT"))));
    loading = false;
    refresh();
    
  }
  
  
  /**
   * In orders 1 and 2, a header row labelled with the start name (order 1) or destination name
   * (order 2) is added once per name, found by a linear scan of labels. The entry row then gets
   * the same label so that it sorts under that header.
   */
  private void addRelation(Vector entries, String key) {
    String[] data = TextCodec.splitLines(key);
    
    String startDest = ((sortOrder == 1) ? data[0] : data[1]);
    SelectableTextRow row;
    
    if ((sortOrder == 1) || (sortOrder == 2)) {

      int j;
      for (j = 0; j < entries.size(); j++) {
        if (((SelectableTextRow)entries.elementAt(j)).getDefaultLabel().equals(startDest)) {
          break;
        }
      }
      if (j == entries.size()) {
        row = new SelectableTextRow(startDest);
        row.setDefaultLabel(startDest);
        insertSorted(entries, row);
      }
    }
    
    if (sortOrder == 1) {
      String startName = data[0];
      String destName = data[1];
      // Example: a key with start A, destination B and label X gives the row ' -> B | X' under
      // header A, or ' B | X' when the relation is reverse.
      String record = (isReverse(key) ? " " : " -> ") + destName + " | " + getDetail(key);
      row = new SelectableTextRow(record);
      String[] hints = {"  "};
      row.setHints(hints);
      row.setDefaultLabel(startName);
    }
    else if (sortOrder == 2) {
      String startName = data[0];
      String destName = data[1];
      String record = " <- " + startName + " | " + getDetail(key);
      row = new SelectableTextRow(record);
      String[] hints = {"  "};
      row.setHints(hints);
      row.setDefaultLabel(destName);
    }
    else {
      String startName = data[0];
      String destName = data[1];
      row = new SelectableTextRow(startName);
      row.setHint((isReverse(key) ? "" : " -> ") + (destName + " | " 
          + getDetail(key)));
    }
    
    // Every entry row carries its full key as select mode, which onCommand uses to find the
    // relation again.
    row.setSelectMode(key);
    insertSorted(entries, row);
  }
  
  
  /**
   * Binary search for the first position whose row isAfter the new row, so a new row lands after
   * rows that compare equal to it. Example in order 0 with times [30, 20, 10] and a new row of 25:
   * m=1 gives 20<25, so b=1; m=0 gives 30<25, which is false, so a=1; 25 is inserted at index 1.
   */
  private void insertSorted(Vector entries, SelectableTextRow row) {
    int a = 0;
    int b = entries.size();
    
    while (a != b) {
      int m = (a + b) / 2;
      if (isAfter((SelectableTextRow)entries.elementAt(m), row)) {
        b = m;
      }
      else {
        a = m + 1;
      }
    }
    
    entries.insertElementAt(row, a);
  }

  
  /**
   * Orders 1 and 2 compare labels without regard to case, then, for equal labels, the other end of
   * the relation. Order 0 puts a after b when a's last-use time is smaller, which lists the newest
   * first.
   */
  private boolean isAfter(SelectableTextRow a, SelectableTextRow b) {
    boolean result = true;
        
    if ((sortOrder == 1) || (sortOrder == 2)) {
      String aData = a.getSelectMode();
      String aName = a.getDefaultLabel();
      String aDest = "";
      // Header rows have no key, so their second compare value stays empty.
      if ((aData != null) && !aData.equals("no select")) {
        String[] data = TextCodec.splitLines(aData);
        aDest = (sortOrder == 1) ? data[1] : data[0];
      }
      
      String bData = b.getSelectMode();
      String bName = b.getDefaultLabel();
      String bDest = "";
      if ((bData != null) && !bData.equals("no select")) {
        String data[] = TextCodec.splitLines(bData);
        bDest = (sortOrder == 1) ? data[1] : data[0];
      }
      
      // The empty branches leave result true when a sorts after b.
      if (TextCodec.compareIgnoreCase(aName, bName) > 0) {
      }
      else if (!aName.equals(bName)) {
        result = false;
      }
      else if (TextCodec.compareIgnoreCase(aDest, bDest) > 0) {
      }
      else {
        result = false;
      }
    }
    else {
      
      String ad = a.getSelectMode();
      String bd = b.getSelectMode();
      
      // Field 2 of the stored value is the last-use time in milliseconds, written by saveRelation
      // and touchRelation.
      String at = getField(ad, 2);
      String bt = getField(bd, 2);
      
      result = (Long.parseLong(at) < Long.parseLong(bt));
    }

    return result;
  }
  
  
  /** Fügt eine fertig zusammengestellte Relation in die Datenbank ein.
   */
  public static void saveRelation(LocationItem from, LocationItem to, byte[] data) throws StorageException {
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");

    DataFile df = new DataFile(data);
    
    String key = buildRecord(from, to, df.getPageCount(), df.getPageSize());

    // An existing relation with the same key is removed first, together with its record store, so
    // that one key never points to two stores.
    if (rc.contains(key)) {
      removeRelation(key);
    }

    KeyValueStore rc2 = KeyValueStore.getInstance("relsettings");

    // The counter in relsettings gives each save a new store name: lastIndex 4 gives store R5. The
    // counter is written back only after the list entry is stored.
    int newLastIndex;
    if (rc2.getString("lastIndex") != null) {
      newLastIndex = Integer.parseInt(rc2.getString("lastIndex")) + 1;
    }
    else {
      newLastIndex = 1;
    }
    
    String index = "R" + newLastIndex;
    
    // The store gets the data as its first record, followed by an empty second record; readers
    // later ask for record 1.
    RecordStorage store = RecordStorage.openRecordStore(index, true);
    store.addRecord(data, 0, data.length);
    
    byte[] data2 = new byte[0];
    store.addRecord(data2, 0, data2.length);
    store.close();
    
    // Value layout: 0 is the store name, 1 the label with line breaks flattened, 2 the last-use
    // time, and 3 the request key that isValid and trimRelations compare.
    String[] value = new String[4];
    value[0] = index;
    value[1] = df.getName().replace('\n', ' ');
    value[2] = String.valueOf(new CalendarDate().getMillis());
    
    // For a complete data file, the request key is built from the destination name only; otherwise
    // a via filter and a via station are added unless the file holds '---'.
    if (df.isComplete()) {
      value[3] = new JourneyRequest(from, to.getName(), null).getRequestKey();
    }
    else {
      JourneyRequest request = new JourneyRequest(from, to, null);
      
      String stopName = df.getStopName();
      if (!stopName.equals("---")) {
        request.setViaFilter(stopName);
      }
      
      String viaName = df.getAltName();
      if (!viaName.equals("---")) {
        request.setViaStation(new LocationItem(viaName));
      }
      
      value[3] = request.getRequestKey();
    }
    
    // A destination of type 99 marks the relation and its start name as reverse in relationtypes,
    // which is where isReverse reads.
    if ((to != null) && (to.getType() == 99)) {
      markReverse(key);
      
      if (from != null) {
        markReverse(from.getName());
      }
    }
    
    rc.putString(key, TextCodec.joinLines(value));
    rc2.putString("lastIndex", String.valueOf(newLastIndex));
    
    // The cache is rebuilt before trimming so that lookups see the new entry.
    rebuildCache();
    
    trimRelations();
  }
  
  
  /** Removes the least recently used relation that is not a favorite once more than MAX_REL entries are held. */
  private static void trimRelations() {
    // Nothing is removed while the size is at most MAX_REL plus the favorite count; for example,
    // 10 + 2 allows 12 entries. A missing or unparsable setting also skips trimming.
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    
    try { 
      if (Integer.parseInt((String)Talnolor.config.get("MAX_REL")) + FavoritesScreen.getFixCount() >= rc.size()) {
        return;
      }
    } 
    catch (Exception e) {
      return;
    }
    // Starting at the current time means only entries used before now compete; the oldest one
    // found is removed, at most one per call.
    long minTime = new CalendarDate().getMillis();
    String minKey = null;
    
    Enumeration k = rc.keys();
    while (k.hasMoreElements()) {
      String key = (String)k.nextElement();
      
      String[] relation = TextCodec.splitLines(key);
      LocationItem from = new LocationItem(relation[0]);
      LocationItem to = new LocationItem(relation[1]);

      // Entries whose request key equals that of a stored favorite for the same pair are kept.
      JourneyRequest fav = FavoritesScreen.findFavorite(from, to);
      String keyString = getField(key, 3);
      if ((fav != null) && (fav.getRequestKey().equals(keyString)) && 
          FavoritesScreen.isFavorite(fav)) {

        continue;
      }
      long time = Long.parseLong(getField(key, 2));

      if (minTime > time) {
        minTime = time;
        minKey = key;
      }
    }

    if (minKey != null) {
      removeRelation(minKey);
    }
  }
  
  
  /**
   * Returns 0 when no order has been saved.
   */
  private static int loadSortOrder() {
    KeyValueStore rc = KeyValueStore.getInstance("relsettings");
    
    int sortOrder = 0;
    if (rc.getString("sortorder") != null) {
      sortOrder = Integer.parseInt(rc.getString("sortorder"));
    }

    return sortOrder;
  }
  
  /**
   * Drops the static index; the next lookup in findBestRelation or removeExpired rebuilds it.
   */
  public static void clearCache() {
    index = null;
  }
  
  private static void saveSortOrder(int sortOrder) {
    KeyValueStore rc = KeyValueStore.getInstance("relsettings");
    
    rc.putString("sortorder", String.valueOf(sortOrder));
    
  }
  
  /** Erstellt die Anzeigeliste (Präfixsuche) neu
   * @param prefix Der Suchstring
   */
  private void filterList(String prefix) {
    // Prefix matches come first, then rows whose label contains every space-separated word, and
    // each group keeps the order of entries. Example: prefix 'ma ha' is not the start of 'MAINZ
    // HAUPT', but both words occur in it, so the row goes to the second group. An empty prefix
    // keeps all rows.
    Vector entries2 = new Vector();
    Vector entries3 = new Vector();
    String[] subStrings = TextCodec.split(prefix, " ");
    
    for (int i = 0; i < entries.length; i++) {
      SelectableTextRow row = entries[i];
      
      if (prefix.length() == 0) {
        entries2.addElement(row);
      }
      else if (row.getDefaultLabel().toUpperCase().startsWith(prefix.toUpperCase())) {
        entries2.addElement(row);
      }
      else {
        boolean result = true;
        for (int j = 0; j < subStrings.length; j++) {
          if (row.getDefaultLabel().toUpperCase().indexOf(subStrings[j].toUpperCase()) == -1) {
            result = false;
          }
        }
        
        if (result) {
          entries3.addElement(row);
        }
      }
    }
    
    for (int i = 0; i < entries3.size(); i++) {
      entries2.addElement(entries3.elementAt(i));
    }
    
    SelectableTextRow[] filteredList = new SelectableTextRow[entries2.size()];
    entries2.copyInto(filteredList);
    
    setTabs(filteredList);
    selectIndex(0);
  }


  /**
   * The stations are looked up before the entry goes away so that their names can be cleared from
   * relationtypes.
   */
  private static void removeRelation(String key) {
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");

    // Field 0 of the value is the record store name, such as R5.
    String index = getField(key, 0);
    String[] data = TextCodec.splitLines(key);
    LocationItem from = StationStore.findStation(data[0]);
    LocationItem to = StationStore.findStation(data[1]);
    
    try {
      RecordStorage.deleteRecordStore(index);
    } 
    catch (StoreNotFoundException ex) {}
    catch (StorageException ex) {}
    finally {
      // The list entry and the type flags are removed even when deleting the store fails, so
      // removeMatching does not find the same relation again.
      rc.remove(key);
      KeyValueStore.getInstance("relationtypes").remove(key);
      if (from != null) {
        KeyValueStore.getInstance("relationtypes").remove(from.getName());
      }
      if (to != null) {
        KeyValueStore.getInstance("relationtypes").remove(to.getName());
      }
      
      // Clearing the start name can drop a flag that another reverse relation from the same start
      // still needs, so the flags of the remaining relations are set again.
      refreshTypeFlags();
    }

    rebuildCache();
  }
  
  /**
   * Removes every relation whose start name or destination name equals the item's name.
   */
  public static void removeRelationsFor(LocationItem item) {
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    
    if (!rc.isEmpty()) {
      Enumeration k = rc.keys();
      while (k.hasMoreElements()) {
        String key = (String)k.nextElement();
        
        String[] relInfo = TextCodec.splitLines(key);
        boolean delete = false;
        if ((relInfo[0] != null) && relInfo[0].equals(item.getName())) {
          delete = true;
        }
        if ((relInfo[1] != null) && relInfo[1].equals(item.getName())) {
          delete = true;
        }
        
        if (delete) {
          removeRelation(key);
        }
      }
    }
  }
  
  public static void removeExpired(LocationItem start, LocationItem dest) {
    if ((start == null) || (dest == null)) {
      return;
    }
    
    if (index == null) {
      rebuildCache();
    }
    
    String key = TextCodec.joinLines(new String[] { start.getName(), dest.getName() });
    Vector v = (Vector)index.get(key);
    if (v != null) {
      
      CalendarDate currentDate = new CalendarDate();
      int currentDay = LocalizedTexts.dateToDayNumber(currentDate);
      
      for (int i = 0; i < v.size(); i++) {
        String relation = (String)v.elementAt(i);

        String[] data = TextCodec.splitLines(relation);
        int to = Integer.parseInt(data[3]);
        
        if (currentDay > to) {
          removeRelation(relation);
        }
      }
    }
  }
  

  /**
   * Each removal rebuilds the cache, so the loop ends once no candidate is returned. Without a
   * date, the fallback also returns relations outside today's range, so those are removed too;
   * with a date, only relations covering that day are removed.
   */
  public static void removeMatching(LocationItem start, LocationItem dest, CalendarDate date) {
    String relation;
    while ((relation = findBestRelation(start, dest, date)) != null) {
      removeRelation(relation);
    }
  }
  

  /**
   * Applies the same day check as removeExpired, but to every stored relation rather than one
   * pair.
   */
  private void removeOutOfDate() {
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    
    if (!rc.isEmpty()) {
      Enumeration k = rc.keys();
      
      while (k.hasMoreElements()) {
        String key = (String)k.nextElement();
        String data[] = TextCodec.splitLines(key);
        
        CalendarDate currentDate = new CalendarDate();
        int currentDay = LocalizedTexts.dateToDayNumber(currentDate);
        int to = Integer.parseInt(data[3]);
        
        if (currentDay > to) {
          removeRelation(key);
        }
      }
    }
  }
  
  private static String getDetail(String key) {
    return getField(key, 1);
  }
  
  /**
   * Touching the found key refreshes its last-use time, which protects it from trimming and moves
   * it up in order 0. Returns null when no relation matches or the store cannot be read.
   */
  public static byte[] loadRelationBytes(LocationItem from, LocationItem to, CalendarDate date) {
    String key = findBestRelation(from, to, date);
    if (key != null) {
      touchRelation(key);
    }
    
    return readRelationBytes(key, 1);
  }
  
  // Kodiert alle suchrelevanten Parameter in einem String
  private static String buildRecord(LocationItem start, LocationItem dest, int from, int to) {
    return TextCodec.joinLines( new String[] { start.getName(),
    		                                       dest.getName(),
    		                                       String.valueOf(from),
    		                                       String.valueOf(to) });
  }
  
  /**
   * True as soon as any key has the location's name as its start or destination.
   */
  public static boolean hasRelationsFor(LocationItem loc) {
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    
    if (!rc.isEmpty()) {
      Enumeration k = rc.keys();
      while (k.hasMoreElements()) {
        String key = (String)k.nextElement();
        
        String[] relInfo = TextCodec.splitLines(key);
        if ((relInfo[0] != null) && relInfo[0].equals(loc.getName())) {
          return true;
        }
        if ((relInfo[1] != null) && relInfo[1].equals(loc.getName())) {
          return true;
        }
      }
    }
    
    return false;
  }
  
  /**
   * For an active request, the found relation counts only if its stored request key is missing or
   * equal to the request's own key; an inactive request accepts any found relation.
   */
  public static boolean isValid(JourneyRequest request, CalendarDate date) {
    boolean result = false;
    String relKey = findBestRelation(request.getFrom(), request.getTo(), date);
    
    if (relKey != null) {
      if (request.isActive()) {
        String keyString = getField(relKey, 3);
        if ((keyString == null) || keyString.equals(request.getRequestKey())) {
          result = true;
        }
      }
      else {
        result = true;
      }
    }
    
    return result;
  }
  
  
  /**
   * Example: the keys A/B/1/5 and A/B/6/9 both end up in the Vector stored under A/B.
   */
  private static void rebuildCache() {
    index = new Hashtable();
    
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    Enumeration k = rc.keys();
    
    while ((k != null) && k.hasMoreElements()) {
      String key = (String)k.nextElement();
      String[] data = TextCodec.splitLines(key);
      
      String searchKey = TextCodec.joinLines(new String[] { data[0], data[1] });
      
      Vector v = (Vector)index.get(searchKey);
      if (v == null) {
        v = new Vector();
      }
      
      v.addElement(key);
      
      index.put(searchKey, v);
    }
  }
  
  
  /** Prefers the relation valid on the given day; without a date, falls back to the latest other period. */
  private static String findBestRelation(LocationItem from, LocationItem to, CalendarDate date) {
    if ((from == null) || (to == null)) {
      return null;
    }
    
    if (index == null) {
      rebuildCache();
    }
    
    String searchKey = TextCodec.joinLines(new String[] { from.getName(), to.getName() });

    Vector v = (Vector)index.get(searchKey);
    if (v == null) {
      return null;
    }

    int targetDay = LocalizedTexts.dateToDayNumber((date == null) ? new CalendarDate() : date);

    String bestRelation = null;
    String periodRelation = null;
    int bestFrom = 0;
    int bestTo = 0;
    int periodFrom = 0;
    int periodTo = 0;
    
    for (int i = 0; i < v.size(); i++) {
      String[] data = TextCodec.splitLines((String)v.elementAt(i));
      int relFrom = Integer.parseInt(data[2]);
      int relTo = Integer.parseInt(data[3]);
      
      // Among ranges that contain the day, a later entry replaces the current pick when either
      // bound is larger. Example for day 100: [90,110] is taken first, then [95,105] replaces it
      // because 95 > 90.
      if ((targetDay >= relFrom) && (targetDay <= relTo)) {
        if ((bestFrom < relFrom) || (bestTo < relTo)) {
          bestRelation = (String)v.elementAt(i);
          bestFrom = relFrom;
          bestTo = relTo;
        }
      }
      else {
        // Ranges that do not contain the day are tracked the same way as a fallback.
        if ((periodFrom < relFrom) || (periodTo < relTo)) {
          periodRelation = (String)v.elementAt(i);
          periodFrom = relFrom;
          periodTo = relTo;
        }
      }
    }

    // The fallback is used only when no date was given and no range covers today.
    if ((bestRelation != null) || (date != null)) {
      periodRelation = bestRelation;
    }
    return periodRelation;
  }
  

  /**
   * Only field 2 changes; the store name, label and request key stay as they are.
   */
  private static void touchRelation(String key) {
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    
    String[] data = TextCodec.splitLines(rc.getString(key));
    data[2] = String.valueOf(new CalendarDate().getMillis());
    
    rc.putString(key, TextCodec.joinLines(data));
  }


  /**
   * Reads from the stored value, not from the key; returns null when the value has fewer fields
   * than the index asks for.
   */
  private static String getField(String key, int index) {
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    
    String record = rc.getString(key);
    String[] data = TextCodec.splitLines(record);
    String result = null;
    
    try {
      result = data[index];
    }
    catch (Exception ex) {}
    
    return result;
  }
  

  /**
   * A null key or a storage failure yields null.
   */
  private static byte[] readRelationBytes(String key, int index) {
    
    byte[] result = null;
    if (key != null) {
      String recordName = getField(key, 0);
      
      try {
        RecordStorage store = RecordStorage.openRecordStore(recordName, false);
        result = store.getRecord(index);
        store.close();
      }
      catch (StorageException ex) {
        result = null;
      }
    }
    
    return result;
  }

  
  /**
   * Removing the counter makes the next saveRelation start again at store R1.
   */
  public static void clearAll() {

    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    if (!rc.isEmpty()) {
      Enumeration k = rc.keys();
      while (k.hasMoreElements()) {
        String key = (String)k.nextElement();
        removeRelation(key);
      }
    }
    
    KeyValueStore rc2 = KeyValueStore.getInstance("relsettings");
    if (!rc2.isEmpty()) {
      rc2.remove("lastIndex");
    }
  }
  
  
  @Override
  public void onChanged(boolean ok, int mode) {
    // Dialog codes 1 to 3 become the run() mode; the list is emptied and the placeholder shown
    // before the thread starts. A cancel only returns to this screen.
    if (ok) {
      switch (mode) {
        case 1:
        case 2:
        case 3:
          this.mode = mode;
          loading = true;
          setSingleItem(new SelectableTextRow(
              (LocalizedTexts.translate("AW_MOMENT"))));
          setTabs((SelectableTextRow[])null);
          refresh();
          Navigator.getInstance(Talnolor.instance).setCurrent(this);
          new Thread(this).start();
          break;
      }
    }
    else {
      Navigator.getInstance(Talnolor.instance).setCurrent(this);
    }
  }
  
  
  /**
   * Any failure, such as missing bytes, is shown as an error dialog with the throwable's text.
   */
  private static void showRelationInfo(String key, Screen parent) {
    String result = "";
    
    try {
      Talnolor.releaseRequest();
      
      KeyValueStore.getInstance("relationlist");
      
      String[] data = TextCodec.splitLines(key);
      String from = data[0];
      String to = data[1];
      
      byte[] bytes = readRelationBytes(key, 1);
      
      DataFile df = new DataFile(bytes);

      result += from + (isReverse(key) ? " " : " -> ") + to + "\n" + "\n";
      result += df.getName().replace('\n', ' ') + "\n\n";
      
      result += (LocalizedTexts.translate("RL_INFO_ERST.AM") + "\n");
      result += (LocalizedTexts.translate(LocalizedTexts.formatDay(df.getSize())) + "\n\n");

      result += (LocalizedTexts.translate("RL_INFO_PLANKEN") + "\n");
      result += (df.getShortName() + "\n\n");

      // Shows whole kilobytes: 2560 bytes shows as 2KB.
      result += (bytes.length / 1024) + "KB\n\n";

      result += (LocalizedTexts.translate("RL_INFO_ANZVERB") + "\n");
      result += df.getLevel();
      
      Screen sc = new MessageDialog(LocalizedTexts.translate("CAP_INFO"), result, parent);
      Navigator.getInstance(Talnolor.instance).setCurrent(sc);
    }
    catch (Throwable t) {
      
      result = LocalizedTexts.translate("RL_NOPLAN") + t;
      Screen sc = new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), result, parent);
      Navigator.getInstance(Talnolor.instance).setCurrent(sc);
    }
  }
  
  
  /**
   * Returns 0 when nothing has been saved since the last clearAll.
   */
  public static int getLastIndex() {
    KeyValueStore rc2 = KeyValueStore.getInstance("relsettings");

    return (rc2.getString("lastIndex") == null) ? 0 
             : Integer.parseInt(rc2.getString("lastIndex"));
  }
  
  /**
   * Returns true as soon as the resource bytes exist, even when a later step throws, and false
   * only when no bytes are found. On success it stores the two stations, the relation and an
   * inactive favorite, in that order.
   */
  public static boolean importRelation(String name) {
    boolean result = false;
    
    byte[] bytes = LocalizedTexts.readRawResource(name);
    if (bytes != null) {
      result = true;
      DataFile df;
      
      try {
        df = new DataFile(bytes);
      } 
      catch (Throwable t) {
        
        return result;
      }

      LocationItem start = new LocationItem(df.getCopyright(), df.getVersionString());
      start.setType(df.getMinZoom());
      int[] point = df.getOrigin();
      start.setX(point[0]);
      start.setY(point[1]);
      StationStore.saveStation(start);
      
      LocationItem dest = new LocationItem(df.getLabel(), df.getDescription());
      dest.setType(df.getFlags());
      int[] center = df.getCenter();
      dest.setX(center[0]);
      dest.setY(center[1]);
      StationStore.saveStation(dest);
      
      try {
        saveRelation(start, dest, bytes);
      }
      catch (Throwable t) {
        return result;
      }
      
      // The feed model is built before the favorite is added, so if that throws, no favorite is
      // stored.
      JourneyRequest fav = new JourneyRequest(start, dest, null);
      fav.setActive(false);
      
      try {
        new NewsFeedModel(fav);
      }
      catch (Throwable t) {
        return result;
      }
      
      FavoritesScreen.addFavorite(fav);
      
      result = true;
    }
    
    return result;
  }
  
  
  @Override
  public void run() {
    
    // Cases 1 to 4 end by showing this screen again; cases 5 to 7 show their own screens and
    // return early.
    switch (mode) {
        case 1:
          if (selectedRelation != null) {
            removeRelation(selectedRelation);
            selectedRelation = null;
            
            rebuildList();
          }
          break;
          
        case 2:
          clearAll();
          rebuildList();
          break;
          
        case 3:
          removeOutOfDate();
          rebuildList();
          break;
          
        case 4:
          rebuildList();
          break;
          
        // Info
        case 5:
          showRelationInfo(selectedRelation, this);
          selectedRelation = null;
          return;
      
        case 6:
          searchAllRelations(6);
          return;
          
        case 7:
          searchAllRelations(7);
          return;
    }
    
    Talnolor.showScreen(this);
  }
  
  /**
   * Builds one inactive request per stored relation, and an unknown destination falls back to a
   * bare location named after the key. The first failure shows an error and stops before any
   * request is started.
   */
  private void searchAllRelations(int mode) {
    Talnolor.releaseRequest();
    Vector vector = new Vector();
    
    KeyValueStore rc = KeyValueStore.getInstance("relationlist");
    if (!rc.isEmpty()) {
      
      Enumeration e = rc.keys();
      while (e.hasMoreElements()) {
        String key = (String)e.nextElement();
        
        String[] data = TextCodec.splitLines(key);
        String from = data[0];
        String dest = data[1];
        LocationItem start = StationStore.findStation(from);
        LocationItem to;
        
        to = StationStore.findStation(dest);
        if (to == null) {
          to = new LocationItem(dest);
        }
        
        JourneyRequest request = new JourneyRequest(start, to, null);
        request.setActive(false);
        try {
          new NewsFeedModel(request);
        }
        catch (Throwable t) {
          Screen s = new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), t.getMessage(), parent);
          Talnolor.showScreen(s);
          return;
        }
        
        vector.addElement(request);
      }
    }
    
    if (mode == 7) {
      new ConnectionRequest(vector, parent, -10, 2);
    }
    else {
      new ConnectionRequest(vector, parent, -20, 1);
    }
  }
  
  
  /**
   * Handles a single relation the same way, starting a request only if the feed model can be
   * built.
   */
  private static void searchRelation(String key, Screen parent) {
    Talnolor.releaseRequest();

    String[] data = TextCodec.splitLines(key);
    LocationItem start = StationStore.findStation(data[0]);
    
    LocationItem dest, to;
    dest = StationStore.findStation(data[1]);
    if (dest == null) {
      dest = new LocationItem(data[1]);
    }
    to = dest;
    
    JourneyRequest request = new JourneyRequest(start, to, null);
    request.setActive(false);
    try {
      new NewsFeedModel(request);
    }
    catch (Throwable t) {
      Screen s = new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), t.getMessage(), parent);
      Talnolor.showScreen(s);
      return;
    }
    
    new ConnectionRequest(request, parent, 10);
  }
  

  /** Springt zur Verbindungsabfrage und setzt die beiden Orte automatisch.
   */
  private void applyRelation(String record) {
    String[] data = TextCodec.splitLines(record);
    LocationItem start = StationStore.findStation(data[0]);
    LocationItem dest = StationStore.findStation(data[1]);
    // Reverse relations get a destination of type 99, the same type that saveRelation checks when
    // marking a relation as reverse.
    if (isReverse(record)) {
      dest = new LocationItem(data[1], "-1");
      dest.setType(99);
    }
    
    ConnectionRequestScreen parent2 = null;
    // A parent that is null or is not a request screen leaves parent2 null, which leads to a
    // direct request.
    try {
      parent2 = (ConnectionRequestScreen)parent;
    }
    catch (ClassCastException ex) {
    }
    
    if (parent2 != null) {
      parent2.onItemSelected(start, 1);
      parent2.onItemSelected(dest, 2);
      
      Navigator.getInstance(Talnolor.instance).setCurrent(parent2);
    }
    else {
      JourneyRequest request = new JourneyRequest(start, dest, null);
      request.setActive(false);
      
      Talnolor.startRequest(request, this);
    }
  }
  
  
  /**
   * Flags are OR-ed into a decimal string, and an unparsable value counts as 0. Example: a stored
   * '1' with feature 2 becomes '3'.
   */
  private static void addRelationType(String key, int feature) {
    
    String value = KeyValueStore.getInstance("relationtypes").getString(key);
    if (value == null) {
      value = "" + feature;
      KeyValueStore.getInstance("relationtypes").putString(key, value);
    }
    else {
      int fa = 0;
      try {
        fa = Integer.parseInt(value);
      }
      catch (Exception e) {
        fa = 0;
      }
      
      fa = (fa | feature);
      value = "" + fa;
      
      KeyValueStore.getInstance("relationtypes").putString(key, value);
    }
  }

  
  private static void markReverse(String key) {
    addRelationType(key, 1);
  }
  
  /**
   * True only when all bits of feature are set.
   */
  private static boolean hasRelationType(String key, int feature) {
    boolean result = false;
    String value = KeyValueStore.getInstance("relationtypes").getString(key);
    if (value != null) {
      try {
        int fa = Integer.parseInt(value);
        if ((fa & feature) == feature) {
          result = true;
        }
      }
      catch (Exception e) {
        result = false;
      }
    }
    return result;
  }
  
  private static boolean isReverse(String key) {
    return hasRelationType(key, 1);
  }

  
  /**
   * Sets the reverse flag again on the start name of every remaining reverse relation whose start
   * station is found.
   */
  private static void refreshTypeFlags() {
    
    Enumeration rel = KeyValueStore.getInstance("relationlist").keys();
    while (rel.hasMoreElements()) {
      String relation = (String)rel.nextElement();
      String[] data = TextCodec.splitLines(relation);
      LocationItem start = StationStore.findStation(data[0]);
      StationStore.findStation(data[1]);
      
      if (isReverse(relation) && start != null) {
        markReverse(start.getName());
      }
    }
  }
}
