package de.talnolor.j2me;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.ListScreen;
import de.talnolor.android.map.Screen;

public class CalendarExporter implements CommandListener
{
  private String calendarUri;
  private TimetableModel trip;
  private IndexListener callback;
  private ListScreen calendarStore; //calendar which will proive Data
  private Hashtable calendarIds; //resolves Names to IDs
  
  /**
   * Reports through ret: 0 when nothing was written, -1 for a trip of one entry in state 1, and 1
   * or 2 after an insert. With exactly one usable calendar the event is added at once; with
   * several the user picks one from a list.
   */
  public void export(TimetableModel trip, IndexListener ret)
  {
    this.trip = trip;
    callback = ret;
    if (trip == null)
    {
      ret.onSelected(0);
    }
    else if (trip.getSize() == 1 && trip.getState(0)==1) //does this single Entry mean the JourneyRequest was successfull, but the Selection was incomplete? if yes; use > since it shouldnt happen
    {
      ret.onSelected(-1);
    }

    else
    {
      // SDK levels 8 and later use the com.android.calendar authority.
      calendarUri = (Talnolor.getSdkVersion() < 8) ? "content://calendar" : "content://com.android.calendar";
      try
      {

        Uri uri = Uri.parse(calendarUri + "/calendars");
        String where = "selected" ; //true if calendar will SHOW in Calendaradapter/App
        String[] projection;
        String colId, colNam;
        int[] ignoredAccess = new int[0];
        String colAcc = "";
        int sdk = Talnolor.getSdkVersion();
        
        // From SDK 14 the column names and access constants come by reflection from
        // CalendarContract. Calendars with free/busy, none or read access are left out, instead of
        // filtering on "selected".
        if (sdk >= 14) 		// SDK 14 changed calendar
        {
          Class cls = Class.forName("android.provider.CalendarContract$Calendars");
          uri = (Uri)cls.getField("CONTENT_URI").get(null);
          colId = (String)cls.getField("_ID").get(null);
          colNam = (String)cls.getField("CALENDAR_DISPLAY_NAME").get(null);
          colAcc = (String)cls.getField("CALENDAR_ACCESS_LEVEL").get(null);
          ignoredAccess = new int[]{ ((Integer)cls.getField("CAL_ACCESS_FREEBUSY").get(null)).intValue(),
                                     ((Integer)cls.getField("CAL_ACCESS_NONE").get(null)).intValue(),
                                     ((Integer)cls.getField("CAL_ACCESS_READ").get(null)).intValue() };
          projection = new String[]{ colId, colNam, colAcc };
          where = null;
        }
        else
        {
          projection = new String[] { "_id", "displayName" };
          colId = "_id";
          colNam = "displayName";
        }

        Cursor cursor = BaseMapActivity.activity.getContentResolver().query(uri, projection, where, null, null);

        calendarIds = new Hashtable();
        calendarStore = new ListScreen(LocalizedTexts.translate("CMD_SAVE_CALEN"), 3);
        calendarStore.addCommand(ContentPage.backCommand);
        calendarStore.setCommandListener(this);

        boolean cal ;

        if (cursor.moveToFirst())
        {
          do
          {
            cal = true;
            int calNamePos = cursor.getColumnIndex(colNam);
            int calId = cursor.getInt(cursor.getColumnIndex(colId));
            String dispName = cursor.getString(calNamePos);

            if (sdk >= 14)
            {
              int calAcs = cursor.getInt(cursor.getColumnIndex(colAcc));

              for (int i=0, l = ignoredAccess.length; i<l; ++i)
                if (calAcs == ignoredAccess[i])
                {
                  cal = false;
                }
            }

            if (cal)
            {
              // Calendars sharing a display name keep only the last id read, though the list shows
              // each of them.
              calendarIds.put(dispName, calId);
              calendarStore.addItem(dispName, null);
            }
          }
          while (cursor.moveToNext());
          
          cursor.close();

          if (calendarIds.isEmpty())
          {
            ret.onSelected(0);	//there is no calendar to write to
          }
          else if (calendarIds.size() == 1)
          {
            Enumeration elms = calendarIds.elements();

            if (!elms.hasMoreElements())
            {
              ret.onSelected(0);

            }
            else
              addEvent(((Integer)elms.nextElement()).intValue());
          }
          else
          {
            Talnolor.showScreen(calendarStore);
          }
        }
        else
        {
          cursor.close();
          ret.onSelected(0);	//there is no calendar to write to
        }

      }
      catch (Exception exp)
      {
        ret.onSelected(0);
      }
    }
  }
  //-----------------
  private void addEvent(int calId)
  {
   
    // onCommand passes -1 when no calendar item was chosen.
    if (calId <0)
    {
      callback.onSelected(0);
    }
    //sets data in calendar // Calendar needs: Calendar_id,eventTitle,Description,EventTimezone,DTStart,DTEnd,
    //											eventLocation may be set.

    else
    {
      long departure = LocalizedTexts.makeDateTime(trip.getCurrentIndex(), trip.getArrival(0)).getMillis();
      long arrival = LocalizedTexts.makeDateTime(trip.getCurrentIndex(), trip.getTrack(trip.getSize()-1)).getMillis();
      
      TimeZone timeZone = TimeZone.getDefault();	
      long offDep = timeZone.getOffset(departure);
      // The event is stored with time zone GMT, so the local offset at each instant is subtracted.
      // With an offset of 3,600,000 ms the stored start lies one hour before the local value.
      long depMil= departure - offDep;
      
      long offArr = timeZone.getOffset(arrival);
      long arrMil= arrival - offArr;

      String description = "";
      for (int i=0; i < trip.getSize(); i++)
      {
        int st = trip.getState(i);

        // Entries in states 1, 3 and 4 get the DET_FUSSWEG text instead of their own text.
        if (st == 3 || st == 1 || st == 4) //append either journey-details or walking-instructions
        {
          description += (i+1) + ")\t" + LocalizedTexts.translate("DET_FUSSWEG") + "\n";
        }
        else
        {
          description += (i+1) + ")\t" +  trip.getTrimmedText(i) + "\n";
        }

        description+= "\t" + LocalizedTexts.translate("OV_HEAD_AB") + " "
            + LocalizedTexts.formatTime(trip.getArrival(i)) + " " //departure time
            + trip.getTimeAt(i); //departure station

        // "---" marks an absent value and is left out.
        if (!trip.getTime(i).equals("---"))
        {
          description+=", " + trip.getTime(i); //departure platform
        }

        description+="\n"; //next row
        description+="\t" + LocalizedTexts.translate("OV_HEAD_AN") + " "	//arrival
            + LocalizedTexts.formatTime(trip.getTrack(i)) + " " //arrival time
            + trip.getDuration(i); //arrival station
        if (!trip.getHeaderText(i).equals("---"))
        {
          description+=", " + trip.getHeaderText(i); //arrival platform
        }

        description+="\n"; //leave an empty row
        if (i !=trip.getSize()-1) //unless it is the last entry
          description+="\n"; //leave another empty row
      }
      String location = trip.getTimeAt(0); //departure station

      String title = LocalizedTexts.translate("CAL_FAHRT") + " " //"Fahrt von
          + LocalizedTexts.translate("FROM") + " "
          + trip.getTimeAt(0) + " " //Departure station
          + LocalizedTexts.translate("TO") + " "
          + trip.getDuration(trip.getSize()-1) //arrival station
          + "; " + LocalizedTexts.translate("OV_HEAD_UM") + ": " + trip.getChangeCount() + "x; " //Swap
          + LocalizedTexts.translate("OV_HEAD_DAUER") + ": " + LocalizedTexts.formatTime(trip.getSelected()); //Duration

      
      try
      {
        Uri calEvtUri = Uri.parse(calendarUri + "/events");

        String timezoneKey = "eventTimezone";
        String calIdKey = "calendar_id";

        String titleKey = "title";
        String allDayKey = "allDay";

        String dtStartKey = "dtstart";
        String dtEndKey = "dtend";

        String descKey = "description";
        String locationKey = "eventLocation";
        String hasAlarmKey = "hasAlarm";

		    if (Talnolor.getSdkVersion()>= 14) 	//SDK14 changes calendar
		    {
          Class cls = Class.forName("android.provider.CalendarContract$Events");
          calEvtUri = (Uri)cls.getField("CONTENT_URI").get(null);
          timezoneKey = (String)cls.getField("EVENT_TIMEZONE").get(null);
          calIdKey = (String)cls.getField("CALENDAR_ID").get(null);
          titleKey = (String)cls.getField("TITLE").get(null);
          allDayKey = (String)cls.getField("ALL_DAY").get(null);
          dtStartKey = (String)cls.getField("DTSTART").get(null);
          dtEndKey = (String)cls.getField("DTEND").get(null);
          descKey = (String)cls.getField("DESCRIPTION").get(null);
          locationKey = (String)cls.getField("EVENT_LOCATION").get(null);
          hasAlarmKey = (String)cls.getField("HAS_ALARM").get(null);
        }

        ContentResolver contentResolver = BaseMapActivity.activity.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(timezoneKey, "GMT"); //Timezone of the Event is GreenwichMeanTime

        contentValues.put(calIdKey, calId); 	//CalendarID chosen by the user
        contentValues.put(titleKey, title);		//the calculated Title
        contentValues.put(allDayKey, 0); 		//0 means: Event lasts less than a day

        contentValues.put(dtStartKey, depMil); 		//Date/Time of departure
        contentValues.put(dtEndKey, arrMil);		//Date/Time of arrival
        contentValues.put(descKey, description);//Trip-details stored in the description
        contentValues.put(locationKey, location);
        // These two columns are written only for the provider before SDK 14.
        if (Talnolor.getSdkVersion()<14) //SDK 14 removed transparency and visibility
        {
          contentValues.put("transparency", 0); // 0 for opaque, 1 for transparent
          contentValues.put("visibility", 0); // 0 for default, 1 for confidential, 2 for private, and 3 for public

        }
        contentValues.put(hasAlarmKey, 0);		//0 because there will be no alarm by default

        // insert returns null when no row was created; report 0 and stop so no success code
        // follows.
        if (contentResolver.insert(calEvtUri, contentValues) == null)
        {
          callback.onSelected(0);		//should mean: there is no project which the app has write permission
          return; //DO NOT report Sucess if it failed
        }
      }
      catch (Exception exp)
      {
        callback.onSelected(0);		//should mean: there is no project which the app has write permission
        return;
      }
      
      // Different offsets at start and end, as across a daylight-saving change, report 2 instead
      // of 1.
      if(offDep == offArr) //success; but the real experience will differ by Timezone
      {
        callback.onSelected(1);		//should mean: sucessfully added event to calendar without problems
      }
      else
      {
        callback.onSelected(2);
      }
    }
  }
  @Override
  public void onCommand(Command cmd, Screen screen)
  {
    // Only commands from the calendar list are handled. Any command other than an item selection,
    // such as back, leaves -1 and ends with result 0.
    if (screen == calendarStore)
    {
      //get the selected index
      int selCalId =-1;

      if (cmd == ListScreen.ITEM_COMMAND)
      {
        int selIndex = calendarStore.getSelectedIndex();
        String selName = calendarStore.getItem(selIndex);
        selCalId = ((Integer)calendarIds.get(selName)).intValue();//calId
      }

      // Cleared so later commands from this list no longer match and cannot add a second event.
      calendarStore = null;
      addEvent(selCalId);
    }
  }
}
