/*
 * Hands a trip and its callback to a fresh calendar exporter.
 */
package de.talnolor.j2me;

public class CalendarExportTrigger
{
  public void export(TimetableModel trip, IndexListener callback)
  {
    new CalendarExporter().export(trip,callback);
  }
}
