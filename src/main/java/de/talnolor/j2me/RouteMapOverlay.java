/*
 * Draws over a Google Maps view either a selected place with its icon and the places around it, or
 * a journey route held as an array of MapItem points. setSelectedPlace, setJourneySelection and
 * setJourney each replace what is drawn; draw renders route, focus icon and places in that order.
 * segmentStarts links each journey section to its first point and feeds getSegmentCenter and
 * drawRoute's highlight. findItemAt turns a tap into the nearest drawn item within 30 pixels, or
 * else into a station, location or address found at the tapped point.
 */
package de.talnolor.j2me;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.talnolor.android.JniConverter;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Image;
import de.talnolor.android.map.Screen;
import de.talnolor.jni.HNearSearch;
import de.talnolor.jni.HPoi;
import de.talnolor.jni.HStation;
import de.talnolor.jni.HString;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class RouteMapOverlay extends Overlay implements ExtendedEditor {
    /**
     * Where the selected place is drawn; draw shows it only when focusIcon is also set.
     */
    private GeoPoint focusPoint;
    private Bitmap focusIcon;
    /**
     * Table loaded from the property table named map; keys such as STATION, ADDRESS, POI and
     * UNKNOWN map to icon numbers stored as decimal strings.
     */
    private Hashtable iconIndex;
    /**
     * Icon bitmaps indexed by the numbers in iconIndex, built once in the constructor.
     */
    private Bitmap[] icons;
    protected int iconCount;
    private DisplayMetrics displayMetrics;
    private Image iconSheet;
    private ItemListener selectionMode;
    private Vector places;
    private LocationItem selectedPlace;
    /**
     * Route points in drawing order; a point with a bitmap closes one colored piece of the line in
     * drawRoute. Null when no route is set.
     */
    private MapItem[] segments;
    private int selectionType;
    /**
     * Section whose route piece gets the highlight color; -1, the initial value, highlights
     * nothing.
     */
    private int highlightIndex;
    /**
     * For each journey section, the index in segments of the point where that section begins,
     * which is the last point of the section before it.
     */
    protected int[] segmentStarts;
    private int displayMode;
    private TimetableModel journey;
    private int journeyIndex;
    /**
     * Zoom level read from the map after the last computeRegionCenter; this value, not the live
     * zoom, decides whether stop dots are drawn and whether route points without a bitmap can be
     * tapped.
     */
    protected int zoomLevel;
    private MapScreen owner;
    /**
     * drawRoute uses the highlight color only when bits 1 and 2 are both set.
     */
    private int flags = 0;
    /**
     * Shared by all drawing, so each step sets color, width and style before it draws.
     */
    private Paint paint = new Paint();

    public RouteMapOverlay(MapScreen mapScreen) {
        // Any Throwable from the setup, checked ones included, is rethrown unchanged through
        // sneakyThrow, so the constructor needs no throws clause.
        try {
            this.segments = null;
            this.segmentStarts = null;
            this.highlightIndex = -1;
            this.focusIcon = null;
            this.iconSheet = null;
            this.owner = null;
            this.displayMetrics = new DisplayMetrics();
            // The metrics' scaledDensity is used later to offset icons around their map positions.
            BaseMapActivity.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
            this.owner = mapScreen;
            try {
                this.iconSheet = Image.load("/map.png");
            } catch (IOException e) {
                throw new ServiceException("Icon bitmaps missing");
            }
            this.iconIndex = LocalizedTexts.loadPropertyTable("map");
            // The number of icons is one more than the highest number in the table: values "0",
            // "3" and "7" give eight bitmaps, indices 0 to 7. A value that is not a decimal
            // integer makes parseInt throw.
            int highestIndex = 0;
            Enumeration enumeration = this.iconIndex.elements();
            while (enumeration.hasMoreElements()) {
                highestIndex = Math.max(highestIndex, Integer.parseInt((String) enumeration.nextElement()));
            }
            int iconCount = highestIndex + 1;
            this.icons = new Bitmap[iconCount];
            for (int i = 0; i < iconCount; i++) {
                // Bitmap i is made from the icon sheet by MenuIcon for every index up to the
                // highest, whether the table names it or not.
                this.icons[i] = new MenuIcon(this.iconSheet, i).getBitmap();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Switches to single-place mode: the place becomes the focus, the list screen's results (null
     * without a screen) become the surrounding places, and any journey and route are dropped. The
     * icon follows the place type: 1 station, 2 address, any other POI. With a null place
     * focusPoint is cleared, so nothing is drawn for it though focusIcon keeps its old bitmap; an
     * out-of-range icon number also leaves focusIcon unchanged.
     */
    public void setSelectedPlace(LocationItem place, LocationListScreen listScreen, ItemListener listener, int anInt) {
        Vector vector = null;
        this.selectedPlace = place;
        if (listScreen != null) {
            vector = listScreen.getResults();
        }
        this.places = vector;
        this.selectionMode = listener;
        this.selectionType = anInt;
        this.journey = null;
        this.journeyIndex = 0;
        this.segments = null;
        this.focusPoint = null;
        if (place != null) {
            // GeoPoint takes latitude first, so the place's y is its latitude and x its longitude,
            // both in micro-degrees.
            this.focusPoint = new GeoPoint(place.getY(), place.getX());
            int iconIndex;
            int type = place.getType();
            if (type == 1) {
                iconIndex = iconIndexFor("STATION");
            } else if (type == 2) {
                iconIndex = iconIndexFor("ADDRESS");
            } else {
                iconIndex = iconIndexFor("POI");
            }
            if (iconIndex >= 0 && iconIndex < this.icons.length) {
                this.focusIcon = this.icons[iconIndex];
            }
        }
    }

    public LocationItem getSelectedPlace() {
        return this.selectedPlace;
    }

    public ItemListener getSelectionMode() {
        return this.selectionMode;
    }

    public int getSelectionType() {
        return this.selectionType;
    }

    /**
     * Builds the route for one leg of a realtime connection and drops places and focus. The points
     * come from getPathPoint when getMinValue reports any, else only the leg's two ends from
     * getSubItems and getSpans. The station end gets kind 1 and the STATION icon, the address end
     * kind 2 and the ADDRESS icon; for leg 0 the station is the last point, for any other leg the
     * first.
     */
    public void setJourneySelection(LocationItem place, RealtimeConnection realtimeConnection, int journeyIndex) {
        this.selectedPlace = place;
        this.journey = realtimeConnection;
        this.journeyIndex = journeyIndex;
        this.places = null;
        this.selectionMode = null;
        this.segments = null;
        this.focusPoint = null;
        int itemCount = realtimeConnection.getMinValue(journeyIndex);
        if (itemCount == 0) {
            int i2;
            this.segments = new MapItem[2];
            int[] spanStart = realtimeConnection.getSubItems(journeyIndex);
            if (journeyIndex != 0) {
                i2 = 1;
            } else {
                i2 = 2;
            }
            // Coordinate arrays hold longitude at [0] and latitude at [1], so they are swapped
            // into the latitude-first MapItem constructor.
            this.segments[0] = new MapItem(this, spanStart[1], spanStart[0], i2, null, "");
            int[] spanEnd = realtimeConnection.getSpans(journeyIndex);
            if (journeyIndex != 0) {
                i2 = 2;
            } else {
                i2 = 1;
            }
            this.segments[1] = new MapItem(this, spanEnd[1], spanEnd[0], i2, null, "");
        } else {
            int i2;
            this.segments = new MapItem[itemCount];
            for (int i3 = 0; i3 < itemCount; i3++) {
                int[] coords = realtimeConnection.getPathPoint(journeyIndex, i3);
                if ((journeyIndex != 0 || i3 != itemCount - 1) && (journeyIndex == 0 || i3 != 0)) {
                    i2 = 2;
                } else {
                    i2 = 1;
                }
                this.segments[i3] = new MapItem(this, coords[1], coords[0], i2, null, "");
                // minZoom 1 makes drawRoute color the piece ending here red and skip its stop dot.
                this.segments[i3].minZoom = 1;
            }
        }
        // The two ends get labels from getTimeAt and getDuration; findItemAt only picks route
        // points whose label is set and not empty.
        this.segments[0].label = realtimeConnection.getTimeAt(journeyIndex);
        this.segments[this.segments.length - 1].label = realtimeConnection.getDuration(journeyIndex);
        realtimeConnection.prepareSection(journeyIndex);
        // One section, so segmentStarts is {0} and highlight index 0 covers the whole leg.
        this.segmentStarts = new int[1];
        if (journeyIndex == 0) {
            this.segments[0].bitmap = this.icons[iconIndexFor("ADDRESS")];
            // The return skips the station-first setup below, which applies to every other leg.
            this.segments[this.segments.length - 1].layer = realtimeConnection.getOffset(0);
            this.segments[this.segments.length - 1].bitmap = this.icons[iconIndexFor("STATION")];
            return;
        }
        this.segments[0].bitmap = this.icons[iconIndexFor("STATION")];
        this.segments[0].layer = realtimeConnection.getExtra(journeyIndex);
        this.segments[this.segments.length - 1].bitmap = this.icons[iconIndexFor("ADDRESS")];
    }

    /**
     * Builds the whole journey route in two passes: the first counts points to size segments,
     * loading stopover coordinates for sections that lack them and reporting progress to
     * searchFieldEditor; the second fills the array in the same order. A first or last section
     * with state 1 is a leg of path points with ADDRESS and STATION icons; every other section
     * adds its located stopovers and its arrival. Example: three sections with 2, 0 and 1 located
     * stopovers and no state-1 ends give 1 + 3 + 1 + 2 = 7 points.
     */
    public void setJourney(TimetableModel timetableModel, ExtendedEditor searchFieldEditor) {
        int prevCount;
        int nextItem;
        int i;
        int currentEnd;
        int segStart;
        this.journey = timetableModel;
        this.places = null;
        this.selectionMode = null;
        this.focusPoint = null;
        this.focusIcon = null;
        int size = timetableModel.getSize();
        this.segmentStarts = new int[size];
        searchFieldEditor.beginSteps(size);
        TrainStopoverScreen stopoverHelper = new TrainStopoverScreen(timetableModel, Talnolor.currentRequest, null);
        // A state-1 first leg is filled before the main loop, which then starts at section 1; it
        // counts its path points, or 2 for its two ends when it has none. Otherwise the departure
        // station is the one point counted here.
        if (timetableModel.getState(0) == 1) {
            prevCount = timetableModel.getMinValue(0);
            if (prevCount == 0) {
                nextItem = 1;
                prevCount = 2;
            } else {
                nextItem = 1;
            }
        } else {
            prevCount = 1;
            nextItem = 0;
        }
        int end = size - 1;
        // A state-1 last leg is kept out of the loop too; it adds its path points minus the first,
        // or 1 arrival point when it has none, matching the fill after the loop.
        if (timetableModel.getState(size - 1) == 1) {
            int last = size - 2;
            int lastCount = timetableModel.getMinValue(size - 1);
            prevCount += lastCount == 0 ? 1 : lastCount - 1;
            end = last;
        }
        for (i = nextItem; i <= end; i++) {
            Vector columns = null;
            // Sections with data and tooltips, and state-1 sections, keep what the model holds (no
            // columns for state 1); all others get their stopovers loaded now and stored in the
            // model, where the second pass reads them.
            if (timetableModel.hasData(i) && timetableModel.getTooltips(i) != null || timetableModel.getState(i) == 1) {
                if (timetableModel.getState(i) != 1) {
                    columns = timetableModel.getColumns(i);
                }
            } else {
                columns = stopoverHelper.loadStopovers(searchFieldEditor, i);
                timetableModel.setColumnsWithTooltips(columns, stopoverHelper.stopoverPoints, i);
            }
            Vector stopover = timetableModel.getTooltips(i);
            // Without columns or coordinates only the arrival point is counted.
            if (columns == null || stopover == null) {
                prevCount++;
            } else {
                int spans = 0;
                // Only stops strictly between getStart and getEnd count, and null entries are
                // stops without coordinates, which the fill loop below skips as well.
                for (currentEnd = timetableModel.getStart(i) + 1; currentEnd < timetableModel.getEnd(i); currentEnd++) {
                    if (stopover.get(currentEnd) != null) {
                        spans++;
                    }
                }
                prevCount += spans + 1;
            }
            searchFieldEditor.setProgress(i);
        }
        this.segments = new MapItem[prevCount];
        i = 0;
        if (nextItem == 1) {
            int addressCount = timetableModel.getMinValue(0);
            // With no path points the leg is its two ends; i becomes 2 so the point loop below,
            // which then runs zero times, would append after them.
            if (addressCount == 0) {
                int[] subItems = timetableModel.getSubItems(0);
                this.segments[0] = new MapItem(this, subItems[1], subItems[0], 2, null, "");
                this.segments[0].minZoom = 1;
                int[] spans2 = timetableModel.getSpans(0);
                i = 2;
                this.segments[1] = new MapItem(this, spans2[1], spans2[0], 1, null, "");
                this.segments[1].minZoom = 1;
            }
            int addressIndex = 0;
            while (addressIndex < addressCount) {
                // Path points need the model to be a RealtimeConnection; the cast throws
                // otherwise.
                int[] coords = ((RealtimeConnection) timetableModel).getPathPoint(0, addressIndex);
                this.segments[i] = new MapItem(this, coords[1], coords[0], 2, null, "");
                int idx = i + 1;
                this.segments[idx - 1].minZoom = 1;
                addressIndex++;
                i = idx;
            }
            this.segments[0].bitmap = this.icons[iconIndexFor("ADDRESS")];
            this.segments[0].label = timetableModel.getTimeAt(0);
            // i - 1 is the leg's last point, whose STATION icon closes the leg's colored piece.
            this.segments[i - 1].bitmap = this.icons[iconIndexFor("STATION")];
            this.segments[i - 1].label = timetableModel.getDuration(0);
        } else {
            // Otherwise the first point is the departure station labeled with getTimeAt(0), and
            // its minZoom is section 0's state.
            int[] subItems2 = timetableModel.getSubItems(0);
            String timeAt = timetableModel.getTimeAt(0);
            this.segments[0] = new MapItem(this, subItems2[1], subItems2[0], 1, null, timeAt);
            this.segments[0].layer = timetableModel.getExtra(0);
            this.segments[0].maxZoom = 0;
            this.segments[0].index = timetableModel.getArrival(0);
            this.segments[0].minZoom = timetableModel.getState(0);
            int iconIndex = iconIndexFor("STATION");
            if (iconIndex >= 0 && iconIndex < this.icons.length) {
                this.segments[0].bitmap = this.icons[iconIndex];
            }
            i = 1;
        }
        while (nextItem <= end) {
            // With the seven-point example: section 0 starts at 0 and writes points 1 to 3,
            // section 1 starts at 3 and writes 4, section 2 starts at 4 and writes 5 and 6.
            this.segmentStarts[nextItem] = i - 1;
            Vector tooltips2 = timetableModel.getTooltips(nextItem);
            Vector columns = timetableModel.getColumns(nextItem);
            int state = timetableModel.getState(nextItem);
            currentEnd = timetableModel.getStart(nextItem) + 1;
            segStart = i;
            while (tooltips2 != null && currentEnd < timetableModel.getEnd(nextItem)) {
                int[] coords2 = (int[]) tooltips2.get(currentEnd);
                int idx;
                if (coords2 != null) {
                    // A stopover's label is element 0 of its row's tag Vector (through
                    // segmentLabel), and elements 1, 4 and 5 become layer, maxZoom and index.
                    this.segments[segStart] = new MapItem(this, coords2[1], coords2[0], 1, null, segmentLabel(nextItem, currentEnd));
                    SelectableTextRow row = (SelectableTextRow) columns.get(currentEnd);
                    this.segments[segStart].layer = (Integer) ((Vector) row.getTag()).elementAt(1);
                    this.segments[segStart].maxZoom = (Integer) ((Vector) row.getTag()).elementAt(4);
                    this.segments[segStart].index = (Integer) ((Vector) row.getTag()).elementAt(5);
                    // The section's state becomes each point's minZoom, which picks the color of
                    // the piece ending there.
                    this.segments[segStart].minZoom = state;
                    idx = segStart + 1;
                } else {
                    idx = segStart;
                }
                currentEnd++;
                segStart = idx;
            }
            // The arrival point from getSpans carries the section number in maxZoom and the
            // getDuration text as label.
            int[] spans3 = timetableModel.getSpans(nextItem);
            if (spans3 != null) {
                this.segments[segStart] = new MapItem(this, spans3[1], spans3[0], 1, null, timetableModel.getDuration(nextItem));
                this.segments[segStart].layer = timetableModel.getOffset(nextItem);
                this.segments[segStart].maxZoom = nextItem;
                this.segments[segStart].index = timetableModel.getTrack(nextItem);
                this.segments[segStart].minZoom = state;
                segStart++;
            }
            // The section's last written point gets the STATION icon, so drawRoute closes the
            // section's colored piece there.
            int iconIndex2 = iconIndexFor("STATION");
            if (iconIndex2 >= 0 && iconIndex2 < this.icons.length) {
                this.segments[segStart - 1].bitmap = this.icons[iconIndex2];
            }
            i = segStart;
            nextItem++;
        }
        // end equals size - 2 only when the last section is a state-1 leg.
        if (end == size - 2) {
            // The leg starts at the last arrival point.
            this.segmentStarts[size - 1] = i - 1;
            int lastCount = timetableModel.getMinValue(size - 1);
            if (lastCount == 0) {
                int[] spans4 = timetableModel.getSpans(size - 1);
                this.segments[i] = new MapItem(this, spans4[1], spans4[0], 1, null, timetableModel.getDuration(size - 1));
                this.segments[i].minZoom = 1;
                currentEnd = i + 1;
            } else {
                currentEnd = i;
            }
            // Path points start at index 1; index 0 is not added, as the count of lastCount - 1
            // above reflects.
            int addressIndex = 1;
            while (addressIndex < lastCount) {
                int[] val = ((RealtimeConnection) timetableModel).getPathPoint(size - 1, addressIndex);
                this.segments[currentEnd] = new MapItem(this, val[1], val[0], 2, null, segmentLabel(size - 1, addressIndex));
                this.segments[currentEnd].minZoom = 1;
                addressIndex++;
                currentEnd++;
            }
            int iconIndex3 = iconIndexFor("ADDRESS");
            if (iconIndex3 >= 0 && iconIndex3 < this.icons.length) {
                // prevCount - 1 is the array's last slot, which the counts above make the last
                // point written.
                this.segments[prevCount - 1].bitmap = this.icons[iconIndex3];
            }
            this.segments[prevCount - 1].label = timetableModel.getDuration(size - 1);
        }
        searchFieldEditor.endSteps();
    }

    /**
     * Reads the stop's label from element 0 of its row tag; if that fails in any way (no columns,
     * no row, other types) it falls back to the realtime path point name, and then to "".
     */
    private String segmentLabel(int segment, int stop) {
        try {
            return (String) ((Vector) ((SelectableTextRow) this.journey.getColumns(segment).get(stop)).getTag()).get(0);
        } catch (Exception e) {
            try {
                return ((RealtimeConnection) this.journey).getPathPointName(segment, stop);
            } catch (Exception e2) {
                return "";
            }
        }
    }

    public Vector getPlaces() {
        return this.places;
    }

    /**
     * Merges newPlaces into the current places, skipping ones already contained (by equals), then
     * drops every place more than 1,000,000 micro-degrees (one degree) from position in longitude
     * or latitude. Example: at longitude 13,400,000, a place at 14,500,000 differs by 1,100,000
     * and is removed, even if just added.
     */
    public void addPlaces(Vector newPlaces, GeoPoint position) {
        if (this.places == null) {
            this.places = new Vector();
        }
        Iterator places = newPlaces.iterator();
        while (places.hasNext()) {
            LocationItem item = (LocationItem) places.next();
            if (!this.places.contains(item)) {
                this.places.add(item);
            }
        }
        places = this.places.iterator();
        while (places.hasNext()) {
            LocationItem item = (LocationItem) places.next();
            if (!((Math.abs(position.getLongitudeE6() - item.getX()) <= 1000000) && (Math.abs(position.getLatitudeE6() - item.getY()) <= 1000000))) {
                // Removing through the iterator keeps the iteration valid while the Vector
                // shrinks.
                places.remove();
            }
        }
    }

    public TimetableModel getJourney() {
        return this.journey;
    }

    public int getJourneyIndex() {
        return this.journeyIndex;
    }

    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setFlags(int aFlags) {
        this.flags = aFlags;
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * The screen the map returns to: the owner's callback, which the callers have just set.
     */
    public Screen getCallback() {
        return this.owner.callback;
    }

    /**
     * Requires a route: segments must not be null.
     */
    public GeoPoint[] getSegmentPoints() {
        GeoPoint[] ret = new GeoPoint[this.segments.length];
        for (int i = 0; i < this.segments.length; i++) {
            ret[i] = this.segments[i].point;
        }
        return ret;
    }

    /**
     * Section part runs from its start point to the next section's start, or to the last point for
     * the final section, so neighbouring sections share their boundary point. For a part outside
     * segmentStarts the owner gets zoomToSpan(0, 0) and null is returned.
     */
    public GeoPoint getSegmentCenter(int part) {
        if (part >= 0 && part < this.segmentStarts.length) {
            return computeRegionCenter(this.segmentStarts[part], part == this.segmentStarts.length - 1 ? this.segments.length - 1 : this.segmentStarts[part + 1]);
        }
        this.owner.zoomToSpan(0, 0);
        return null;
    }

    /**
     * Returns null without zooming for an empty or out-of-range span. Otherwise takes the bounding
     * box of points from..to inclusive, zooms the owner to it with 30% extra latitude span and 10%
     * extra longitude span, records the resulting zoom level and returns the box's middle.
     * Example: a box of 20,000 by 50,000 micro-degrees is zoomed to as 26,000 by 55,000.
     */
    public GeoPoint computeRegionCenter(int from, int to) {
        int i;
        if (from < 0 || from > to || to >= this.segments.length) {
            return null;
        }
        MapItem mapItemFrom = this.segments[from];
        MapItem mapItemTo = this.segments[to];
        int latCenter = (mapItemFrom.getLatitude() + mapItemTo.getLatitude()) / 2;
        int lonCenter = (mapItemFrom.getLongitude() + mapItemTo.getLongitude()) / 2;
        Math.abs(mapItemFrom.getLatitude() - mapItemTo.getLatitude());
        Math.abs(mapItemFrom.getLongitude() - mapItemTo.getLongitude());
        int minLat = Math.min(mapItemFrom.getLatitude(), mapItemTo.getLatitude());
        int minLon = Math.min(mapItemFrom.getLongitude(), mapItemTo.getLongitude());
        int maxLat = Math.max(mapItemFrom.getLatitude(), mapItemTo.getLatitude());
        int maxLon = Math.max(mapItemFrom.getLongitude(), mapItemTo.getLongitude());
        for (i = from; i <= to; i++) {
            minLat = Math.min(minLat, this.segments[i].getLatitude());
            minLon = Math.min(minLon, this.segments[i].getLongitude());
            maxLat = Math.max(maxLat, this.segments[i].getLatitude());
            maxLon = Math.max(maxLon, this.segments[i].getLongitude());
        }
        // The center of the box, not the average of the points; a sum of two coordinates within
        // ±180,000,000 stays inside int range.
        latCenter = (maxLat + minLat) / 2;
        lonCenter = (maxLon + minLon) / 2;
        this.owner.zoomToSpan(((maxLat - minLat) * 130) / 100, ((maxLon - minLon) * 110) / 100);
        this.zoomLevel = this.owner.getMapView().getZoomLevel();
        return new GeoPoint(latCenter, lonCenter);
    }

    /**
     * Action 1 is ACTION_UP: after each finger lift the owner's updateZoomState runs, and
     * returning false leaves the gesture to the map view.
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        if (event.getAction() == 1) {
            this.owner.updateZoomState();
        }
        return false;
    }

    /**
     * Draws the route as one path cut into pieces, each ending at a point with a bitmap. A piece
     * is green when it starts at the highlighted section's start and flag bits 1 and 2 are set;
     * otherwise the end point's minZoom picks red for 1, blue for 2 and yellow for anything else,
     * all half transparent. Stop dots and bitmaps go over the lines. Requires at least one item.
     */
    private void drawRoute(Canvas canvas, MapView mapView, MapItem[] items) {
        this.paint.setARGB(128, 80, 40, 255);
        this.paint.setStrokeWidth(5.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setPathEffect(new CornerPathEffect(10.0f));
        int length = items.length;
        // Pixel positions are kept, x then y per item, for the stop dots drawn after the lines.
        float[] oldPoints = new float[(length * 2)];
        Point p = new Point();
        mapView.getProjection().toPixels(items[0].point, p);
        oldPoints[0] = (float) p.x;
        oldPoints[1] = (float) p.y;
        Path path = new Path();
        path.moveTo((float) p.x, (float) p.y);
        // Whether the first piece, starting at point 0, belongs to the highlighted section.
        boolean nextIsSelected = this.highlightIndex >= 0 && this.highlightIndex < this.segmentStarts.length && this.segmentStarts[this.highlightIndex] == 0;
        for (int i = 1; i < length; i++) {
            mapView.getProjection().toPixels(items[i].point, p);
            oldPoints[i * 2] = (float) p.x;
            oldPoints[(i * 2) + 1] = (float) p.y;
            path.lineTo((float) p.x, (float) p.y);
            if (items[i].bitmap != null) {
                if (nextIsSelected && (this.flags & 2) == 2 && (this.flags & 1) == 1) {
                    this.paint.setARGB(128, 40, 255, 80);
                } else if (items[i].minZoom == 1) {
                    this.paint.setARGB(128, 255, 40, 80);
                } else if (items[i].minZoom == 2) {
                    this.paint.setARGB(128, 80, 40, 255);
                } else {
                    this.paint.setARGB(128, 255, 255, 80);
                }
                canvas.drawPath(path, this.paint);
                // After a piece closes at point i the next one starts there, so the highlight test
                // moves to i.
                nextIsSelected = this.highlightIndex >= 0 && this.highlightIndex < this.segmentStarts.length && this.segmentStarts[this.highlightIndex] == i;
                path = new Path();
                path.moveTo((float) p.x, (float) p.y);
            }
        }
        // At zoom 10 or more, each point whose minZoom is not 1 gets a white dot of radius 4 with
        // a black outline.
        if (this.zoomLevel >= 10) {
            for (int i = 0; i < length; i++) {
                if (items[i].minZoom != 1) {
                    this.paint.setARGB(255, 255, 255, 255);
                    this.paint.setStrokeWidth(1.0f);
                    this.paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(oldPoints[i * 2], oldPoints[(i * 2) + 1], 4.0f, this.paint);
                    this.paint.setARGB(255, 0, 0, 0);
                    this.paint.setStrokeWidth(1.0f);
                    this.paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(oldPoints[i * 2], oldPoints[(i * 2) + 1], 4.0f, this.paint);
                }
            }
        }
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setARGB(255, 255, 255, 255);
        Point point = new Point();
        // Icons are drawn last so they cover lines and dots; each is offset by half its size
        // multiplied by scaledDensity.
        for (int i = 0; i < items.length; i++) {
            if (items[i].bitmap != null) {
                mapView.getProjection().toPixels(items[i].point, point);
                canvas.drawBitmap(items[i].bitmap, ((float) point.x) - ((((float) items[i].bitmap.getWidth()) * this.displayMetrics.scaledDensity) / 2.0f), ((float) point.y) - ((((float) items[i].bitmap.getHeight()) * this.displayMetrics.scaledDensity) / 2.0f), this.paint);
            }
        }
    }

    /**
     * Draws only in the non-shadow pass, so content appears once per frame: route first, then the
     * focus icon, then one icon per place. A place's icon key comes from placeTypeKey, falling
     * back to UNKNOWN in iconIndexFor.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        if (!shadow) {
            int i;
            if (this.segments != null) {
                drawRoute(canvas, mapView, this.segments);
            }
            this.paint.setAntiAlias(false);
            this.paint.setARGB(255, 0, 0, 255);
            this.paint.setStrokeWidth(1.0f);
            if (!(this.focusPoint == null || this.focusIcon == null)) {
                Point p = new Point();
                mapView.getProjection().toPixels(this.focusPoint, p);
                canvas.drawBitmap(this.focusIcon, ((float) p.x) - ((((float) this.focusIcon.getWidth()) * this.displayMetrics.scaledDensity) / 2.0f), ((float) p.y) - ((((float) this.focusIcon.getHeight()) * this.displayMetrics.scaledDensity) / 2.0f), this.paint);
            }
            if (this.places != null) {
                for (int i2 = 0; i2 < this.places.size(); i2++) {
                    Point place = new Point();
                    mapView.getProjection().toPixels(new GeoPoint(((LocationItem) this.places.elementAt(i2)).getY(), ((LocationItem) this.places.elementAt(i2)).getX()), place);
                    i = iconIndexFor(placeTypeKey((LocationItem) this.places.elementAt(i2)));
                    if (i >= 0 && i < this.icons.length) {
                        canvas.drawBitmap(this.icons[i], ((float) place.x) - ((((float) this.icons[i].getWidth()) * this.displayMetrics.scaledDensity) / 2.0f), ((float) place.y) - ((((float) this.icons[i].getHeight()) * this.displayMetrics.scaledDensity) / 2.0f), this.paint);
                    }
                }
            }
        }
    }

    /**
     * Resolves a tap in this order and stops at the first hit: the nearest labeled route point
     * within 30 pixels, a closer place within 30 pixels, an offline station near the tap, the
     * first location fetched around the tap, and last a reverse-geocoded address at the tap.
     */
    public MapItem findItemAt(Point pixels, boolean allowSearch) {
        double distMin;
        double dist;
        int i;
        Projection projection = this.owner.getMapView().getProjection();
        GeoPoint location = projection.fromPixels(pixels.x, pixels.y);
        MapItem result = null;
        Point rCoord = new Point();
        if (this.segments != null) {
            distMin = Double.MAX_VALUE;
            for (i = 0; i < this.segments.length; i++) {
                projection.toPixels(this.segments[i].point, rCoord);
                dist = distance(pixels, rCoord);
                // Route points need a non-empty label, and below zoomLevel 10 a bitmap too;
                // zoomLevel is the value recorded by computeRegionCenter, not the live zoom.
                if (dist < distMin && dist < 30.0d && ((this.zoomLevel >= 10 || this.segments[i].bitmap != null) && this.segments[i].label != null && !this.segments[i].label.equals(""))) {
                    result = this.segments[i];
                    distMin = dist;
                }
            }
        } else {
            distMin = Double.MAX_VALUE;
        }
        if (this.places != null) {
            for (i = 0; i < this.places.size(); i++) {
                LocationItem item = (LocationItem) this.places.get(i);
                projection.toPixels(new GeoPoint(item.getY(), item.getX()), rCoord);
                dist = distance(pixels, rCoord);
                // Places share distMin with the route points, so a place wins only when strictly
                // closer than the best route point.
                if (dist < distMin && dist < 30.0d) {
                    result = new MapItem(this, item);
                    distMin = dist;
                }
            }
        }
        LocationItem item2;
        HStation station;
        // Offline search needs allowSearch, offline data and a live zoom below 11; it takes the
        // first near station that isSameStation accepts and resets the search afterwards.
        if (result == null && allowSearch && Talnolor.useOfflineData() && this.owner.getMapView().getZoomLevel() < 11) {
            HString hString = JniConverter.toHString("center");
            HNearSearch.hasStationsNear(new HPoi(location.getLongitudeE6(), location.getLatitudeE6(), hString));
            // The native string is released once the search call has used it.
            hString.release();
            station = null;
            for (i = 0; i < HNearSearch.getNearCount(); i++) {
                HStation candidate = HNearSearch.getNearStation(i);
                if (JniConverter.isSameStation(candidate)) {
                    station = candidate;
                    break;
                }
            }
            if (station != null) {
                item2 = JniConverter.stationToLocation(station);
                result = new MapItem(this, item2);
            }
            HNearSearch.reset();
        }
        // The location fetch needs allowSearch and either GIS_AVAIL set to "0" or a live zoom
        // below 11; its last argument is 1 below zoom 11 and 0 otherwise, and this overlay is
        // passed as the editor.
        if (result == null && allowSearch && ((Talnolor.config.containsKey("GIS_AVAIL") && ((String) Talnolor.config.get("GIS_AVAIL")).equals("0")) || this.owner.getMapView().getZoomLevel() < 11)) {
            item2 = new LocationItem("");
            item2.setX(location.getLongitudeE6());
            item2.setY(location.getLatitudeE6());
            item2.setType(1);
            result = null;
            Vector v;
            try {
                v = LocationListScreen.fetchLocations(this, item2, 2, "", this.owner.getMapView().getZoomLevel() < 11 ? 1 : 0);
            } catch (Exception e) {
                // A failed fetch returns null, and an empty result returns null too, so neither
                // reaches the reverse geocoding below.
                return result;
            }
            if (v == null || v.size() == 0) {
                return null;
            }
            result = new MapItem(this, (LocationItem) v.firstElement());
        }
        // Reverse geocoding runs whenever GIS_AVAIL is missing or not "0", even with allowSearch
        // false; the address becomes a kind-2 item with the ADDRESS icon.
        if (result == null && (!Talnolor.config.containsKey("GIS_AVAIL") || !((String) Talnolor.config.get("GIS_AVAIL")).equals("0"))) {
            String address = LocationMenu.reverseGeocode(location.getLatitudeE6(), location.getLongitudeE6());
            result = new MapItem(this, location.getLatitudeE6(), location.getLongitudeE6(), 2, this.icons[iconIndexFor("ADDRESS")], address);
        }
        return result;
    }

    /**
     * Euclidean distance in pixels.
     */
    private static double distance(Point p1, Point p2) {
        return Math.sqrt((double) (((p1.x - p2.x) * (p1.x - p2.x)) + ((p1.y - p2.y) * (p1.y - p2.y))));
    }

    /**
     * For types other than station (1) and address (2) the details text itself is the key, so a
     * category with its own table entry gets its own icon; null or empty details give POI.
     */
    private String placeTypeKey(LocationItem location) {
        switch (location.getType()) {
            case 1:
                return "STATION";
            case 2:
                return "ADDRESS";
            default:
                String details = location.getDetails();
                if (details == null || details.equals("")) {
                    return "POI";
                }
                return details;
        }
    }

    /**
     * A key that is missing or not mapped to a String falls back to the UNKNOWN entry; if UNKNOWN
     * is absent too, parseInt(null) throws NumberFormatException.
     */
    private int iconIndexFor(String key) {
        Object mapKey = this.iconIndex.get(key);
        if (mapKey == null || !(mapKey instanceof String)) {
            mapKey = this.iconIndex.get("UNKNOWN");
        }
        return Integer.parseInt((String) mapKey);
    }

    /**
     * The ExtendedEditor methods are empty and isCancelled returns false, so progress, text and
     * messages sent to the overlay, as from findItemAt's location fetch, are dropped.
     */
    @Override
    public void step() {
    }

    @Override
    public void advance(int steps) {
    }

    @Override
    public void setText(String aText) {
    }

    @Override
    public void endSteps() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void beginSteps(int count) {
    }

    @Override
    public void showMessage(String text) {
    }

    @Override
    public void setProgress(int progress) {
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
