/*
 * Static helpers between kernel objects and app types. Those that read a kernel date, time or
 * string release that kernel object, so callers must not use it afterwards. Those going the other
 * way build new kernel objects. Kernel dates are packed as day * 1000000 + month * 10000 + year.
 */
package de.talnolor.android;

import de.talnolor.j2me.CalendarDate;
import de.talnolor.j2me.LocalizedTexts;
import de.talnolor.j2me.LocationItem;
import de.talnolor.jni.HAddress;
import de.talnolor.jni.HDate;
import de.talnolor.jni.HLocation;
import de.talnolor.jni.HPoi;
import de.talnolor.jni.HStation;
import de.talnolor.jni.HString;
import de.talnolor.jni.HTime;

import java.util.Calendar;
import java.util.Vector;

/**
 * Conversions between the JNI kernel types and the app's own types.
 */
public class JniConverter
{
    /**
     * The kernel month is 1-based while Calendar.MONTH is 0-based, hence the - 1; the HDate is
     * released before the day number is computed.
     */
    public static int dateToInt(HDate hdate)
    {
        CalendarDate date = new CalendarDate();
        date.setField(Calendar.DAY_OF_MONTH, hdate.getDay());
        date.setField(Calendar.MONTH, hdate.getMonth() - 1);
        date.setField(Calendar.YEAR, hdate.getYear());
        
        hdate.release();
        return LocalizedTexts.dateToDayNumber(date);
    }

    public static int timeToInt(HTime time)
    {
        int result = -1;
        
        if (time != null)
        {
            // The getters give the day offset, hour and minute: a day counts as 2400, so 01:05 on
            // the next day gives 2400 + 100 + 5 = 2505. A null time gives -1. The HTime is released
            // afterwards.
            result = time.getMinute() * 100 + time.getSecond() + time.getHour() * 2400;
            time.release();
        }
        
        return result;
    }
    
    public static String talnolorStringToString(HString jstr)
    {
        // The HString is released once the Java string is read, so each HString can pass through
        // here only once.
        String result = jstr.getString(-2);
        jstr.release();
        return result;
    }

    public static HString toHString(String string)
    {
        return new HString(string, -2);
    }

    public static HDate toHDate(CalendarDate source)
    {
        // Packs the date with a 1-based month: day 5 in Calendar month 2 gives 5000000 + 30000 +
        // year. The day product is computed in int, and 31 * 1000000 still fits.
        long date = source.getField(Calendar.DAY_OF_MONTH) * 1000000;
        date += (source.getField(Calendar.MONTH) + 1) * 10000;
        date += source.getField(Calendar.YEAR);
        return new HDate(date);
    }

    public static HTime toHTime(CalendarDate source)
    {
        // Appends two zero digits to the hhmm value, so 14:30 becomes 1430 and then 143000.
        return new HTime(LocalizedTexts.timeToHhmm(source) * 100);
    }

    public static HLocation toHLocation(LocationItem item)
    {
        HLocation loc;
        
        // The item type selects the kernel location class; a station also carries the item's
        // length field as its id. Type 98 builds an address labelled with the translated
        // LOC_CURRENT text between angle markers, and any other type gives null.
        switch (item.getType())
        {
        case 1:
            loc = new HStation(item.getLength(), item.getX(), item.getY(), toHString(item.getName()));
            break;
        case 2:
            loc = new HAddress(item.getX(), item.getY(), toHString(item.getName()));
            break;
        case 3:
            loc = new HPoi(item.getX(), item.getY(), toHString(item.getName()));
            break;
        case 98:
            loc = new HAddress(item.getX(), item.getY(), toHString("<<< " + LocalizedTexts.translate("LOC_CURRENT") + " >>>"));
            break;
        default:
            loc = null;
        }
        
        return loc;
    }

    public static LocationItem stationToLocation(HStation station)
    {
        // Id, longitude and latitude are narrowed to int and the type is set to 1, matching the
        // station case of toHLocation.
        LocationItem item = new LocationItem(talnolorStringToString(station.getName()),
                (int) station.getId(), (int) station.getLongitude(), (int) station.getLatitude());
        item.setType(1);
        return item;
    }

    /**
     * Looks the station up again by its id and returns true only when exactly one result comes
     * back with the same name; the station's name HString is released during the check.
     */
    public static boolean isSameStation(HStation station)
    {
        int id = (int) station.getId();
        LocationItem query = new LocationItem(Integer.toString(id));
        query.setType(1);
        Vector results = TalnolorKernelManager.findStations(query, 1);
        return results.size() == 1 && ((LocationItem)results.firstElement()).getName().equals(talnolorStringToString(station.getName()));
    }
}
