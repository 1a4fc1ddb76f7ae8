/*
 * Wraps a JourneyRequest and answers paging and result questions through TalnolorKernelManager.
 * Every method fetches the result for the request's current state again rather than caching it.
 * addRequest and addRequestConditional change the request time first, so later getCount and
 * getConnection calls see the new search.
 */
package de.talnolor.android;

import de.talnolor.j2me.CalendarDate;
import de.talnolor.j2me.JourneyRequest;
import de.talnolor.j2me.TimetableModel;
import de.talnolor.jni.HConnection;
import de.talnolor.jni.HConnectionResult;

public class ConnectionQuery
{
    private JourneyRequest source;

    public ConnectionQuery(JourneyRequest source)
    {
        this.source = source;
    }

    public boolean hasPrevious()
    {
        HConnectionResult conns = TalnolorKernelManager.getConnection(source);
        int count = conns.getConnectionCount();
        HConnectionResult arrivals = TalnolorKernelManager.getArrivals();

        // Earlier results exist when the kernel's arrivals result holds more connections than the
        // current result; hasNext compares against the departures result in the same way.
        return arrivals.getConnectionCount() > count;
    }

    public boolean hasNext()
    {
        HConnectionResult conns = TalnolorKernelManager.getConnection(source);
        int count = conns.getConnectionCount();
        HConnectionResult departures = TalnolorKernelManager.getDepartures();

        return departures.getConnectionCount() > count;
    }

    public int getCount()
    {
        HConnectionResult conns = TalnolorKernelManager.getConnection(source);
        return conns.getConnectionCount();
    }

    public TimetableModel getConnection(int index)
    {
        HConnectionResult conns = TalnolorKernelManager.getConnection(source);
        HConnection conn = conns.getConnection(index);
        ConnectionDetails details = new ConnectionDetails(conn, index);
        // ConnectionDetails has copied what it needs, so the kernel connection is released before
        // the model is returned.
        conn.release();
        return details;
    }

    public boolean addRequest(CalendarDate date)
    {
        source.setTime(date);
        HConnectionResult conns = TalnolorKernelManager.getConnection(source);
        return conns.getConnectionCount() > 0;
    }

    public boolean addRequestConditional(CalendarDate realtimeDate, CalendarDate scheduledDate)
    {
        // Departure searches take the real-time date and arrival searches the scheduled date;
        // either way, the result reports whether any connection was found.
        if (source.isDeparture())
        {
            source.setTime(realtimeDate);
        }
        else
        {
            source.setTime(scheduledDate);
        }
        
        HConnectionResult conns = TalnolorKernelManager.getConnection(source);
        return conns.getConnectionCount() > 0;
    }
}
