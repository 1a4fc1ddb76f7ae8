/*
 * Base for one leg of a connection. The constructor copies the departure and arrival stops into
 * StopInfo objects, converts the leg time, and feeds every attribute of codes 0 to 5 through
 * addAttribute. Subclasses override addAttribute to claim some attributes for their own fields.
 * Claimed attributes stay off the list, and the rest become "value - description" lines.
 */
package de.talnolor.android;

import de.talnolor.jni.HAttribute;
import de.talnolor.jni.HConSection;

import java.util.ArrayList;

public abstract class ConnectionSection
{
    private StopInfo departure;
    private StopInfo arrival;
    private int time;
    private String name;
    /**
     * Formatted "value - description" lines in the order the codes and indices are walked.
     */
    private ArrayList attributes;

    public ConnectionSection(HConSection section)
    {
        departure = new StopInfo(section.getDepartureStop());
        arrival = new StopInfo(section.getArrivalStop());
        time = JniConverter.timeToInt(section.getTime());
        attributes = new ArrayList();
        
        // This runs inside the superclass constructor, so an overriding addAttribute executes
        // before the subclass constructor body; a subclass field set there survives only if that
        // field has no initializer.
        parseAttributes(section);
    }

    private void parseAttributes(HConSection section)
    {
        int[] codes = new int[]
        { 0, 1, 2, 3, 4, 5 };
        
        for (int i = 0; i < codes.length; i++)
        {
            int code = codes[i];
            
            // The kernel returns the number of attributes for this code; the bound is read again
            // on every pass.
            for (int j = 0; j < section.getIntAttribute(code); j++)
            {
                HAttribute attr = section.getAttribute(code, j).getAttribute();
                
                String descriptionStr = JniConverter.talnolorStringToString(attr.getDescription());
                String valueStr = JniConverter.talnolorStringToString(attr.getValue());
                
                addAttribute(code, j, valueStr, descriptionStr);
                // The strings are already copied into Java strings, so the kernel attribute can be
                // released.
                attr.release();
            }
        }
    }

    protected void addAttribute(int code, int i, String value, String description)
    {
        // The first code-3 attribute becomes the leg's name. Later code-3 entries become list
        // lines, and any entry with a null value or description is dropped.
        if (i == 0 && code == 3)
        {
            name = description;
        }
        else if (value != null && description != null)
        {
            attributes.add(value + " - " + description);
        }
    }

    public abstract int getType();
    
    public int getAttributeCount()
    {
        return attributes.size();
    }
    
    public String getAttribute(int i)
    {
        return (String) (attributes.get(i));
    }

    public int getTime()
    {
        return time;
    }

    public String getName()
    {
        return name;
    }

    public int getDepartureDelay()
    {
        // The departure delay comes from the departure stop's second platform slot, and the
        // arrival delay from the arrival stop's first.
        return departure.getPlatformTwo();
    }

    public int getArrivalDelay()
    {
        return arrival.getPlatformOne();
    }

    public String getDepartureStop()
    {
        // A stop without a location shows "---", and the coordinate getters return null for it.
        if (departure.getLocation() == null)
        {
            return "---";
        }
        
        return departure.getLocation().getName();
    }
    
    public int[] getDepartureCoords()
    {
        if (departure.getLocation() == null)
        {
            return null;
        }
        
        return new int[] { departure.getLocation().getX(), departure.getLocation().getY() };
    }

    public String getArrivalStop()
    {
        if (arrival.getLocation() == null)
        {
            return "---";
        }
        
        return arrival.getLocation().getName();
    }
    
    public int[] getArrivalCoords()
    {
        if (arrival.getLocation() == null)
        {
            return null;
        }
        
        return new int[] { arrival.getLocation().getX(), arrival.getLocation().getY() };
    }

}
