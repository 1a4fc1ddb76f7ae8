package de.talnolor.j2me;

import de.talnolor.android.ConnectionQuery;

/**
 * Holds single connections or journeys from different sources.
 */
public final class RouteCollection {

    /**
     * Read directly by code in the same package as well as through getSettings(); its request mode
     * picks the item layout in getItem and getSize.
     */
    JourneyRequest settings;
    private NewsFeedModel primarySource;
    private ConnectionSpan secondarySource;
    private ConnectionQuery fallbackSource;
    private int splitIndex = 0; // index of the first item taken from the secondary source
    /**
     * Added to indices into the fallback or primary source and subtracted from their counts in
     * request mode 1; this class never changes it from 0.
     */
    private int startOffset = 0;
    private CalendarDate cachedPosition = null;
    private boolean preferFallback = false;


    /**
     *
     * @param s request settings
     * @param c1 secondary source (may be null)
     * @param c primary source (may be null)
     * @param route fallback source (may be null)
     */
    public RouteCollection(JourneyRequest s, ConnectionSpan c1, NewsFeedModel c, ConnectionQuery route) {
        settings = s;
        primarySource = c;
        secondarySource = c1;
        fallbackSource = route;
    }


    /**
     * If set, the fallback source is used instead of the secondary source.
     * @param preferFallback
     */
    public void setPreferFallback(boolean preferFallback) {
        this.preferFallback = preferFallback;
    }

    public boolean isPreferFallback() {
        return preferFallback;
    }

    public void setSecondarySource(ConnectionSpan source) {
        secondarySource = source;
    }

    public void setPrimarySource(NewsFeedModel source) {
        primarySource = source;
    }

    public DataFile getPrimaryData() {
        return primarySource != null ? primarySource.data : null;
    }

    public DataFile getSecondaryData() {
        return secondarySource != null ? secondarySource.origin : null;
    }

    public TimetableModel getPrimaryRoute() {
        return primarySource != null ? primarySource.getRouter().getExtraTrip() : null;
    }


    /**
     * Returns whether this set of connections covers a certain time.
     * @param t
     */
    public boolean covers(CalendarDate t) {
        // Preference order: the secondary source unless preferFallback is set, then the fallback
        // source if preferred, then the primary source, else false. With preferFallback set but no
        // fallback source, the primary source answers.
        return !preferFallback && secondarySource != null ? secondarySource.isWithin(t) : (preferFallback && fallbackSource != null ? fallbackSource.addRequest(t) : primarySource != null ? primarySource.acceptPosition(t) : false);
    }

    /**
     * Returns whether this set of connections covers a certain range.
     * @param t1
     * @param t2
     */
    public boolean coversRange(CalendarDate t1, CalendarDate t2) {
        // Same preference as covers(); the secondary source is asked only about t1, so t2 is
        // ignored there.
        return !preferFallback && secondarySource != null ? secondarySource.isWithin(t1) : (preferFallback && fallbackSource != null ? fallbackSource.addRequestConditional(t1, t2) : primarySource != null ? primarySource.acceptPositionPair(t1, t2) : false);
    }


    public synchronized boolean canLoadEarlier() {
        // The primary router is asked to look 30 ahead in request mode 1 and 5 otherwise. The
        // fallback source is checked first and short-circuits.
        return fallbackSource != null && fallbackSource.hasPrevious() || primarySource != null && primarySource.getRouter().loadEarlier((settings.getRequestMode() == 1 ? 30 : 5));
    }

    public synchronized boolean canLoadLater() {
        return fallbackSource != null && fallbackSource.hasNext() || primarySource != null && primarySource.getRouter().loadLater((settings.getRequestMode() == 1 ? 30 : 5));
    }

    public int indexAfter(CalendarDate time) {
        // Returns the first item on a later day, or on the same day with arrival(0) at or after
        // the time. If no item qualifies, including an empty collection, it returns 0.
        int day = LocalizedTexts.dateToDayNumber(time);
        int hhmm = LocalizedTexts.timeToHhmm(time);
        // getSize() is re-evaluated on every pass.
        for (int i = 0; i < getSize(); i++) {
            int t0 = getItem(i).getCurrentIndex();
            if (t0 > day || t0 == day && getItem(i).getArrival(0) >= hhmm)
                return i;

        }
        return 0; //before first connection --> start from the first
    }

    public TimetableModel getItem(int i) {
        // In request mode 1, indices below splitIndex come straight from the fallback source, or
        // from the primary source if there is no fallback. The next secondary-count indices come
        // from the secondary source. Later ones map to fallback or primary at startOffset + i -
        // (splitIndex + secondaryCount). Example: splitIndex 2, three secondary items, startOffset
        // 0: i = 3 gives secondary item 1, and i = 6 gives fallback item 1. In other modes primary
        // is preferred over fallback, unlike covers().
        return (settings.getRequestMode() == 1
                ? (secondarySource != null && i >= splitIndex
                   ? (primarySource != null || fallbackSource != null ? (i < splitIndex + secondarySource.getCount() ? secondarySource.getItem(i - splitIndex) : fallbackSource != null ? fallbackSource.getConnection(startOffset + i - (splitIndex + secondarySource.getCount())) : primarySource.getRouter().getSelected(startOffset + i - (splitIndex + secondarySource.getCount())))  //secondary items first, then fallback or primary items
                      : secondarySource.getItem(i))  //only secondarySource exists
                   : (fallbackSource != null ? fallbackSource.getConnection(i)
                      : primarySource.getRouter().getSelected(i)))
                : (!preferFallback && secondarySource != null ? secondarySource.getItem(i) : (primarySource != null ? primarySource.getRouter().getSelected(i) : fallbackSource.getConnection(i))));
    }

    public int getSize() {
        int result = 0;
        if (settings.getRequestMode() == 1) {
            // Mode 1 adds a fallback part and a primary part, each including splitIndex, plus the
            // secondary count. Example: splitIndex 2, fallback count 10, startOffset 0, no
            // primary, 3 secondary items gives 15.
            result += fallbackSource != null ? splitIndex + (fallbackSource.getCount() - startOffset) : 0;
            result += primarySource != null && primarySource.getRouter() != null ? splitIndex + (primarySource.getRouter().getTripCount() - startOffset) : 0;
            result += secondarySource != null ? secondarySource.getCount() : 0;
        } else {
            // Counts only the one source getItem would read from in this mode; 0 when no source is
            // set.
            result = (preferFallback || secondarySource == null ? (primarySource != null ? primarySource.getRouter().getTripCount() : fallbackSource != null ? fallbackSource.getCount() : 0) : secondarySource.getCount());
        }
        return result;
    }

    public JourneyRequest getSettings() {
        return settings;
    }

    /**
     * Finds the primary connection whose first (prev) or last section is a walk with the same value.
     * @param cons
     * @param prev
     */
    public RealtimeConnection findConnectingSection(RealtimeConnection cons, boolean prev) {
        // Reference comparison: only connections built on the secondary source's data are matched.
        if (cons.getSource() != getSecondaryData())
            return null;
        else if (primarySource == null || primarySource.getRouter() == null)
            return null;
        else {
            int key;
            if (prev) {
                // Kind 1 is required on the first or last section of both connections; otherwise
                // the result is null.
                if (cons.getState(0) != 1) return null;
                key = cons.getExtra(0);
            } else {
                int index = cons.getSize() - 1;
                if (cons.getState(index) != 1) return null;
                key = cons.getOffset(index);
            }
            // Linear scan that returns the first match. Every primary item is cast to
            // RealtimeConnection.
            for (int i = 0, n = primarySource.getRouter().getTripCount(); i < n; i++) {
                RealtimeConnection cand = (RealtimeConnection) primarySource.getRouter().getSelected(i);
                if (prev) {
                    if (cand.getState(0) == 1 && key == cand.getExtra(0))
                        return cand;
                } else {
                    int index = cand.getSize() - 1;
                    if (cand.getState(index) == 1 &&  key == cand.getOffset(index))
                        return cand;
                }
            }

            return null;
        }
    }

    /** True when the request names a product filter. */
    public boolean hasProducts() {
        return !settings.getViaFilter().equals("");
    }

    public boolean hasSecondarySource() {
        return secondarySource != null;
    }

    public boolean hasFallbackSource() {
        return fallbackSource != null;
    }

}
