package de.talnolor.android;

import de.talnolor.j2me.CalendarDate;
import de.talnolor.j2me.JourneyRequest;
import de.talnolor.j2me.TimetableModel;
import de.talnolor.jni.HConnection;

/**
 * Paging view over the kernel's connection results for one request. Each call fetches the current
 * list again.
 */
public class ConnectionQuery
{
    private JourneyRequest source;

    public ConnectionQuery(JourneyRequest source)
    {
        this.source = source;
    }

    /**
     * Earlier connections exist when the arrival list holds more entries than the current result.
     * hasNext compares against the departure list in the same way.
     */
    public boolean hasPrevious()
    {
        ConnectionList conns = TalnolorKernelManager.getConnection(source);
        int count = conns.getCount();
        ConnectionList arrivals = TalnolorKernelManager.getArrivals();

        return arrivals.getCount() > count;
    }

    public boolean hasNext()
    {
        ConnectionList conns = TalnolorKernelManager.getConnection(source);
        int count = conns.getCount();
        ConnectionList departures = TalnolorKernelManager.getDepartures();

        return departures.getCount() > count;
    }

    public int getCount()
    {
        ConnectionList conns = TalnolorKernelManager.getConnection(source);
        return conns.getCount();
    }

    /**
     * The native connection is released after ConnectionDetails has copied it.
     */
    public TimetableModel getConnection(int index)
    {
        ConnectionList conns = TalnolorKernelManager.getConnection(source);
        HConnection conn = conns.getConnection(index);
        ConnectionDetails details = new ConnectionDetails(conn, index);
        conn.release();
        return details;
    }

    /**
     * Changes the request's time in place and reports whether the new search found at least one
     * connection.
     */
    public boolean addRequest(CalendarDate date)
    {
        source.setTime(date);
        ConnectionList conns = TalnolorKernelManager.getConnection(source);
        return conns.getCount() > 0;
    }

    /**
     * The realtime date is used only when the request has realtime enabled.
     */
    public boolean addRequestConditional(CalendarDate realtimeDate, CalendarDate scheduledDate)
    {
        if (source.isUseRealtime())
        {
            source.setTime(realtimeDate);
        }
        else
        {
            source.setTime(scheduledDate);
        }
        
        ConnectionList conns = TalnolorKernelManager.getConnection(source);
        return conns.getCount() > 0;
    }
}
