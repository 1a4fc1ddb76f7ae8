/*
 * Turns one kernel connection into the TimetableModel row interface. The constructor copies the
 * date, start and end times, price, travel time and a service-days text out of the HConnection. It
 * then wraps the connection's non-null journey, transfer and walk sections as rows in sections.
 * Row getters index that list by row: they cast to ConnectionSection for data every leg carries,
 * and check for JourneySection where only journeys have stops, a direction or a line. Several
 * inherited getters carry data unrelated to their names; for example, getTrack returns an arrival
 * delay. applyJourneyRefs reads the finished sections list, so it can only run after construction.
 */
package de.talnolor.android;

import android.util.Log;

import de.talnolor.j2me.TimetableModel;
import de.talnolor.jni.HConSection;
import de.talnolor.jni.HConnection;
import de.talnolor.jni.HJourney;
import de.talnolor.jni.HServiceDays;
import de.talnolor.jni.HTransfer;
import de.talnolor.jni.HWalk;

import java.util.ArrayList;

public class ConnectionDetails extends TimetableModel
{
    /**
     * One entry per kept kernel section, in kernel order; null sections and sections of any other
     * type are left out, so a row here can sit at a lower index than its kernel section.
     */
    ArrayList sections;
    private int startTime;
    private int endTime;
    private int price;
    private int duration;
    private String serviceDays;
    private int connectionIndex;

    public ConnectionDetails(HConnection connection, int connectionIndex)
    {
        this.connectionIndex = connectionIndex;
        // Stores the connection's date as a day number in the inherited current field; dateToInt
        // releases the HDate it reads.
        current = JniConverter.dateToInt(connection.getDate());
        // timeToInt returns -1 when the kernel time is null; the max clamps that to 0 here, while
        // endTime and duration keep a possible -1.
        startTime = Math.max(0, JniConverter.timeToInt(connection.getDeparture()));
        // The kernel price is narrowed to int, dropping any fractional part.
        price = (int)connection.getPrice();
        endTime = JniConverter.timeToInt(connection.getArrival());
        duration = JniConverter.timeToInt(connection.getTransferTime());
        loadServiceDays(connection);
        loadSections(connection);
    }

    /**
     * For every journey row, hands its stop list to the model as that row's columns and sets the
     * visible range to the first through last stop. Transfer and walk rows get no columns.
     */
    public void applyJourneyRefs()
    {
         for (int i=0; i<sections.size(); i++)
         {
             Object sectionObject = sections.get(i);
             
             if (sectionObject instanceof JourneySection)
             {
                 JourneySection section = (JourneySection) sectionObject;
                 // The row index travels into each stopover item so the item can refer back to its
                 // row in this model.
                 setColumns(section.buildStopInfos(this, i), i);
                 setStart(0, i);
                 setEnd(section.getStopCount() - 1, i);
             } 
         }
    }

    private void loadSections(HConnection connection)
    {
        sections = new ArrayList();
        
        for (int i=0; i<connection.getSectionCount(); i++)
        {
            HConSection section = connection.getSection(i);
            // A null section is logged and skipped, so it has no row and is never released.
            if (section == null)
            {
                Log.e(getClass().getSimpleName(), "Why is this null here?");
                continue;
            }
            
            if (section instanceof HJourney)
            {
                sections.add(new JourneySection((HJourney)section, this, i));
            }
            else if (section instanceof HTransfer)
            {
                sections.add(new TransferItem((HTransfer)section));
            }
            else if (section instanceof HWalk)
            {
                sections.add(new WalkItem((HWalk)section));
            }
            
            // The wrappers copy what they need in their constructors, so the kernel section can be
            // released straight away; sections of other types are released without being added.
            section.release();
        }
    }

    private void loadServiceDays(HConnection connection)
    {
        HServiceDays days = connection.getServiceDays();
        // talnolorStringToString releases each HString, and days is released only after both
        // strings are read.
        String descr = JniConverter.talnolorStringToString(days.getDescription());
        String shortDescr = JniConverter.talnolorStringToString(days.getShortName());
        days.release();
        
        // Two texts "A" and "B" give "A; B". The test is only for null, so an empty description
        // still yields "; B".
        if (descr != null && shortDescr != null)
        {
            serviceDays = descr + "; " + shortDescr;
        }
        else if (descr != null)
        {
            serviceDays = descr;
        }
        else if (shortDescr != null)
        {
            serviceDays = shortDescr;
        }
        else
        {
            serviceDays = "";
        }
    }

    public int getSize()
    {
        // Counts rows after filtering, which can be fewer than the connection's kernel section
        // count.
        return sections.size();
    }

    public String getLabelFor(int row, boolean arrival)
    {
        return null;
    }

    public String getName(int row)
    {
        Object section = sections.get(row);

        if (section instanceof JourneySection)
        {
            return ((JourneySection)section).getDirection();
        }

        return "";
    }

    /**
     * Returns the first stop's alternative name, not a time; an empty or missing name, and every
     * non-journey row, gives "---".
     */
    public String getTime(int row)
    {
        Object section = sections.get(row);

        if (section instanceof JourneySection)
        {
            String time = ((JourneySection)section).getFirstStopName();
            
            if (time == null || time.equals(""))
            {
                time = "---";
            }
            
            return time;
        }

        return "---";
    }

    public String getLine(int row)
    {
        // Non-journey rows have no line and return null.
        Object o = sections.get(row);

        if (o instanceof JourneySection)
        {
            return ((JourneySection)o).getLineName();
        }
        else
        {
            return null;
        }
    }

    public String getDestination(int row)
    {
        return null;
    }

    public String getProduct(int row)
    {
        return null;
    }

    public int getType(int row)
    {
        return 0;
    }

    public int getPriority(int row)
    {
        Object o = sections.get(row);
        // Returns the section's time as encoded by JniConverter.timeToInt, or -1 when the kernel
        // time was missing.
        return ((ConnectionSection) o ).getTime();
    }

    public String getOperator(int row)
    {
        return null;
    }

    public String getInfo(int row)
    {
        return null;
    }

    public int getTotal()
    {
        return 0;
    }

    public int getTrack(int row)
    {
        // The last row reports the connection's end time. Other rows report the arrival delay read
        // from the section's arrival stop. In a one-row connection, row 0 takes this branch.
        if (row == getSize() - 1)
        {
            return endTime;
        }

        ConnectionSection section = (ConnectionSection) sections.get(row);

        return section.getArrivalDelay();
    }

    /**
     * The first row gives the connection's start time. Other rows give the section's departure
     * delay.
     */
    public int getArrival(int row)
    {
        if (row == 0)
        {
            return startTime;
        }

        ConnectionSection section = (ConnectionSection) sections.get(row);

        return section.getDepartureDelay();
    }

    /**
     * The connection's travel time, as the overview and details read it.
     */
    public int getSelected()
    {
        return duration;
    }

    public int getDuration()
    {
        return duration;
    }

    /**
     * One change between each two journeys.
     */
    public int getChangeCount()
    {
        int journeys = 0;
        
        for (int i=0; i<sections.size(); i++)
        {
            if (sections.get(i) instanceof JourneySection)
            {
                journeys++;
            }
        }
        
        return Math.max(0, journeys - 1);
    }

    public int getMode()
    {
        return 0;
    }

    public String getTitle()
    {
        return serviceDays;
    }

    /**
     * An offline connection carries no note.
     */
    public String getLabel()
    {
        return null;
    }

    public String getTimeAt(int row)
    {
        // Departure stop name, or "---" when the stop has no location.
        Object section = sections.get(row);

        return ((ConnectionSection)section).getDepartureStop();
    }

    public boolean isLoaded()
    {
        return false;
    }

    public String getDuration(int row)
    {
        // Arrival stop name, or "---" when the stop has no location.
        Object section = sections.get(row);

        return ((ConnectionSection)section).getArrivalStop();
    }

    public String getSubName(int row, int subRow)
    {
        Object section = sections.get(row);

        // Together with getDelay, which returns the attribute count, this lets a caller list a
        // row's formatted attribute lines from 0 to count - 1.
        return ((ConnectionSection)section).getAttribute(subRow);
    }

    public int getDelay(int row)
    {
        Object section = sections.get(row);
        
        return ((ConnectionSection)section).getAttributeCount();
    }

    public int[] getSubItems(int row)
    {
        Object section = sections.get(row);

        // {x, y} of the departure stop, or null when it has no location; getSpans gives the same
        // for the arrival stop.
        return ((ConnectionSection)section).getDepartureCoords();
    }

    public int[] getSpans(int row)
    {
        Object section = sections.get(row);

        return ((ConnectionSection)section).getArrivalCoords();
    }

    public int getOffset(int row)
    {
        Object section = sections.get(row);
        
        if (section instanceof JourneySection)
        {
            // Stop ids are stored in the location's length field; getExtra returns the first
            // stop's id, this returns the last. Non-journey rows give 0.
            return ((JourneySection)section).getLastStopId();
        }
        
        return 0;    
    }

    public int getExtra(int row)
    {
        Object section = sections.get(row);
        
        if (section instanceof JourneySection)
        {
            return ((JourneySection)section).getFirstStopId();
        }
        
        return 0;    
    }

    public String getDescription(int row)
    {
        Object section = sections.get(row);

        StringBuffer result = new StringBuffer(((ConnectionSection)section).getName());
        
        // widen the gap after the first word until the name is at least 8 characters long
        int index = result.indexOf(" ");
        // Spaces are inserted at the first space, pushing the rest right. For "S 1" (length 3,
        // space at index 1), five spaces are added to give "S" plus six spaces plus "1", length 8.
        // A name without a space stays unchanged.
        if (index != -1)
        {
            while (result.length() < 8)
            {
                result.insert(index, " ");
            }
        }
        
        return result.toString();
    }

    public String getPlaceholder(int row)
    {
        Object section = sections.get(row);
        
        if (section instanceof JourneySection)
        {
            // Last stop's name, falling back to "---" like getTime.
            String name = ((JourneySection)section).getLastStopName();
            
            if (name == null || name.equals(""))
            {
                name = "---";
            }
            
            return name;
        }

        return "---";
    }

    public int getState(int row)
    {
        Object section = sections.get(row);
        // JourneySection rows report 2; other leg types report whatever their own getType returns.
        return ((ConnectionSection)section).getType();
    }
    
    /**
     * Returns the number of sections, as the overview reads it.
     */
    public int getSectionCount()
    {
        return sections.size();
    }
}
