/*
 * Runs on the UI thread for RouteService.requestConnections. It creates the shared MapScreen if
 * there is none yet; if creation fails, it stores the exception in RouteService.error and stops.
 * Otherwise it hands the journey selection to the map model, sets the flags from the boolean,
 * switches the screen to mode 1 and installs the callbacks.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Screen;

final class ConnectionRequestTask
    implements Runnable
{
    final LocationItem item;
    final RealtimeConnection query;
    final int index;
    final boolean flag;
    final Screen callback;

    /**
     * RouteService passes its flags argument as index and its next argument as flag.
     */
    ConnectionRequestTask(LocationItem item, RealtimeConnection query, int index, boolean flag, Screen callback)
    {
        this.item = item;
        this.query = query;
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
        RouteService.result.getMapModel().setJourneySelection(item, query, index);
        RouteService.result.getMapModel().setFlags(flag ? 1 : 0);
        RouteService.result.setMode(1);
        RouteService.result.setCallback(callback);
        RouteService.result.setCallback(RouteService.result.getMapModel().getCallback());
    }
}
