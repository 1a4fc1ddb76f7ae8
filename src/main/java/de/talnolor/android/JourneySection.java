/*
 * A connection leg that is a ride on a line. On top of the base data, it keeps the journey's stops
 * and claims the first code-2 and code-1 attributes as the direction and the line.
 * ConnectionDetails.applyJourneyRefs uses buildStopInfos to turn the stops into stopover items for
 * its columns.
 */
package de.talnolor.android;

import de.talnolor.j2me.LocationItem;
import de.talnolor.j2me.TrainStopoverScreen;
import de.talnolor.jni.HBasicStop;
import de.talnolor.jni.HJourney;

import java.util.ArrayList;
import java.util.Vector;

public class JourneySection extends ConnectionSection
{
    private ArrayList stops;
    private String direction;
    private String line;

    public JourneySection(HJourney journey, ConnectionDetails connectionDetails, int index)
    {
        super(journey);
        stops = new ArrayList();
        // stops is assigned only after the super constructor, so the addAttribute override must
        // not touch it.
        loadStops(journey);
    }
    
    public Vector buildStopInfos(ConnectionDetails connectionDetails, int connectionSectionIndex)
    {
        Vector stopInfos = new Vector();
        
        for (int i = 0; i < stops.size(); i++)
        {
            StopInfo stopInfo = (StopInfo) stops.get(i);
            LocationItem location = stopInfo.getLocation();
            // A non-empty alternative name is preferred over the plain stop name.
            String name = stopInfo.getAltName() != null && !stopInfo.getAltName().equals("") ? stopInfo.getAltName() : stopInfo.getName(); 
            // Every item gets the same first and last stop ids and the owning row index, which
            // link it back to this leg in connectionDetails.
            stopInfos.add(TrainStopoverScreen.buildStopoverItem(
                                            location.getLength(),
                                            location.getName(),
                                            stopInfo.getPlatformOne(),
                                            stopInfo.getPlatformTwo(),
                                            "",
                                            "",
                                            name,
                                            "",
                                            "",
                                            getFirstStopId(),
                                            getLastStopId(),
                                            connectionDetails, 
                                            connectionSectionIndex));
        }
        
        return stopInfos;
    }
    
    private void loadStops(HJourney journey)
    {
        int count = journey.getStopCount();
        
        for (int i = 0; i < count; i++)
        {
            HBasicStop stop = journey.getStop(i);
            stops.add(new StopInfo(stop));
            // StopInfo has copied the stop, so the kernel stop is released at once.
            stop.release();
        }
    }
    
    public int getType()
    {
        return 2;
    }
    
    public int getStopCount()
    {
        return stops.size();
    }
    
    public String getFirstStopName()
    {
        // Needs at least one stop; an empty list makes get(0) throw IndexOutOfBoundsException, and
        // the same holds for the other first and last stop getters.
        return ((StopInfo)stops.get(0)).getAltName();
    }
    
    public String getLastStopName()
    {
        return ((StopInfo)stops.get(stops.size()-1)).getName();
    }

    public int getFirstStopId()
    {
        // The stop id is read from the location's length field, matching
        // JniConverter.stationToLocation.
        return ((StopInfo) stops.get(0)).getLocation().getLength();
    }

    public int getLastStopId()
    {
        return ((StopInfo) stops.get(stops.size() - 1)).getLocation().getLength();
    }

    protected void addAttribute(int code, int i, String value, String description)
    {
        // Only index 0 of codes 2 and 1 is claimed here; later entries of those codes, and all
        // other codes, go to the base handling.
        if (i == 0)
        {
            if (code == 2)
            {
                direction = description;
                return;
            }
            
            if (code == 1)
            {
                line = description;
                return;
            }
        }
        
        super.addAttribute(code, i, value, description);
    }

    public String getDirection()
    {
        return direction;
    }

    public String getLineName()
    {
        // Without a line name, the arrival stop's name is shown instead.
        return line == null || line.equals("") ? getArrivalStop() : line;
    }
}
