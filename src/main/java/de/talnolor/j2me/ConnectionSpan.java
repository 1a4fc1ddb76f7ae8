/*
 * Holds one span of connections for a journey request, backed either by a ConnectionList built
 * from a data file or by a vector of already loaded TimetableModel items. Which constructor is
 * used decides whether finder or items is set. getItem, getCount and getMaxLevel check finder
 * first and fall back to items, so the finder wins when it is present. First and last times are
 * set at construction and only read afterwards.
 */
package de.talnolor.j2me;

import java.util.Vector;

public final class ConnectionSpan
{
  private CalendarDate firstTime;
  private CalendarDate lastTime;
  private JourneyRequest journey;
  private ConnectionList finder;
  private Vector items;
  public DataFile origin;
  private int firstIndex = -1;
  private int lastIndex = -1;

  /**
   Eine Verbindungsliste
   */
  public ConnectionSpan( JourneyRequest journey, DataFile connectionData, CalendarDate fixedFirstTime )
  {
    // Journey merken
    this.journey = journey;

    this.origin = connectionData;
    
    // Departure requests open the list with mode 1, all others with mode 3.
    if ( journey.isDeparture() )
    {
      finder = new ConnectionList( origin, 1 );
    }
    else
    {
      finder = new ConnectionList( origin, 3 );
    }
    // A fixed first time replaces the finder's earliest departure only when it is earlier,
    // compared in whole minutes since the epoch, so it can widen the span but never narrow it.
    firstTime = finder.earliestDeparture();

    // Fix eingestellte erste Abfahrt uebersteuert
    if ( fixedFirstTime != null && fixedFirstTime.getMinutes() < firstTime.getMinutes() )
      firstTime = fixedFirstTime;
    lastTime = finder.latestDeparture();
  }

  /**
   Eine Verbindungsliste, deren Daten komplett zur Verfuegung stehen
   */
  public ConnectionSpan( JourneyRequest journey, Vector items )
  {
    // Journey merken
    this.journey = journey;
    this.items = items;

    // Zeiten auslesen
    if ( items != null && items.size() > 0 )
    {
      // Both ends come from the first and last vector elements, each taking its current index
      // together with its first arrival; a null or empty vector leaves both times null.
      firstTime = LocalizedTexts.makeDateTime(((TimetableModel) items.elementAt( 0 )).getCurrentIndex(), ((TimetableModel) items.elementAt( 0 )).getArrival( 0 ) );
      lastTime = LocalizedTexts.makeDateTime(((TimetableModel) items.elementAt( items.size() - 1 )).getCurrentIndex(), ((TimetableModel) items.elementAt( items.size() - 1 )).getArrival( 0 ) );
    }
  }

  public CalendarDate getFirstTime()
  {
    return firstTime;
  }
  
  public CalendarDate getLastTime()
  {
    return lastTime;
  }

  /**
   Liefert die Verbindung mit dem gegebenen Index
   */
  public TimetableModel getItem( int itemIndex )
  {
    if ( finder != null )
      return finder.getSelected( itemIndex );
    else if ( items != null )
      return ( TimetableModel ) items.elementAt( itemIndex );
    else
      return null;
  }

  /**
   Liefert die hoechste Stufe (0 .. 3) der geladenen Verbindungen
   */
  public int getMaxLevel()
  {
    if ( finder != null )
      return finder.highestCategory();
    else
    {
      // Each loaded item can only raise the level: a mode below 3 gives 1, a mode of 3 or more or
      // a total of 5 gives 2, and a total of -2 gives 3. For example, one loaded item with mode 4
      // and total -2 yields 3. Items that are not loaded are skipped.
      int level = 0;
      for ( int i = 0; i < items.size(); i++ )
      {
        TimetableModel jny = ( TimetableModel ) items.elementAt( i );
        if ( jny.isLoaded() )
        {
          if ( jny.getMode() < 3 && level < 1 )
            level = 1;
          if ( jny.getMode() >= 3 && level < 2 )
            level = 2;
          if ( jny.getTotal() == 5 && level < 2 )
            level = 2;
          if ( jny.getTotal() == -2 && level < 3 )
            level = 3;
        }
      }
      return level;
    }
  }

  /**
   Anzahl der Verbindungen
   */
  public int getCount()
  {
    if ( finder != null )
      return finder.getTripCount();
    else if ( items != null )
      return items.size();
    else
      return 0;
  }
  
  /**
   * returns true if the query time lies within this span
   * @param queryTime the query time
   */
  public synchronized boolean isWithin(CalendarDate queryTime) {
    return finder.loadDefault(queryTime);
  }
}
