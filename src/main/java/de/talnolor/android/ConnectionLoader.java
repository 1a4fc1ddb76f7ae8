/*
 * Keeps a journey request and the screen, then starts a ResponseParser background task on itself,
 * so creating the loader launches the work.
 */
package de.talnolor.android;

import de.talnolor.android.map.Screen;
import de.talnolor.j2me.JourneyRequest;

public class ConnectionLoader
{
    JourneyRequest connections;
    Screen context;
    
    public ConnectionLoader(JourneyRequest connections, Screen context)
    {
        this.connections = connections;
        this.context = context;
        new ResponseParser(this).execute(new Void[0]);
    }
}
