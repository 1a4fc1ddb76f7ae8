/*
 * Walks the from, to and via slots of a JourneyRequest in that order and narrows each unresolved
 * one to a single station. refine writes single hits straight into the request. On several hits it
 * keeps the slot and the candidate list and posts a RefinerStarter to the UI thread. The list
 * screen reports the user's pick through onItemSelected, which stores it and posts a
 * RefinerStarter again, so the slots are settled one choice at a time.
 */
package de.talnolor.android;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Screen;
import de.talnolor.j2me.ItemListener;
import de.talnolor.j2me.JourneyRequest;
import de.talnolor.j2me.LocationItem;
import de.talnolor.j2me.LocationListScreen;
import de.talnolor.j2me.StationStore;
import de.talnolor.j2me.Talnolor;

import java.util.Vector;

/**
 * Makes from, to and via of an offline request unique stations of the offline plan. A location
 * with one candidate is taken at once; for several the user chooses from a list, and the request
 * is started again once all are known.
 */
public class RequestRefiner implements ItemListener
{
    /**
     * Changed in place as slots are settled; it is also the request that onRefineFailed starts.
     */
    private JourneyRequest request;
    private Screen next;
    /**
     * The slot (1, 2 or 7) whose candidates are on show; matches holds them and is null while none
     * are pending.
     */
    private int type;
    private Vector matches;

    public RequestRefiner(JourneyRequest request, Screen next)
    {
        this.request = request;
        this.next = next;
    }

    /**
     * Looks for the first of from (1), to (2) and via (7) that the plan does not know as exactly
     * one station. True when a choice for it is shown; false when nothing is left to choose or a
     * location has no candidate in the plan.
     */
    public boolean refine()
    {
        int[] slots = { 1, 2, 7 };
        // Cleared first, so isLoadingNeeded stays true until a slot with several candidates turns
        // up.
        matches = null;
        
        for (int i = 0; i < slots.length; i++)
        {
            LocationItem location = getLocation(slots[i]);
            
            if (location == null || isKnown(location, slots[i]))
            {
                continue;
            }
            
            // The search uses a fresh item carrying only the name, so the stored item's type plays
            // no part.
            Vector found = TalnolorKernelManager.findStations(new LocationItem(location.getName()), slots[i], false);
            
            // A slot with no candidate ends the walk; slots settled before it keep their new
            // station.
            if (found.size() == 0)
            {
                return false;
            }
            
            if (found.size() == 1)
            {
                setLocation((LocationItem) found.firstElement(), slots[i]);
                continue;
            }
            
            // Example: with from already known and to giving three stations, type becomes 2 and
            // the walk stops here; via waits for the next round.
            type = slots[i];
            matches = found;
            BaseMapActivity.activity.runOnUiThread(new RefinerStarter(this));
            return true;
        }
        
        return false;
    }

    /**
     * The candidates of the next location are searched behind a progress dialog.
     */
    public boolean isLoadingNeeded()
    {
        return matches == null;
    }

    /**
     * Runs on the UI thread and shows the candidates for the location being refined.
     */
    public void startRefining()
    {
        LocationListScreen list = new LocationListScreen(getLocation(type), this, type, next);
        list.setResults(matches);
        Talnolor.showScreen(list);
    }

    /**
     * Runs on the UI thread when no choice is needed any more; the request goes on as usual.
     */
    public void onRefineFailed()
    {
        Talnolor.startRequest(request, next);
    }

    public void onItemSelected(LocationItem item, int subitem)
    {
        StationStore.saveStation(item);
        setLocation(item, subitem);
        // subitem is taken as the slot number. Clearing matches makes isLoadingNeeded true again
        // for the next round.
        matches = null;
        BaseMapActivity.activity.runOnUiThread(new RefinerStarter(this));
    }

    /**
     * Same test as TalnolorKernelManager.matchesStations, for one location.
     */
    private static boolean isKnown(LocationItem location, int which)
    {
        // Type 0 is looked up by name among the stored stations; anything but type 1 afterwards
        // counts as unknown.
        if (location.getType() == 0)
        {
            location = StationStore.findStation(location.getName());
        }
        
        if (location == null || location.getType() != 1)
        {
            return false;
        }
        
        // The query carries the getLength value as text with type 1. The location counts as known
        // only when it alone comes back, under the same name.
        LocationItem query = new LocationItem(Integer.toString(location.getLength()));
        query.setType(1);
        Vector found = TalnolorKernelManager.findStations(query, which);
        return found.size() == 1 && ((LocationItem) found.firstElement()).getName().equals(location.getName());
    }

    private LocationItem getLocation(int which)
    {
        // Any slot other than 1 and 2 reads the via station, matching the way setLocation writes
        // it.
        return which == 1 ? request.getFrom() : which == 2 ? request.getTo() : request.getViaStation();
    }

    private void setLocation(LocationItem location, int which)
    {
        if (which == 1)
        {
            request.setFrom(location);
        }
        else if (which == 2)
        {
            request.setTo(location);
        }
        else
        {
            request.setViaStation(location);
        }
    }
}
