/*
 * Creates the shared MapScreen if none exists yet; on failure it records the exception in
 * RouteService.error and leaves result null for the caller to check.
 */
package de.talnolor.j2me;

final class InitServiceTask
    implements Runnable
{
    InitServiceTask()
    {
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
            }
    }
}
