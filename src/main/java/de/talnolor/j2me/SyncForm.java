/*
 * Shows the list of stored sync requests and downloads their timetable data on demand. Four
 * KeyValueStores share the key "from->to": the main map holds "millis url", and two maps hold the
 * from and to names. The dummy map is keyed by station name and marks names that must not be
 * looked up in StationStore. addRequest writes an entry and redraws the list, and updateList first
 * prunes entries whose stations can no longer be found. The sync command opens a WaitDialog whose
 * run calls performSync, which calls fetchCapability for each key and decodes its "code text"
 * reply.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Defaults;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SyncForm extends ContentPage implements CommandListener, Runnable
{
  private static String syncTitle = LocalizedTexts.translate("MYHAFAS_SYNC");

  private Command syncCommand = new Command(LocalizedTexts.translate("CMD_SYNC"), Command.SCREEN, 2);
  private Command deleteCommand = new Command(LocalizedTexts.translate("CMD_DELETE"), Talnolor.defaultValue, 2);
  private Command deleteAllCommand = new Command(LocalizedTexts.translate("CMD_DELETEALL"), Command.SCREEN, 2);

  /**
   * Set by onCommand just before the WaitDialog is shown, then read by run, so run expects the
   * sync command to have happened first.
   */
  private ExtendedEditor pendingTask = null;
  /**
   * Non-null only while the list is empty. onCommand compares the selected row with it to tell
   * "create" apart from "sync".
   */
  private SelectableTextRow createButton = null;

  private Screen parentScreen;


  public SyncForm(Screen parentScreen)
  {
    this.parentScreen = parentScreen;

    addCommand(okCommand);
    addCommand(backCommand);
    addCommand(syncCommand);
    addCommand(deleteCommand);
    addCommand(deleteAllCommand);
    setCommandListener(this);

    updateList();
    showItem( new SelectableTextRow( LocalizedTexts.translate("LIST_INIT")));

    setSingleItem( new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("REQ_SYNC")));
  }


	/**
	 * Each accessor looks up its store by name on every call, so none of them is cached in a
	 * field.
	 */
	private static KeyValueStore getRequestMap()
	{
		return KeyValueStore.getInstance("hafasrequestmap");
	}

	private static KeyValueStore getRequestMapFrom()
	{
		return KeyValueStore.getInstance("hafasrequestmapfrom");
	}

	private static KeyValueStore getRequestMapTo()
	{
		return KeyValueStore.getInstance("hafasrequestmapto");
	}

	private static KeyValueStore getRequestMapDummy()
	{
		return KeyValueStore.getInstance("hafasrequestmapdummy");
	}


  /**
   * Keys are collected first and removed in a second loop, so the stores are not changed while
   * their key enumeration is in use.
   */
  public void removeUnresolvableRequests()
  {
    Vector delKeys = new Vector();
    String key;
    boolean ok;

    for(Enumeration e = getRequestMap().keys(); e.hasMoreElements(); )
    {
      key = (String)e.nextElement();

      ok = true;

      // Any Throwable during a lookup, for example a missing name, marks the entry as unresolvable
      // instead of ending the scan.
      try
      {
        // stations that are not marked as dummy must still be found
        if(getRequestMapDummy().getString(getRequestMapFrom().getString(key)) == null)
          ok &= StationStore.findStation(getRequestMapFrom().getString(key)) != null;

        // The destination gets the same check, and `&=` keeps a failed origin result false.
        if(getRequestMapDummy().getString(getRequestMapTo().getString(key)) == null)
          ok &= StationStore.findStation(getRequestMapTo().getString(key)) != null;
      } catch (Throwable t)
      { ok = false; }
      if(!ok)
        delKeys.addElement(key);
    }

    // A failed entry is removed from all four stores under its request key.
    for(Enumeration e = delKeys.elements(); e.hasMoreElements(); )
    {
      key = (String)e.nextElement();
      getRequestMap().remove(key);
      getRequestMapFrom().remove(key);
      getRequestMapTo().remove(key);
      getRequestMapDummy().remove(key);
    }
  }


  private void updateList()
  {
    // Pruning runs first, so the list never shows a request whose non-dummy stations cannot be
    // found.
    this.removeUnresolvableRequests();

    Vector vect = new Vector();
    SelectableTextRow item;
    String line, key;
    CalendarDate cdt;


    for(Enumeration en = getRequestMap().keys(); en.hasMoreElements();)
    {
      key = (String)en.nextElement();
      line = getRequestMap().getString(key);

      // entries start with the request time in milliseconds
      int pos = line.indexOf(' ');

      // Only entries whose first space comes after at least one character are listed. For "12345
      // url", pos is 5 and the label is built from the millis 12345.
      if(pos > 0)
      {
        line = line.substring(0,pos);

        cdt = new CalendarDate();
        cdt.setMillis(Long.parseLong(line));

        item = new SelectableTextRow(cdt.toDisplayString()+": ");
        // The request key is stored as the row's select mode, and deleteCommand reads it back to
        // know which entries to remove.
        item.setHint(key);
        item.setSelectMode(key);
        item.setGroup("TA_LIST_MEMBER");
        vect.addElement(item);
      }
    }
    // With no requests, the list shows the init text, a separator and a create button instead.
    if(vect.size() == 0)
    {
      item = new SelectableTextRow(LocalizedTexts.translate("LIST_INIT"));
      item.setSelectMode("no select");
      vect.addElement(item);

      item = new SelectableTextRow("");
      item.setSelectMode("no select");
      item.setGroup("TA_SEPARATOR");
      vect.addElement(item);

      createButton = new SelectableTextRow( LocalizedTexts.translate("CREATE_NEW_CONN"));
      createButton.setGroup("TA_BUTTON_TYPE2");
      vect.addElement(createButton);
    }
    else
    {
      // Clearing the button makes OK on any row start a sync instead of opening the request
      // screen.
      createButton = null;
      item = new SelectableTextRow( LocalizedTexts.translate("SYNC_KLICK"));
      item.setSelectMode( "no select" );
      item.setShowAllText(true);
      vect.addElement(item);
    }

    SelectableTextRow items[] = new SelectableTextRow[vect.size()];
    vect.copyInto(items);
    setTabs(items);
  }


  /**
   * The key is "from->to". The dummy marks are keyed by station name, not by request key, so once
   * a name is marked it is treated as a dummy in every request that uses it until the mark is
   * removed.
   */
  public void addRequest( CalendarDate cdt, String from, String to, String url, boolean isFromNoDummy, boolean isToNoDummy)
  {
    String key = from+"->"+to;

    getRequestMap().putString( key, cdt.getMillis() + " " + url);
    getRequestMapFrom().putString( key, from);
    getRequestMapTo().putString( key, to);

    // assoc dummy data
    if (!isFromNoDummy)
      getRequestMapDummy().putString(from, "dummy");
    if (!isToNoDummy)
      getRequestMapDummy().putString(to, "dummy");

    updateList();
  }

  public void addRequest(CalendarDate cdt, String from, String to, String url)
  {
    // With this overload, both ends are treated as real stations and no dummy mark is written.
    addRequest(cdt, from, to, url, true, true);
  }


  @Override
  public void onCommand(Command command, Screen screen)
  {
    // The branch order matters: OK on the create button is tested before the general OK, so only
    // that row opens the request screen and OK on any other row starts a sync.
    if(command == backCommand)
    {
      Talnolor.showScreen(parentScreen);
    }
    else
    if((command == okCommand) && (getSelectedItem() == createButton) )
    {
      Talnolor.showScreen(new ConnectionRequestScreen());
    }
    else
    if((command == syncCommand) || (command == okCommand))
    {
      // The dialog is kept in pendingTask so that run can pass it to performSync as the progress
      // and cancel source.
      pendingTask = new WaitDialog( LocalizedTexts.translate("SYNC_ASK_SYNC"), this, this);
      Talnolor.showScreen( (WaitDialog)pendingTask);
    }
    else
    if(command == deleteCommand)
    {
      SelectableTextRow item = getSelectedItem();
      if( item != null )
      {
        // Rows without a select mode have no stored key, so there is nothing to delete.
        if (item.getSelectMode() == null)
        {
          return;
        }

        getRequestMap().remove(item.getSelectMode());
        getRequestMapFrom().remove(item.getSelectMode());
        getRequestMapTo().remove(item.getSelectMode());
        getRequestMapDummy().remove(item.getSelectMode());
        updateList();
      }
    }
    else
    if(command == deleteAllCommand)
    {
      getRequestMap().clear();
      getRequestMapFrom().clear();
      getRequestMapTo().clear();
      getRequestMapDummy().clear();
      updateList();
    }
  }


  @Override
  public void run()
  {
    // This syncs every stored request (request null) and shows the result in a dialog (no buffer).
    Talnolor.releaseRequest();

    performSync( pendingTask, parentScreen, null, null);
  }


  /**
   * Returns true only when timeOfNextRequest is given and the loop finishes, and in that case the
   * summary is written into the buffer. Otherwise it returns false, either silently on cancel or
   * after showing a dialog. The two endSteps calls at the end match the outer beginSteps(2) and
   * the inner beginSteps(records.length).
   */
  public boolean performSync( final ExtendedEditor task, Screen parentScreen, JourneyRequest request, StringBuffer timeOfNextRequest)
  {
    if(task.isCancelled())
      return false;

    task.beginSteps(2);
    if(task.isCancelled())
      return false;
    // When the configuration contains UPDATE_JAD, the sync only goes on if Talnolor.isAllowed
    // agrees.
    if(Talnolor.config.containsKey("UPDATE_JAD") && (!Talnolor.isAllowed(task)))
      return false;

    String records[];

    if(request == null)
    {
      records = new String[getRequestMap().size()];

      int recPos = 0;
      for(Enumeration en = getRequestMap().keys(); en.hasMoreElements(); recPos++)
      {
        records[recPos] = (String)en.nextElement();
      }
    }
    else
    {
      // The filter uses the same "from->to" format as addRequest, so a single request syncs only
      // its own stored entry, or nothing if that entry is absent.
      String filter = request.getFrom().getName() + "->" + request.getTo().getName();
      if(getRequestMap().contains(filter))
        records = new String[] {filter};
      else
        records = new String[] {};
    }

    String result = "";
    String response = "";
    String resultString = "";

    task.beginSteps(records.length);
    for(int i = 0; i < records.length; i++)
    {
      task.setProgress(i);

      try
      {
        if(task.isCancelled())
          return false;

        // fetchCapability returns "code text". It returns an empty string when cancelled, and the
        // check that follows catches that before parsing.
        resultString = fetchCapability( records[i], task);
        if(task.isCancelled())
          return false;
      }
      catch(ConnectionException ex)
      {
        if(task.isCancelled())
          return false;

        // A connection failure shows its own error dialog and stops the whole sync, so any
        // remaining keys stay unsynced.
        Talnolor.showScreen(ex.createErrorDialog(parentScreen));
        return false;
      }
      catch(Exception e)
      {
        if(task.isCancelled())
          return false;

        ScreenContainer contentPage = new ScreenContainer( LocalizedTexts.translate("CAP_ERROR"),e.toString(),null,Defaults.INSTANCE);

        Talnolor.showScreenFor(contentPage, parentScreen);
        return false;
      }

      // The leading number becomes the code and the rest becomes the message. For example, "7
      // wait" gives code 7 and "wait". Without a space, the code stays 0.
      int code = 0;
      int pos = resultString.indexOf(' ');
      if (pos > 0)
      {
        code = Integer.parseInt(resultString.substring(0, pos));
        resultString = resultString.substring(pos + 1);
      }

      // Every code except 1 and 7 removes the entry, including success 0, because its data has
      // already been saved. Codes 1 and 7 keep it so a later sync can retry.
      boolean resultError = true;

      switch(code)
      {
        case 0:
          response = LocalizedTexts.translate("SYNC_CAP_SUCCESS");

          String fromstr = getRequestMapFrom().getString(records[i]);
          String tostr = getRequestMapTo().getString(records[i]);

          boolean fromDummy = false;
          boolean toDummy = false;

          if (getRequestMapDummy().getString(fromstr) != null)
            fromDummy = true;

          if (getRequestMapDummy().getString(tostr) != null)
            toDummy = true;

          resultString = "";
          break;
        case 1:
          response = LocalizedTexts.translate("CAP_INFO");
          resultError = false;
          break;
        case 7:
          response = LocalizedTexts.translate("SYNC_CAP_NOT_READY");
          resultError = false;
          break;
        case 8:
          response = LocalizedTexts.translate("SYNC_CAP_DOWNLOAD_ERROR");
          break;
        case 9:
          response = LocalizedTexts.translate("SYNC_CAP_RMS_ERR");
          break;
        case 10:
          response = LocalizedTexts.translate("SYNC_CAP_SRV_ERR");
          break;
        case 11:
          response = LocalizedTexts.translate("SYNC_TOOMUCH_ERR");
          break;
        default:
          response = "Error Code "+code;
          break;
      }

      if(resultError)
      {
        getRequestMap().remove(records[i]);
        getRequestMapFrom().remove(records[i]);
        getRequestMapTo().remove(records[i]);
        getRequestMapDummy().remove(records[i]);
      }

      // Lines are added for each key, to be used as the multi-record summary.
      result = result + records[i] + ": " + response + " " + resultString + "\n\n";
    }
    task.endSteps();
    task.endSteps();

    Screen contentPage = parentScreen;

    // A new SyncForm becomes the parent of the result dialog only after a full sync that still has
    // entries left, so the user goes back to a refreshed list.
    if((request == null) && (timeOfNextRequest == null) && (!getRequestMap().isEmpty()))
      contentPage = new SyncForm(contentPage);

    // With one record, only its own response is shown. With zero or several records, the summary
    // heading is placed before the collected lines.
    if (records.length == 1) {
      result = response + " " + resultString;
    }
    else {
      result = LocalizedTexts.translate("SYNC_CAP_SUMMARY") + "\n\n" + result;
    }

    // In buffer mode, the caller's buffer is overwritten and no dialog is shown.
    if(timeOfNextRequest != null)
    {
      timeOfNextRequest.setLength(0);
      timeOfNextRequest.append(result);
      return true;
    }
    Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_INFO"), result, contentPage));
    return false;
  }



  /**
   * Returns "code text". Code 0 means success. Failure codes are 2 (no request time), 3
   * (unparsable reply), 4 (unknown reply), 6 (no data), 9 (storing failed), 10 (server error) and
   * 11 (out of memory). Code 7 means a later time was given and the entry was rescheduled.
   */
  protected static String fetchCapability( String key, ExtendedEditor task)
  {
    String urlString;
    String line;
    byte data[];
    // This starts at 7, so the rescheduling path near the end, which never assigns resultCode,
    // reports 7.
    int resultCode = 7;
    int code = 0;

    line = getRequestMap().getString(key);
    String text;

    Hashtable response;

    // An entry without a space has no request time or URL, so both downloads are skipped and the
    // code is 2.
    int pos = line.indexOf(' ');
    if(pos < 0) {
      // entry without request time
      code = 2;
    }

    if(code == 0)
    {
      task.beginSteps(3);

      // strip the request time
      urlString = line.substring(pos + 1, line.length());

      try
      {
        // Running out of memory returns code 11 at once, which performSync shows as
        // SYNC_TOOMUCH_ERR.
        data = InternetControl.downloadBytes( urlString, task);
      }
      catch(OutOfMemoryError ex)
      {
        final String outMsg = ex.getMessage();
        task.endSteps();
        return "11 " + outMsg;
      }

      task.setProgress(1);
      response = TextCodec.parseProperties( data);
      if(response == null)
      {
        text = LocalizedTexts.translate("SYNC_NORESP");
        code = 3;
      }
      else
      {
        // A "time" key means the data is not ready yet. The entry is rewritten with the new time
        // and the same URL, and the code is 7.
        if(response.containsKey("time"))
        {
          CalendarDate cal = ConnectionRequest.parseDelay( (String)response.get("time"));
          text = LocalizedTexts.translate("SYNC_NOTYET") + " " + cal.toDisplayString();

          getRequestMap().putString( key, cal.getMillis() + " " + urlString);
          code = 7;
        }
        else
        if( response.containsKey("error"))
        {
          // A non-zero error gives code 10 with a text for that error number. Error 0 keeps code
          // 0, so the second download from "url" goes ahead.
          int error = Integer.parseInt(((String)response.get("error")).trim());
          if(error != 0)
          {
            code = 10;
            text = LocalizedTexts.translate("TALNOLOR_SERVER_ERROR_" + error);
          }
          else
            text = "";
        }
        else
        if( response.containsKey("error") && response.containsKey("url") )
        {
          text = "";
        }
        else
        {
          text = LocalizedTexts.translate("SYNC_INVALID");
          code = 4;
        }
      }
    }
    else
    {
      text = "";
      response = null;
    }

    if(task.isCancelled())
      return "";

    if(code == 0)
    {
      // The first reply names a second URL, and the timetable data is downloaded from there.
      urlString = (String)response.get("url");

      try
      {
        data = InternetControl.downloadBytes( urlString, task);
      }
      catch(OutOfMemoryError ex)
      {
        final String outMsg = ex.getMessage();
        task.endSteps();
        return "11 " + outMsg;
      }

      if(task.isCancelled())
        return "";
      task.setProgress(2);

      // A null download gives code 6, and the entry is not saved.
      if(data == null)
      {
        text = LocalizedTexts.translate("SYNC_NODATA");
        code = 6;
      }
    }
    else
    {
      data = null;
    }

    if(code != 0)
    {
      // For any failure code with a "time" reply, the entry is rescheduled again and resultCode
      // keeps its initial 7. Otherwise the failure code is returned unchanged.
      if(response != null && response.containsKey("time"))
      {
        // strip the request time
        urlString = line.substring(pos + 1, line.length());

        CalendarDate cal = ConnectionRequest.parseDelay( (String)response.get("time"));
        text = LocalizedTexts.translate("SYNC_NOTYET") + " " + cal.toDisplayString();

        getRequestMap().putString( key, cal.getMillis() + " " + urlString);
      }
      else
        resultCode = code;
    }
    else
    {
      // Dummy ends are not looked up. They are saved as a LocationItem with id "-1" and type 99.
      try
      {
        LocationItem from;
        LocationItem to;

        // Stationsnamen ggf. korrigieren
        if(getRequestMapDummy().getString(getRequestMapFrom().getString(key)) == null)
        {
          // Non-dummy names are resolved to stored stations before saving.
          from = StationStore.findStation(getRequestMapFrom().getString(key));
        }
        else
        {
          // A dummy end gets id "-1" and type 99, as the comment above states.
          from = new LocationItem(getRequestMapFrom().getString(key),"-1");
          from.setType(99);
        }
        if(getRequestMapDummy().getString(getRequestMapTo().getString(key)) == null)
        {
          to = StationStore.findStation(getRequestMapTo().getString(key));
        }
        else
        {
          to = new LocationItem(getRequestMapTo().getString(key),"-1");
          to.setType(99);
        }
        // The second download is saved as the relation between the two ends, and the code stays 0.
        TimetableStore.saveRelation( from, to, data);
        resultCode = code;
        // fertig
      }
      catch(Throwable t)
      {
        // Any failure while resolving or saving becomes code 9, with both storage messages and the
        // throwable text added.
        resultCode = 9;
        text = LocalizedTexts.translate("SYNC_CAP_RMS_ERR")+" "+LocalizedTexts.translate("SYNC_TOOMUCH_ERR")+" "+t.toString();
        t.printStackTrace();
      }
    }
    task.endSteps();

    return resultCode + " " + text;
  }

  public static boolean hasRequest(String from, String to)
  {
    // Uses the same "from->to" key as addRequest, so it checks only that direction.
    return getRequestMap().contains(from+"->"+to);
  }

  public static boolean hasRequestBetween(LocationItem oneEnd, LocationItem otherEnd)
  {
    String hint = oneEnd.getName() + "->" + otherEnd.getName();
    return getRequestMap().contains(hint);
  }

  /**
   * Returns the stored request time as display text. It returns "" when there is no entry or the
   * entry has no leading time.
   */
  public static String getRequestTime(String from, String to)
  {
    String line = getRequestMap().getString(from+"->"+to);

    if(line == null)
      return "";

    // entries start with the request time in milliseconds
    int pos = line.indexOf(' ');

    if(pos > 0)
    {
      line = line.substring(0,pos);

      CalendarDate cdt = new CalendarDate();
      cdt.setMillis(Long.parseLong(line));

      return cdt.toDisplayString();
    }
    return "";
  }
}
