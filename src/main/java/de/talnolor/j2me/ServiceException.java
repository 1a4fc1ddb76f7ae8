/*
 * Checked exception that RouteService and its tasks use to report that the map screen could not be
 * set up.
 */
package de.talnolor.j2me;

public class ServiceException extends Exception
{

    public ServiceException()
    {
    }

    public ServiceException(String s)
    {
        super(s);
    }
}
