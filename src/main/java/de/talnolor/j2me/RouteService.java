/*
 * Static front end that prepares one shared MapScreen for route, connection, detail and
 * point-to-point views. Each request clears error, runs a task on the UI thread and waits for it.
 * It then either rethrows the recorded failure or returns the shared screen, which is reused until
 * close is called.
 */
package de.talnolor.j2me;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Screen;

public class RouteService
{
    /**
     * Shared between the tasks and the request methods; the parameters named result shadow this
     * field, which is why it is always qualified.
     */
    static MapScreen result = null;
    static ServiceException error = null;

    public static MapScreen requestRoute(Screen callback, LocationItem dest, LocationListScreen result, ItemListener module, int flags, boolean useVP)
        throws ServiceException
    {
        RouteService.error = null;
        BaseMapActivity.runOnUiThreadAndWait(new RouteRequestTask(dest, result, module, flags, useVP, callback));
        // Only the message is carried over into the new exception.
        if (RouteService.error != null)
            throw new ServiceException(RouteService.error.getMessage());
        else
            return RouteService.result;
    }

    public static MapScreen requestConnections(Screen callback, LocationItem dest, RealtimeConnection result, int flags, boolean next)
        throws ServiceException
    {
        RouteService.error = null;
        BaseMapActivity.runOnUiThreadAndWait(new ConnectionRequestTask(dest, result, flags, next, callback));
        if (RouteService.error != null)
            throw new ServiceException(RouteService.error.getMessage());
        else
            return RouteService.result;
    }

    public static MapScreen requestDetails(Screen callback, ExtendedEditor source, TimetableModel result)
        throws ServiceException
    {
        RouteService.error = null;
        // Only the creation of the screen happens on the UI thread; the detail setup below runs on
        // the calling thread.
        BaseMapActivity.runOnUiThreadAndWait(new InitServiceTask());
        if (RouteService.error != null)
        {
            throw new ServiceException(RouteService.error.getMessage());
        } else
        {
            // Flags 3 and mode 2 set this request apart from route requests (mode 0) and
            // connection requests (mode 1).
            RouteService.result.getMapModel().setFlags(3);
            RouteService.result.getMapModel().setJourney(result, source);
            RouteService.result.setMode(2);
            RouteService.result.setCallback(callback);
            RouteService.result.setCallback(RouteService.result.getMapModel().getCallback());
            return RouteService.result;
        }
    }

    public static MapScreen requestGeoRoute(Screen callback, GeoPoint startPoint, GeoPoint destPoint, ItemListener module, int flags)
        throws ServiceException
    {
        RouteService.error = null;
        GeoPoint points[] = new GeoPoint[2];
        points[0] = startPoint;
        points[1] = destPoint;
        BaseMapActivity.runOnUiThreadAndWait(new GeoRouteRequestTask(module, flags, callback, points));
        if (RouteService.error != null)
            throw new ServiceException(RouteService.error.getMessage());
        else
            return RouteService.result;
    }

    /**
     * Releases the screen and drops it, so the next request creates a fresh one.
     */
    public static void close()
    {
        if (RouteService.result != null)
        {
            RouteService.result.release();
            RouteService.result = null;
        }
    }
}
