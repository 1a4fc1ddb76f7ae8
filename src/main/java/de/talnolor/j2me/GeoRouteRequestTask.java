/*
 * Runs on the UI thread for RouteService.requestGeoRoute. It creates the shared MapScreen if
 * needed, recording any creation failure in RouteService.error and returning early. It then sets
 * the screen to mode 0 and zooms so that all the given points are visible.
 */
package de.talnolor.j2me;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.map.Screen;

final class GeoRouteRequestTask
    implements Runnable
{
    final ItemListener options;
    final int flags;
    final Screen callback;
    final GeoPoint points[];

    GeoRouteRequestTask(ItemListener options, int flags, Screen callback, GeoPoint points[])
    {
        this.options = options;
        this.flags = flags;
        this.callback = callback;
        this.points = points;
    }

    @Override
    public void run()
    {
        if (RouteService.result == null)
            try
            {
                RouteService.result = new MapScreen(null);
            }
            catch (ServiceException ex)
            {
                RouteService.error = ex;
                RouteService.result = null;
                return;
            }
        // No place or list is selected; only the options and flags reach the map model, and the
        // model's own flags are then reset to 0.
        RouteService.result.getMapModel().setSelectedPlace(null, null, options, flags);
        RouteService.result.getMapModel().setFlags(0);
        RouteService.result.setMode(0);
        RouteService.result.setCallback(callback);
        RouteService.result.zoomToPoints(points);
    }
}
