/*
 * Holds the connections of one data file and builds dated, time-ordered windows of them on
 * request. The constructor reads the day range and trip count, sets aside the extra connection if
 * there is one and, for backward requests (modes 3 and 4), sorts the rest by arrival time. A first
 * load through loadRange, loadDefault or loadCount, all ending in loadTrips, fills selected with
 * dated copies around a given time, wrapping over day boundaries. loadEarlier and loadLater then
 * extend selected at its start or end, anchored on its first or last entry, and getSelected and
 * getTripCount read the result.
 */
package de.talnolor.j2me;

import java.util.Vector;

/***************************************************************************
* @doc Used for accessing connection data of a data file.
*
* Used for accessing connection data of a data file ordered by time.
****************************************************************************
*/
public final class ConnectionList
{
/**
 * All three come from the data file and are used as day numbers: runsOn takes a day index counted
 * from startHour, and endHour - startHour is the last such index. count is the number of entries
 * in trips.
 */
private int startHour, endHour, count;
/**
 * trips holds the regular connections, ordered by departure hhmm as read (forward) or by arrival
 * hhmm modulo 2400 (backward). selected holds the current window of dated copies in time order and
 * is replaced by each load.
 */
private RealtimeConnection[] trips, selected;
/**
 * Stays -1 until the first load, then equals selected.length.
 */
private int tripCount = -1;
/**
 * Connection at the file's extra index, kept out of trips; null when the file has none.
 */
private TimetableModel extraTrip = null;
/**
 * Picks the time key: departure at the first stop (getArrival(0)) when true, arrival at the last
 * stop (last getTrack) when false.
 */
private boolean forward = true;
/**
 * Modes 3 and 4 make the list backward; modes 1 and 3 make loadTrips ignore the requested window.
 */
private int mode = 0;
/**
 * Set from isComplete; makes loadDefault load 30 trips instead of 5.
 */
private boolean flag = false;

public ConnectionList(DataFile dataFile, int requestMode)
   {
   // set mode
   mode = requestMode;

   // get information on data
   startHour = dataFile.getPageCount();
   endHour   = dataFile.getPageSize();
   count     = dataFile.getLevel();
   if (dataFile.isComplete()) flag = true;

   // extract extra connection
   int extraIndex = dataFile.getIndex();
   if (extraIndex != -1)
      {
      extraTrip = new RealtimeConnection(dataFile, extraIndex);
      // The extra entry is not counted among the regular trips.
      count--;
      }

   // extract connections
   trips = new RealtimeConnection[count];
   int srcIndex = 0;
   for (int i = 0; i < count; i++, srcIndex++)
      {
      // Skips the extra entry once, so 5 entries with extraIndex 2 give count 4 read from source
      // indices 0, 1, 3 and 4.
      if (srcIndex == extraIndex) srcIndex++;
      trips[i] = new RealtimeConnection(dataFile, srcIndex);
      }

   // for backward requests sort connections by arrival time
   if (requestMode == 3 || requestMode == 4) forward = false;
   // Bubble sort ascending by arrival modulo 2400, so a next-day arrival stored as 2530 sorts as
   // 0130; a pass without swaps ends it early.
   if (!forward)
      {
      for (int i = 0; i < count-1; i++)
         {
         boolean sorted = true;
         for (int j = 0; j < count-1-i; j++)
            {
            if (trips[j].getTrack(trips[j].getSize()-1) % 2400 > trips[j+1].getTrack(trips[j+1].getSize()-1) % 2400)
               {
               RealtimeConnection temp = trips[j];
               trips[j]   = trips[j+1];
               trips[j+1] = temp;
               sorted = false;
               }
            }
         if (sorted) break;
         }
      }
   }

public CalendarDate earliestDeparture()
   {
   long earliest = 0;
   for (int i = 0; i < trips.length; i++)
      {
      // Finds the first day index, from 0 up, on which the trip runs, stopping at endHour -
      // startHour if none; adding startHour turns it back into an absolute day number.
      int day = 0;
      while(!trips[i].runsOn(day) && day < endHour-startHour) day++;
      CalendarDate departure;
      if (forward) departure = LocalizedTexts.makeDateTime(day+startHour, trips[i].getArrival(0));
      else         departure = LocalizedTexts.makeDateTime(day+startHour, trips[i].getTrack(trips[i].getSize()-1));
      // 0 marks "not set yet"; with no trips the returned date holds 0 milliseconds.
      if (earliest == 0 || departure.getMillis() < earliest) earliest = departure.getMillis();
      }

   CalendarDate result = new CalendarDate();
   result.setMillis(earliest);
   return result;
   }

public CalendarDate latestDeparture()
   {
   long latest = 0;
   for (int i = 0; i < trips.length; i++)
      {
      // Same search from the last day index downwards, stopping at 0.
      int day = endHour-startHour;
      while (!trips[i].runsOn(day) && day != 0) day--;
      CalendarDate departure;
      if (forward) departure = LocalizedTexts.makeDateTime(day+startHour, trips[i].getArrival(0));
      else         departure = LocalizedTexts.makeDateTime(day+startHour, trips[i].getTrack(trips[i].getSize()-1));
      if (departure.getMillis() > latest) latest = departure.getMillis();
      }

   CalendarDate result = new CalendarDate();
   result.setMillis(latest);
   return result;
   }

/**
 * Returns 0 when no trip is loaded, else the highest level over loaded trips: 1 for mode below 3,
 * 2 for mode 3 or more or total 5, 3 for total -2. Trips with modes 1 and 4 give 2.
 */
public int highestCategory()
   {
   int highest = 0;
   for (int i = 0; i < trips.length; i++) if (trips[i].isLoaded())
      {
      if (trips[i].getMode() <  3 && highest <  1) highest = 1;
      if (trips[i].getMode() >= 3 && highest <  2) highest = 2;
      if (trips[i].getTotal() ==  5 && highest < 2) highest = 2;
      if (trips[i].getTotal() == -2 && highest < 3) highest = 3;
      }

   return highest;
   }

public TimetableModel getSelected(int index)
   {
   // Valid only after a load; index runs from 0 to getTripCount() - 1.
   return selected[index];
   }

public TimetableModel getExtraTrip()
   {
   return extraTrip;
   }

public int getTripCount()
   {
   return tripCount;
   }

public boolean loadRange(CalendarDate startTime, CalendarDate endTime)
   {
   // maxResults -1 makes the count condition in loadTrips always false, so only endTime bounds the
   // list.
   return loadTrips(startTime, endTime, -1);
   }

public boolean loadDefault(CalendarDate startTime)
   {
   return loadCount(startTime, flag? 30:5);
   }

public boolean loadCount(CalendarDate startTime, int number)
   {
   // In both modes startTime is the anchor: loadTrips takes its anchor from endTime when backward,
   // so the time is passed there and no other bound is set.
   return forward? loadTrips(startTime, null, number) : loadTrips(null, startTime, number);
   }

/**
 * Finds the trip nearest the anchor, then walks trips in time order across days, collecting dated
 * copies of those running on each day until the count, the end bound and the 48-hour limit stop
 * it.
 */
private synchronized boolean loadTrips(CalendarDate startTime, CalendarDate endTime, int maxResults)
   {
   // Without trips nothing can be indexed, so the selection is emptied and false returned.
   if (count == 0)
      {
      selected  = new RealtimeConnection[] {};
      tripCount = 0;
      return false;
      }

   // determine start hhmm
   if (mode == 3 || mode == 1) // show from earliest date to latest date
      {
      // Modes 1 and 3 replace the given times with the whole span on which any trip runs.
      startTime  = earliestDeparture();
      endTime    = latestDeparture();
      maxResults = -1;
      }
   // startReal is where the list starts in its own direction: earliest time for forward, latest
   // for backward; endReal is the optional bound on the other side.
   CalendarDate startReal = forward? startTime : endTime;
   CalendarDate endReal   = forward? endTime   : startTime;
   int startHhmm = LocalizedTexts.timeToHhmm(startReal);

   // determine location within array of connections
   int index = -1, date = LocalizedTexts.dateToDayNumber(startReal);
   if (forward)
      {
      for (int i = 0; i < this.count; i++)
         {
         // First trip departing at or after the anchor: with departures 0700, 0830, 0900, anchor
         // 0815 picks 0830, while anchor 2300 finds none and wraps to 0700 on the next day.
         if (trips[i].getArrival(0) >= startHhmm)
            {
            index = i;
            break;
            }
         }
      if (index == -1)
         {
         index = 0;
         date++;
         }
      startHhmm = trips[index].getArrival(0);
      }
   else
      {
      index = this.count;
      for (int i = this.count-1; i >= 0; i--)
         {
         // Last trip arriving at or before the anchor hhmm; if none, the scan starts with the last
         // trip of the previous day.
         if (trips[i].getTrack(trips[i].getSize()-1) % 2400 <= startHhmm)
            {
            index = i;
            break;
            }
         }
      if (index == this.count)
         {
         index = this.count-1;
         date--;
         }
      startHhmm = trips[index].getTrack(trips[index].getSize()-1) % 2400;
      }
   CalendarDate start = LocalizedTexts.makeDateTime(date, startHhmm);

   // build list of trips starting with correct day and time
   Vector result = new Vector();
   int repeatHhmm=-1, repeatDay=-1;
   if (forward)
      {
      // Runs while fewer than maxResults trips are found within 2880 minutes (two days) of the
      // anchor, or while an end bound is set and not yet passed, or while the trip shares day and
      // hhmm with the one just handled, so trips at the same time are never split.
      while ((result.size() < maxResults && start.getMinutes() <= startReal.getMinutes()+2880) || (endReal != null && start.getMinutes() <= endReal.getMinutes()) || (repeatDay == date && repeatHhmm == startHhmm))
         {
         // runsOn takes a day index relative to startHour, so the absolute day number is shifted
         // first.
         if (trips[index].runsOn(date-startHour))
            {
            // A new object from the same source and index carries the date, so the shared entry in
            // trips is not dated.
            RealtimeConnection connection = new RealtimeConnection(trips[index].getSource(), trips[index].getIndex());
            connection.setCurrentIndex(date);
            result.addElement(connection);
            }
         index++;
         int nextDate = date;
         // Past the last trip of a day the scan wraps to the first trip of the next day.
         if (index == count)
            {
            index = 0;
            nextDate++;
            }

         // go on while the next trip has the same day and time as the last one
         repeatDay  = date;
         repeatHhmm = startHhmm;

         // calculate parameters of current trip
         date = nextDate;
         startHhmm = trips[index].getArrival(0);
         start = LocalizedTexts.makeDateTime(date, startHhmm);
         }
      }
   else
      {
      while ((result.size() < maxResults && start.getMinutes() >= startReal.getMinutes()-2880) || (endReal != null && start.getMinutes() >= endReal.getMinutes()) || (repeatDay == date && repeatHhmm == startHhmm))
         {
         // An arrival hhmm of 2400 or more lies on a later day: 2530 gives days 1, so a trip
         // arriving at 0130 on day N is checked and dated as departing on day N - 1.
         int days = trips[index].getTrack(trips[index].getSize()-1) / 2400;
         if (trips[index].runsOn(date-days-startHour))
            {
            RealtimeConnection connection = new RealtimeConnection(trips[index].getSource(), trips[index].getIndex());
            connection.setCurrentIndex(date-days);
            // Inserted at the front because the backward scan moves from later to earlier, keeping
            // the result in time order.
            result.insertElementAt(connection, 0);
            }
         index--;
         int nextDate = date;
         if (index == -1)
            {
            index = count-1;
            nextDate--;
            }

         // go on while the next trip has the same day and time as the last one
         repeatDay  = date;
         repeatHhmm = startHhmm;

         // calculate parameters of current trip
         date = nextDate;
         startHhmm = trips[index].getTrack(trips[index].getSize()-1) % 2400;
         start = LocalizedTexts.makeDateTime(date, startHhmm);
         }
      }

   // copy result into selected list
   selected = new RealtimeConnection[result.size()];
   result.copyInto(selected);
   tripCount = selected.length;

   // selected is replaced even when empty; true only if at least one trip was found.
   return result.size() != 0;
   }

/**
 * Needs a non-empty selection, since its first entry is the anchor. Prepends up to number earlier
 * trips, plus any sharing a time, and returns false with selected unchanged if none is found.
 */
public synchronized boolean loadEarlier(int number)
   {
   CalendarDate startReal;
   if (forward) startReal = LocalizedTexts.makeDateTime(selected[0].getCurrentIndex(), selected[0].getArrival(0));
   else         startReal = LocalizedTexts.makeDateTime(selected[0].getCurrentIndex(), selected[0].getTrack(selected[0].getSize()-1));
   int startHhmm = LocalizedTexts.timeToHhmm(startReal);

   // determine location within array of connections
   int index=-1, date = LocalizedTexts.dateToDayNumber(startReal);
   if (forward)
      {
      index = this.count;
      for (int i = this.count-1; i >= 0; i--)
         {
         // Strictly earlier, so the anchor's own trip is not picked again; if none, the scan
         // starts from the last trip of the previous day.
         if (trips[i].getArrival(0) < startHhmm)
            {
            index = i;
            break;
            }
         }
      if (index == this.count)
         {
         index = this.count-1;
         date--;
         }
      startHhmm = trips[index].getArrival(0);
      }
   else
      {
      index = this.count;
      for (int i = this.count-1; i >= 0; i--)
         {
         if (trips[i].getTrack(trips[i].getSize()-1) % 2400 < startHhmm)
            {
            index = i;
            break;
            }
         }
      if (index == this.count)
         {
         index = this.count-1;
         date--;
         }
      startHhmm = trips[index].getTrack(trips[index].getSize()-1) % 2400;
      }
   CalendarDate start = LocalizedTexts.makeDateTime(date, startHhmm);

   // build list of trips starting with correct day and time
   Vector result = new Vector();
   int repeatHhmm=-1, repeatDay=-1;
   if (forward)
      {
      // No end bound here: stops after number trips or 48 hours before the anchor, except while
      // trips share a time.
      while ((result.size() < number && start.getMinutes() >= startReal.getMinutes()-2880) || (repeatDay == date && repeatHhmm == startHhmm))
         {
         if (trips[index].runsOn(date-startHour))
            {
            RealtimeConnection connection = new RealtimeConnection(trips[index].getSource(), trips[index].getIndex());
            connection.setCurrentIndex(date);
            result.insertElementAt(connection, 0);
            }
         index--;
         int nextDate = date;
         if (index == -1)
            {
            index = count-1;
            nextDate--;
            }

         // go on while the next trip has the same day and time as the last one
         repeatDay  = date;
         repeatHhmm = startHhmm;

         // calculate parameters of current trip
         date = nextDate;
         startHhmm = trips[index].getArrival(0);
         start = LocalizedTexts.makeDateTime(date, startHhmm);
         }
      }
   else
      {
      while ((result.size() < number && start.getMinutes() >= startReal.getMinutes()-2880) || (repeatDay == date && repeatHhmm == startHhmm))
         {
         int days = trips[index].getTrack(trips[index].getSize()-1) / 2400;
         if (trips[index].runsOn(date-days-startHour))
            {
            RealtimeConnection connection = new RealtimeConnection(trips[index].getSource(), trips[index].getIndex());
            connection.setCurrentIndex(date-days);
            result.insertElementAt(connection, 0);
            }
         index--;
         int nextDate = date;
         if (index == -1)
            {
            index = count-1;
            nextDate--;
            }

         // go on while the next trip has the same day and time as the last one
         repeatDay  = date;
         repeatHhmm = startHhmm;

         // calculate parameters of current trip
         date = nextDate;
         startHhmm = trips[index].getTrack(trips[index].getSize()-1) % 2400;
         start = LocalizedTexts.makeDateTime(date, startHhmm);
         }
      }

   // copy result into selected list
   if (result.size() != 0)
      {
      // New trips first, then the old selection, keeping selected in time order.
      for (int i = 0; i < selected.length; i++) result.addElement(selected[i]);
      selected  = new RealtimeConnection[result.size()];
      tripCount = selected.length;
      result.copyInto(selected);
      return true;
      }

   return false;
   }

/**
 * Mirror of loadEarlier: anchored on the last selected entry, it appends up to number later trips
 * and returns false with selected unchanged if none is found.
 */
public synchronized boolean loadLater(int number)
   {
   CalendarDate endReal;
   if (forward) endReal = LocalizedTexts.makeDateTime(selected[tripCount-1].getCurrentIndex(), selected[tripCount-1].getArrival(0));
   else         endReal = LocalizedTexts.makeDateTime(selected[tripCount-1].getCurrentIndex(), selected[tripCount-1].getTrack(selected[tripCount-1].getSize()-1));
   int endHhmm = LocalizedTexts.timeToHhmm(endReal);

   // determine location within array of connections
   int index=-1, date = LocalizedTexts.dateToDayNumber(endReal);

   if (forward)
      {
      index = -1;
      for (int i = 0; i < this.count; i++)
         {
         // Strictly later, so the anchor's own trip is skipped; if none, the scan wraps to the
         // first trip of the next day.
         if (trips[i].getArrival(0) > endHhmm)
            {
            index = i;
            break;
            }
         }
      if (index == -1)
         {
         index = 0;
         date++;
         }
      endHhmm = trips[index].getArrival(0);
      }
   else
      {
      index = -1;
      for (int i = 0; i < this.count; i++)
         {
         if (trips[i].getTrack(trips[i].getSize()-1) % 2400 > endHhmm)
            {
            index = i;
            break;
            }
         }
      if (index == -1)
         {
         index = 0;
         date++;
         }
      endHhmm = trips[index].getTrack(trips[index].getSize()-1) % 2400;
      }
   CalendarDate end = LocalizedTexts.makeDateTime(date, endHhmm);

   // build list of trips starting with correct day and time
   Vector result = new Vector();
   int repeatHhmm=-1, repeatDay=-1;
   if (forward)
      {
      // Stops after number trips or 48 hours past the anchor, except while trips share a time.
      while ((result.size() < number && end.getMinutes() <= endReal.getMinutes()+2880) || (repeatDay == date && repeatHhmm == endHhmm))
         {
         if (trips[index].runsOn(date-startHour))
            {
            RealtimeConnection connection = new RealtimeConnection(trips[index].getSource(), trips[index].getIndex());
            connection.setCurrentIndex(date);
            result.addElement(connection);
            }
         index++;
         int nextDate = date;
         if (index == count)
            {
            index = 0;
            nextDate++;
            }

         // go on while the next trip has the same day and time as the last one
         repeatDay  = date;
         repeatHhmm = endHhmm;

         // calculate parameters of current trip
         date = nextDate;
         endHhmm = trips[index].getArrival(0);
         end = LocalizedTexts.makeDateTime(date, endHhmm);
         }
      }
   else
      {
      while ((result.size() < number && end.getMinutes() <= endReal.getMinutes()+2880) || (repeatDay == date && repeatHhmm == endHhmm))
         {
         int days = trips[index].getTrack(trips[index].getSize()-1) / 2400;
         if (trips[index].runsOn(date-days-startHour))
            {
            RealtimeConnection connection = new RealtimeConnection(trips[index].getSource(), trips[index].getIndex());
            connection.setCurrentIndex(date-days);
            result.addElement(connection);
            }
         index++;
         int nextDate = date;
         if (index == count)
            {
            index = 0;
            nextDate++;
            }

         // go on while the next trip has the same day and time as the last one
         repeatDay  = date;
         repeatHhmm = endHhmm;

         // calculate parameters of current trip
         date = nextDate;
         endHhmm = trips[index].getTrack(trips[index].getSize()-1) % 2400;
         end = LocalizedTexts.makeDateTime(date, endHhmm);
         }
      }

   // copy result into selected list
   if (result.size() != 0)
      {
      // Inserting the old entries at positions 0 upwards puts them before the newly appended ones.
      for (int i = 0; i < selected.length; i++) result.insertElementAt(selected[i], i);
      selected = new RealtimeConnection[result.size()];
      result.copyInto(selected);
      tripCount = selected.length;
      return true;
      }

   return false;
   }
}
