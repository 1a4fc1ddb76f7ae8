package de.talnolor.j2me;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time held as milliseconds in a shifted local timebase: the device clock plus the static
 * offset. Fields are derived lazily: 0 day, 1 month 0..11, 2 year, 3 hour, 4 minute, 5 second, 6
 * millisecond. Every year divisible by 4 counts as a leap year.
 */
public class CalendarDate
{
	/**
	 * Days before each month in a non-leap year, e.g. March (index 2) = 31 + 28 = 59. Callers add
	 * the leap day themselves.
	 */
	private static final int daysBeforeMonth[] = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
	
	private static long pimOffset = 0;
	/**
	 * Added to every value taken from the system clock or a Date. It is set by initOffsets and
	 * calibrateOffset, so instances created before initOffsets use 0.
	 */
	private static long offset = 0;
	private static long timeZoneOffset = 0;
	private int fields[] = null;
	private boolean fieldsUpToDate = false; // true, wenn Felder zu millis passen
	private boolean fieldsInitialised = false; // true, wenn Felder berechnet oder gesetzt worden sind
	private long millis;
	private boolean millisUpToDate = true; // true, wenn millis gesetzt wurde;
  
	/**
	 * computes current time on construction
	 */
	public CalendarDate()
	{
		// Systemzeit holen
		millis = System.currentTimeMillis() + offset;
	}
  
	/**
	 * copy constructor
	 * @param date the object to clone
	 */
	public CalendarDate( CalendarDate date )
	{
		// getMillis first folds any pending field changes into millis.
		this.millis = date.getMillis();
	}
  
	public CalendarDate( Date date )
	{
		this.millis = date.getTime() + offset;
	}
  
	private void computeFields()
	{
		// Berechnung der Tabelle 'fields[]'
		if ( fields == null )
			fields = new int[7];
		
		// bei negativen Zeiten werden alle Werte auf 0 gesetzt
		if ( millis < 0 )
			millis = 0;
    
		// Counting starts in 1968, a leap year, so the year loop begins a four-year cycle. 731
		// days = 366 + 365 for 1968 and 1969. The shift is whole days, so the hour and minute
		// below are unaffected.
		int minutes = (int) ( millis / 60000 );
		int offset = 24 * 60 * 731;  // Tage von 1968 bis 1970

		minutes += offset;
    
		// 1-based day count. Millis 0 gives day 732, which the loop reduces to day 1 of 1970.
		int days = minutes / ( 60 * 24 ) + 1;

    
		int year = 1968;
		int daysPerYear = 366;
    
		while( days > daysPerYear )
		{
			year++;
			days -= daysPerYear;
			if ( ( year % 4 ) == 0 )
				daysPerYear = 366;
			else
				daysPerYear = 365;
		}
    
		boolean leap = false;

		// From day 60 on, a leap year shifts down by one so the non-leap table fits. Day 60 itself
		// (29 February) becomes 59 and is caught by the leap flag below.
		if ( (year % 4 ) == 0 && days >= 60 )
		{
			days--;  // im Schaltjahr Februar 29 Tage
			leap = true;
		}

		int month = 11;
		// Picks the last month that starts before the day, e.g. day 32 stops at index 1
		// (February), giving day 1.
		while( month > 0 && daysBeforeMonth[ month ] >= days )
			month--;
    
		int day;
		if ( leap && days == 59 )
			day = 29;
		else
			day = days - daysBeforeMonth[ month ];
    
		fields[5] = (int) ( ( millis % 60000 ) / 1000 );
		fields[6] = (int) ( millis % 1000 );
		fields[4] = minutes % 60;
		fields[3] = minutes % ( 60 * 24 ) / 60;
		fields[2] = year;
		// Month is stored 0-based, like Calendar.MONTH.
		fields[1] = month;
		fields[0] = day;
    
		fieldsUpToDate = true;
		fieldsInitialised = true;
	}
  

	private void computeMillis()
	{
		// Berechnung der 'millis' aus den in 'fields[]' gesetzten Werten

		int day = fields[ 0 ];
		int month = fields[ 1 ] + 1; // 0 .. 11 versus 1 .. 12
		int year = fields[ 2 ];
    
		// Years before 1970 are clamped to 1970.
		if ( year < 1970 )
			year = 1970;
    
		year -= 1968;
    
		// Days since 1 January 1968. (year + 3) / 4 counts the leap years already passed, e.g.
		// 1970 gives year 2 and 730 + 1 = 731.
		int days = year * 365 + ( year + 3 ) / 4+ daysBeforeMonth[ month - 1 ];
    
		if ( month > 2 && ( year % 4 ) == 0 )
			days++;  
    
		days += day;
    
		// Day is 1-based, hence the extra day: 1 January 1970 00:00 gives (732 - 731 - 1) * 1440 =
		// 0. Out-of-range fields roll over, e.g. minute 75 adds an hour. Month must be 0..11, else
		// the table lookup throws.
		millis = ( days * 24 * 60 - 24 * 60 * 731 
		- 24 * 60
		+ fields[3] * 60 + fields[4] ) * 60000L
		+ fields[5] * 1000L + fields[6];
    
		millisUpToDate = true;
	}
  
	/**
	 * field ids
	 */
	private int toFieldIndex(int field) 
	{
		switch(field) {
		/** 0..31, calendar specific day value */
		case Calendar.DATE:		// 5
			return 0;
			/** 0..11 */
		case Calendar.MONTH:	// 2
			return 1;
			/** year */
		case Calendar.YEAR:		// 1
			return 2;
			/** 0..23 calendar specific time value (hour) */
		case Calendar.HOUR_OF_DAY:	// 11
			return 3;
			/** 0..59 minutes */
		case Calendar.MINUTE:	// 12
			return 4;
			/** 0..59 seconds */
		case Calendar.SECOND:	// 13
			return 5;
			/** 0..999 milliseconds */
		case Calendar.MILLISECOND:	// 14
			return 6;
		}
		// Any other id, e.g. Calendar.HOUR, maps to the millisecond slot.
		return 6;
	}


	/**
	 * sets a calendar field. 
	 * @param field the fiels id
	 * @param value the value to set
	 */
	public void setField(int field, int value) {
		field = toFieldIndex(field);
		// Fill all fields from millis first, so the fields not set here keep the current values.
		if (!fieldsInitialised) {
			computeFields();
		}
		fields[field] = value;
		fieldsUpToDate = false;
		fieldsInitialised = true;
		millisUpToDate = false;
	}
  

	public int getField(int field) {
		field = toFieldIndex(field);
		// Fields were set directly, so they are round-tripped through millis to normalise them
		// before reading.
		if (fieldsInitialised && !fieldsUpToDate)
		{
			computeMillis();
			computeFields();
		}
		else if (!fieldsInitialised) {
			computeFields();
		}
    
		return fields[field];
	}
  
	public long getMillis()
	{
		// Millis are stale after setField. fieldsUpToDate stays false, so the next getField also
		// normalises the fields.
		if ( ! millisUpToDate )
			computeMillis();
    
		return millis;
	}
  
	public int getMinutes()
	{
		return (int) ( getMillis() / 60000 );
	}
  
	
	public void setMillis(long millis) {
		this.millis = millis;
		fieldsUpToDate = false;
		// Drop the fields so the next getField rebuilds them from the new millis.
		fieldsInitialised = false;
		millisUpToDate = true;
	}
  
	/**
	 Formatiert die Zeit als String
   */
	public final String toDisplayString()
  	{
		return formatRelative( false );
  	}
  
	/**
	 Formatiert die Zeit relativ zum aktuellen Zeitpunkt
	 @param nowString Soll bei kleiner Zeitdifferenz der Text fuer TIM_NOW angezeigt werden
   */
	public final String formatRelative( boolean nowString )
  	{
		String sDate = new String();
		String now; 
    
		// Aktuelle Zeit holen
		CalendarDate dateNow = new CalendarDate();
    
		// Bands relative to now: up to 55 min ahead in minutes, 55 min to 4 h ahead in hours, up
		// to one hour past as TIM_NOW, anything else as a day label plus clock time. nowString
		// only replaces the two future bands.
		if ( dateNow.getMillis() <= this.getMillis() && this.getMillis() < dateNow.getMillis() + 55 * 60000 )
		{
			// bis zu 55 Minuten zukünftig
			long millis = ( this.getMillis() - dateNow.getMillis() + 60000 - 1 ) / 60000;
			// Minutes are rounded up: 61 s ahead gives 2, exactly now gives 0.
			if ( millis == 1 )
				now = LocalizedTexts.translate("TIM_IN_CA") + " " + millis + " " + LocalizedTexts.translate("TIM_1MIN");
			else
				now = LocalizedTexts.translate("TIM_IN_CA") + " " + millis + " " + LocalizedTexts.translate("TIM_MIN");
	    
			if ( nowString )
				now = LocalizedTexts.translate("TIM_NOW");
		}
		else if ( dateNow.getMillis() + 55 * 60000 <= this.getMillis() && this.getMillis() < dateNow.getMillis() + 4 * 60 * 60000 )
		{
			// 55 Minuten .. 4 Std zukünftig
			long hours = ( this.getMillis() - dateNow.getMillis() + 30 * 60000 ) / ( 60 * 60000 );
	    
			// Hours are rounded to the nearest: 55 min gives 1, 90 min gives 2.
			now = LocalizedTexts.translate("TIM_IN_CA") + " " + hours;
	    
			if ( hours == 1 )
				now += " " + LocalizedTexts.translate("TIM_1STD");
			else
				now += " " + LocalizedTexts.translate("TIM_STD");
	    
			if ( nowString )
				now = LocalizedTexts.translate("TIM_NOW");
		}
		else if ( dateNow.getMillis() >= this.getMillis() && dateNow.getMillis() < this.getMillis() + 60 * 60000 )
			now = LocalizedTexts.translate("TIM_NOW");
		else
		{
			// Heute, Gestern, Morgen?
			dateNow.setField(Calendar.HOUR_OF_DAY, 0 );  // 00:00 heute
			dateNow.setField(Calendar.MINUTE, 0 );  // 00:00 heute
			dateNow.setField(Calendar.SECOND, 0 );
			dateNow.setField(Calendar.MILLISECOND, 0 );
	    
			// Start of today, with hour, minute, second and millisecond zeroed. Yesterday and tomorrow are the 24 h
			// windows either side.
			long dtR = dateNow.getMillis();
	    
			if ( dtR <= this.getMillis() && this.getMillis() < dtR + 24 * 60 * 60000 )
				// Heute, also anzeigen
				sDate += LocalizedTexts.translate("CAL_HEUTE");
			else if ( dtR - 24 * 60 * 60000 <= this.getMillis() && this.getMillis() < dtR )
				sDate += LocalizedTexts.translate("CAL_GESTERN");
			else if ( dtR + 24 * 60 * 60000 <= this.getMillis() && this.getMillis() < dtR + 2 * 24 * 60 * 60000 )
				sDate += LocalizedTexts.translate("CAL_MORGEN");
			else
				sDate += LocalizedTexts.formatDate( this );
			sDate += " ";
			now = sDate + LocalizedTexts.formatHourMinute( this );
		}
		return now;
  	}
  
	/**
	 * sets global calendar offset.
	 * @param calendar the current date
	 */
	public static void calibrateOffset(CalendarDate calendar) {
		// Zeitunterschied zwischen Gerät und echter Zeit ermitteln
    
		int offset = (int)(calendar.getMillis() - System.currentTimeMillis() - timeZoneOffset);
		// Auf halbe Stunde runden
		if (offset < 0)
			offset = (offset - 1000 * 30 * 30) / (30 * 60 * 1000);
		else
			offset = (offset + 1000 * 30 * 30) / (30 * 60 * 1000);
    
		// Rounded to the nearest half hour, away from zero at the midpoint: 20 min becomes 30 min,
		// -20 min becomes -30 min, 10 min becomes 0.
		offset *= 30 * 60 * 1000;
    
		// Kept within ±23.5 h.
		if (offset >= 24 * 60 * 60 * 1000)
			offset = 24 * 60 * 60 * 1000 - 30 * 60 * 1000;
    
		if (offset <= -24 * 60 * 60 * 1000)
			offset = -24 * 60 * 60 * 1000 + 30 * 60 * 1000;
    
		// Only the device correction is stored, without the zone part; initOffsets adds the zone
		// offset again on restore.
		KeyValueStore.getInstance("MyCalendar").putString("offset", String.valueOf(offset));
    
		CalendarDate.offset = offset + timeZoneOffset; 
	}
  

	/**
	 * inits calibration offsets.
	 */
	public static void initOffsets() {
		// Zeitunterschied zwischen Gerät und echter Zeit ermitteln
		Calendar curDate = Calendar.getInstance();
		TimeZone zone = TimeZone.getDefault();
    
		int y = curDate.get(Calendar.YEAR);
		int mon = curDate.get(Calendar.MONTH);
		int day = curDate.get(Calendar.DAY_OF_MONTH);
		int dw  = curDate.get(Calendar.DAY_OF_WEEK);
		int millis = curDate.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + curDate.get(Calendar.MINUTE) * 60 * 1000;
		// Zone offset for the current local date, including daylight saving; 1 is the AD era. Only
		// hour and minute go into the millisecond-of-day argument.
		long timeZoneOffset = zone.getOffset(1 /* AD */, y, mon, day, dw, millis);
    
		CalendarDate.timeZoneOffset = timeZoneOffset;
		offset = timeZoneOffset;
		KeyValueStore kvs = KeyValueStore.getInstance("MyCalendar");
    
		String sValue = kvs.getString( "offset" );
		// A missing or unparsable stored value leaves offset at the zone offset alone.
		if ( sValue != null )
		{
			try
			{
				offset += Integer.parseInt( sValue );
			}
			catch ( NumberFormatException ex )
			{
				// no offset
			}
		}
    
		sValue = kvs.getString( "pimoffset" );
		if ( sValue != null )
		{
			try
			{
				// Stored by setPimOffset. A value outside int range fails to parse here and is
				// ignored.
				pimOffset = Integer.parseInt( sValue );
			}
			catch ( NumberFormatException ex )
			{
				// no offset
			}
		}
    
	}
  
	/**
	 * parses a time string to a long number
	 * @param dtString the given time string
	 * @return the calculated long value
	 */
	public static long parseDate( String dtString )
	{
		// Expects an optional prefix up to a comma, then "day Mon year HH:MM:SS" with an English
		// three-letter month, case-sensitive. Returns -1 for null, empty, missing separators, an
		// unknown month or unparsable numbers. Text after the seconds is ignored and no zone is
		// applied.
		long result = -1;
		int pos;
    
		if ( dtString == null || dtString.length() == 0 )
			return result;
    
		try
		{
			// Starts at now, but every field is overwritten below, so the result does not depend
			// on the current time.
			CalendarDate rd = new CalendarDate();
      
			pos = dtString.indexOf( ',' );
      
			if ( pos != -1 )
				pos++;
			else
				pos = 0;
      
			// die Leerzeichen am Anfang ueberlesen
			while ( pos + 1 < dtString.length() )
			{
				if ( dtString.charAt( pos ) == ' ' )
					pos++;
				else
					break;
			}
      
			int s1, s2, s3;
      
			s1 = dtString.indexOf( ' ', pos );
      
			if ( s1 == -1 )
				return result;
      
			rd.setField(Calendar.DATE, Integer.parseInt( dtString.substring( pos, s1 ) ) );
      
			pos = s1 + 1;
			s2 = dtString.indexOf( ' ', pos );
      
			if ( s2 == -1 )
				return result;
      
			String month = dtString.substring( pos, s2 );
      
			if ( month.equals( "Jan" ) )
				rd.setField(Calendar.MONTH, 0 );
			else if ( month.equals( "Feb" ) )
				rd.setField(Calendar.MONTH, 1 );
			else if ( month.equals( "Mar" ) )
				rd.setField(Calendar.MONTH, 2 );
			else if ( month.equals( "Apr" ) )
				rd.setField(Calendar.MONTH, 3 );
			else if ( month.equals( "May" ) )
				rd.setField(Calendar.MONTH, 4 );
			else if ( month.equals( "Jun" ) )
				rd.setField(Calendar.MONTH, 5 );
			else if ( month.equals( "Jul" ) )
				rd.setField(Calendar.MONTH, 6 );
			else if ( month.equals( "Aug" ) )
				rd.setField(Calendar.MONTH, 7 );
			else if ( month.equals( "Sep" ) )
				rd.setField(Calendar.MONTH, 8 );
			else if ( month.equals( "Oct" ) )
				rd.setField(Calendar.MONTH, 9 );
			else if ( month.equals( "Nov" ) )
				rd.setField(Calendar.MONTH, 10 );
			else if ( month.equals( "Dec" ) )
				rd.setField(Calendar.MONTH, 11 );
			else
				return result;
      
			pos = s2 + 1;
			s3 = dtString.indexOf( ' ', pos );
      
			if ( s3 == -1 )
				return result;
      
			rd.setField(Calendar.YEAR, Integer.parseInt( dtString.substring( pos, s3 ) ) );;
      
			pos = s3 + 1;
			s1 = dtString.indexOf( ':', pos );
      
			if ( s1 == -1 )
				return result;
      
			rd.setField(Calendar.HOUR_OF_DAY, Integer.parseInt( dtString.substring( pos, s1 ) ) );
      
			pos = s1 + 1;
			s2 = dtString.indexOf( ':', pos );
      
			if ( s2 == -1 )
				return result;
      
			rd.setField(Calendar.MINUTE, Integer.parseInt( dtString.substring( pos, s2 ) ) );
			
			pos = s2 + 1;
			s3 = dtString.indexOf( ' ', pos );
      
			// The seconds may end the string.
			if ( s3 == -1 )
				s3 = dtString.length();
      
			rd.setField(Calendar.SECOND, Integer.parseInt( dtString.substring( pos, s3 ) ) );
			
			rd.setField(Calendar.MILLISECOND, 0 );
      
			result = rd.getMillis();
    
    
		}
		catch ( Exception e )
		{
			// ungueltiges Format: -1 zurueckgeben
		}
    
		return result;
	}
  
	/**
	 * sets timezone offset for PIM
	 * @param pimOffset the offset value 
	 */
	public static void setPimOffset(long pimOffset) {
		// Persisted under "pimoffset" and restored by initOffsets.
		CalendarDate.pimOffset = pimOffset;
		KeyValueStore.getInstance("MyCalendar").putString("pimoffset", String.valueOf(CalendarDate.pimOffset));
	}
	/**
	 * @return the timezone offset for PIM
	 */
	public static long getPimOffset() {
		return pimOffset;
	}

}
