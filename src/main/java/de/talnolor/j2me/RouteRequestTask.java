/*
 * Runs on the UI thread to point the shared map screen at a selected place. It creates MapScreen
 * lazily and reports any failure through RouteService.error. It then passes the place and its list
 * to the map model and either fits all via points on screen or centres on the place itself.
 */
package de.talnolor.j2me;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.map.Screen;

import java.util.Vector;

final class RouteRequestTask
    implements Runnable
{
    final LocationItem item;

    final LocationListScreen query;

    final ItemListener options;

    final int index;

    final boolean flag;
    final Screen callback;

    /**
     * RouteService passes its flags argument as index and useVP as flag.
     */
    RouteRequestTask(LocationItem item, LocationListScreen query, ItemListener options, int index, boolean flag, Screen callback)
    {
        this.item = item;
        this.query = query;
        this.options = options;
        this.index = index;
        this.flag = flag;
        this.callback = callback;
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
        RouteService.result.getMapModel().setSelectedPlace(item, query, options, index);
        // Without via points the flag is ignored and the flags are forced to 0.
        if (RouteService.result.getMapModel().getPlaces() != null)
            RouteService.result.getMapModel().setFlags(flag ? 1 : 0);
        else
            RouteService.result.getMapModel().setFlags(0);
        RouteService.result.setMode(0);
        RouteService.result.setCallback(callback);
        Vector viaPoints = RouteService.result.getMapModel().getPlaces();
        if (viaPoints != null)
        {
            GeoPoint points[] = new GeoPoint[viaPoints.size()];
            for (int i = 0; i < points.length; i++)
                points[i] = ((LocationItem)viaPoints.get(i)).toGeoPoint();

            RouteService.result.zoomToPoints(points);
        } else
        {
            // Without via points the single item is used, so it must be non-null here; the zoom
            // level is fixed at 16.
            RouteService.result.setCenter(item.getY(), item.getX());
            RouteService.result.setZoomLevel(16);
        }
    }
}
