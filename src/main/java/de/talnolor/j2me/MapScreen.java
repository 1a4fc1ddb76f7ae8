/*
 * Shows a Google map for a journey or a set of places, with a route model overlay, a balloon for
 * the chosen item, the device-location overlay and, when configured, a live train overlay. The
 * constructor builds the view tree, the toolbar and a list spinner. setMode then fills the spinner
 * with stops, sections or route steps, and updateListVisibility keeps its visibility and commands
 * in step with the model's flags. Taps, double taps, D-pad keys, trackball motion and spinner
 * picks move the map or pick items, and the picks are tracked in mode, tripIndex and partIndex.
 * release detaches and nulls the map view, which ends the screen's use.
 */
package de.talnolor.j2me;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Navigator;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ViewScreen;
import de.talnolor.android.railteam.R;
import de.talnolor.android.trains.TrainOverlay;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as its own command listener, map touch listener, spinner listener and double-tap listener,
 * each wired in the constructor; run() is not called within this class.
 */
public class MapScreen extends ViewScreen implements GestureDetector.OnDoubleTapListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener, CommandListener, Runnable {
    /**
     * Session handed to the location fetch in run().
     */
    WaitDialog session;
    /**
     * 0 stop list, 1 section list, 2 route details, as chosen by setMode; it also decides the
     * first-try flag for taps and the name passed to LocationMenu.
     */
    private int mode = 0;
    private View rootView = null;
    /**
     * Screen returned to on back, and handed on to the detail and location screens.
     */
    Screen callback = null;
    /**
     * Route overlay that also holds the journey, places, flags and highlight; most list and tap
     * logic reads it.
     */
    private RouteMapOverlay mapModel = null;
    private KeyAwareSpinner routeSpinner = null;
    /**
     * Balloon for the selected item, created lazily in showLocation and reused; it is in the
     * overlay list only while shown.
     */
    private MapBalloonOverlay routeOverlay = null;
    /**
     * Created only when the ACTIVATE_LIVEMAPS setting is 1, otherwise it stays null.
     */
    TrainOverlay liveMapOverlay = null;
    MyLocationOverlay locationOverlay = null;
    /**
     * Commands are matched by identity in onCommand, so each must stay this single final instance.
     */
    protected final Command backCommand = new Command(LocalizedTexts.translate("CMD_BACK"), Command.BACK, 1);
    protected final Command textCommand = new Command(LocalizedTexts.translate("MAP_TEXT"), Command.SCREEN, 2);
    protected final Command textMapCommand = new Command(LocalizedTexts.translate("MAP_TEXT_MAP"), Command.SCREEN, 3);
    protected final Command mapCommand = new Command(LocalizedTexts.translate("MAP_MAP"), Command.SCREEN, 4);
    protected final Command gpsCommand = new Command(LocalizedTexts.translate("CMD_GPS"), Command.SCREEN, 5);
    protected final Command radarCommand = new Command(LocalizedTexts.translate("Radar"), Command.SCREEN, 6);
    protected final Command requestTitleCommand = new Command(LocalizedTexts.translate("REQ_TITLE"), Command.SCREEN, 7);
    /**
     * Menu that adds its own commands to this screen and sees every command before this screen
     * does.
     */
    private MainMenu commandDispatcher = new MainMenu();
    protected final Command switchMapModeCommand = new Command(LocalizedTexts.translate("SWITCH_MAPMODE"), Command.SCREEN, 7);
    protected final Command livemapsCommand = new Command("Livemaps", Command.SCREEN, 7);
    private CommandListener commandListener;
    MapView mapView;
    MapController mapController;
    /**
     * Swapped on the stations button when the zoom crosses level 11.
     */
    private ColorFilter disabledFilter;
    private ColorFilter enabledFilter;
    private LinearLayout toolbar;
    ImageView mapModeButton;
    Bitmap mapIcon;
    Bitmap satelliteIcon;
    private ImageView stationsButton;
    private ImageView currentPosButton;
    ImageView liveButton;
    Bitmap liveOnIcon;
    Bitmap liveOffIcon;
    private ImageView zoomOutButton;
    private ImageView zoomInButton;
    private GestureDetector gestureDetector;
    /**
     * Touch-down position, compared on moves to decide whether to drop the balloon.
     */
    private int downX;
    private int downY;
    /**
     * Set by selectPoint from the hit item, or -1 for both on a miss; a partIndex of -1 opens
     * LocationMenu without journey context.
     */
    private int tripIndex;
    private int partIndex;

    /**
     * Restarts live updates only if the live overlay is currently on the map; while it was never
     * created, contains(null) on the overlay list is false.
     */
    @Override
    protected void onShow() {
        super.onShow();
        if (this.mapView.getOverlays().contains(this.liveMapOverlay)) {
            this.liveMapOverlay.start();
        }
    }

    /**
     * Stops location tracking and live updates while hidden; the null check covers the case where
     * live maps are switched off.
     */
    @Override
    protected void onHide() {
        this.locationOverlay.disableMyLocation();
        super.onHide();
        if (this.liveMapOverlay != null) {
            this.liveMapOverlay.stop();
        }
    }

    @Override
    public View getView() {
        return this.rootView;
    }

    /**
     * Pans by 10 pixels per D-pad key (Android key codes 19 to 22 are up, down, left and right) by
     * shifting the center in screen pixels and converting back; 23, the center key, instead
     * selects whatever lies at the map center. Any other key recenters on the same point.
     */
    @Override
    protected void onActivateStart(int keyCode) {
        GeoPoint gp = this.mapView.getMapCenter();
        Point keyXY = new Point();
        this.mapView.getProjection().toPixels(gp, keyXY);
        switch (keyCode) {
            case 19:
                keyXY.y -= 10;
                break;
            case 20:
                keyXY.y += 10;
                break;
            case 21:
                keyXY.x -= 10;
                break;
            case 22:
                keyXY.x += 10;
                break;
            case 23:
                selectPoint(keyXY, true);
                return;
        }
        // For example, DOWN with the center at pixel (240, 400) recenters on the geo point found
        // at (240, 410).
        gp = this.mapView.getProjection().fromPixels(keyXY.x, keyXY.y);
        this.mapView.getController().setCenter(gp);
    }

    @Override
    protected void onMotion(MotionEvent event) {
        // X and Y are scaled by their precision and by 10 to give a pixel
        // offset. For example, 0.5 at precision 1 moves the center 5 pixels.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            GeoPoint gp = this.mapView.getMapCenter();
            Point keyXY = new Point();
            this.mapView.getProjection().toPixels(gp, keyXY);
            keyXY.x = (int) (((float) keyXY.x) + (event.getX() * event.getXPrecision() * 10.0f));
            keyXY.y = (int) (((float) keyXY.y) + (event.getY() * event.getYPrecision() * 10.0f));
            gp = this.mapView.getProjection().fromPixels(keyXY.x, keyXY.y);
            this.mapView.getController().setCenter(gp);
        }
    }

    /**
     * While the balloon is shown, a tap outside it hides it and falls through to a fresh item
     * search, and a tap on it either reports the item to the model's selection handler or opens
     * LocationMenu, then stops. With no balloon shown, the item at p, if any, becomes the new
     * balloon.
     */
    public void selectPoint(Point p, boolean firstTry) {
        if (this.routeOverlay != null) {
            if (this.mapView.getOverlays().contains(this.routeOverlay) && !this.routeOverlay.hitTest(p, this.mapView)) {
                this.mapView.getOverlays().remove(this.routeOverlay);
            } else if (this.mapView.getOverlays().contains(this.routeOverlay)) {
                String name;
                if (this.mapModel.getSelectionMode() != null) {
                    this.mapModel.getSelectionMode().onItemSelected(this.routeOverlay.getItem(), this.mapModel.getSelectionType());
                } else {
                    // Mode 0 passes a null name to LocationMenu, other modes an empty one.
                    if (this.mode == 0) {
                        name = null;
                    } else {
                        name = "";
                    }
                    // partIndex from the earlier hit decides whether the journey, trip and part
                    // indices are handed on.
                    if (this.partIndex != -1) {
                        Talnolor.showScreen(new LocationMenu(this.routeOverlay.getItem(), name, this.routeOverlay.getItem().getLength(), this.callback, this.mapModel.getJourney(), this.tripIndex, this.partIndex));
                    } else {
                        Talnolor.showScreen(new LocationMenu(this.routeOverlay.getItem(), name, this.routeOverlay.getItem().getLength(), this.callback));
                    }
                }
                return;
            }
        }
        // firstTry is passed straight to the model's search; a miss clears both indices to -1.
        MapItem item = this.mapModel.findItemAt(p, firstTry);
        if (item != null) {
            LocationItem li = item.toItem();
            // tripIndex is taken from the item's maxZoom field and partIndex from its index.
            this.tripIndex = item.maxZoom;
            this.partIndex = item.index;
            showLocation(li);
        } else {
            this.tripIndex = -1;
            this.partIndex = -1;
        }
    }

    /**
     * Keeps a single balloon, pans to the item (Y as latitude, X as longitude) and adds the
     * balloon only when it is not already in the list, so it never appears twice.
     */
    private void showLocation(LocationItem li) {
        if (this.routeOverlay == null) {
            this.routeOverlay = new MapBalloonOverlay(li);
        }
        this.routeOverlay.setItem(li);
        animateCenter(li.getY(), li.getX());
        if (!this.mapView.getOverlays().contains(this.routeOverlay)) {
            this.mapView.getOverlays().add(this.routeOverlay);
        }
    }

    /**
     * The main menu dispatches every command first; this screen then handles its own by identity.
     * Text and map shows the spinner with flags 1, map hides it with flags 0, and both let
     * updateListVisibility reset the offered commands. Live maps adds the overlay and starts it,
     * or removes it and stops it.
     */
    @Override
    public void onCommand(Command cmd, Screen screen) {
        boolean z = true;
        this.commandDispatcher.dispatch(cmd);
        if (cmd == this.backCommand) {
            this.locationOverlay.disableMyLocation();
            // Stops GPS before the navigator returns to the calling screen.
            Navigator.getInstance((BaseMapActivity) null).setCurrent(this.callback);
        } else if (cmd == this.textCommand) {
            // The journey is cast to RealtimeConnection, so this command needs a realtime journey
            // in the model.
            Navigator.getInstance((BaseMapActivity) null).setCurrent(new RouteDetailScreen((RealtimeConnection) this.mapModel.getJourney(), this.mapModel.getJourneyIndex(), this.mapModel.getSelectedPlace(), this.callback));
        } else if (cmd == this.textMapCommand) {
            this.routeSpinner.setVisibility(View.VISIBLE);
            this.routeSpinner.requestFocus();
            this.mapModel.setFlags(1);
            updateListVisibility();
            this.mapView.invalidate();
        } else if (cmd == this.mapCommand) {
            this.routeSpinner.setVisibility(View.INVISIBLE);
            this.mapModel.setFlags(0);
            updateListVisibility();
            this.mapView.invalidate();
        } else if (cmd == this.switchMapModeCommand) {
            MapView mapView = this.mapView;
            if (this.mapView.isSatellite()) {
                z = false;
            }
            mapView.setSatellite(z);
        } else if (cmd == this.livemapsCommand) {
            if (this.mapView.getOverlays().contains(this.liveMapOverlay)) {
                this.mapView.getOverlays().remove(this.liveMapOverlay);
                this.liveMapOverlay.stop();
            } else {
                this.mapView.getOverlays().add(this.liveMapOverlay);
                this.liveMapOverlay.start();
            }
        } else if (cmd == this.requestTitleCommand) {
            Talnolor.showScreen(Talnolor.createRequestScreen());
        }
    }

    public void setCallback(Screen callback) {
        this.callback = callback;
    }

    /**
     * Stores the mode before filling the list so the show methods and updateListVisibility see it;
     * unknown modes only store it.
     */
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0:
                showStopList();
                return;
            case 1:
                showSectionList();
                return;
            case 2:
                showRouteDetails();
                return;
            default:
                return;
        }
    }

    /**
     * Builds count + 2 rows from a journey of size n (count = n + 1): row 0 is the whole route,
     * row 1 the start, rows 2 to n + 1 one per journey item (a footpath label when its state is
     * 1), and the last row the destination with the duration of item n - 1. For n = 3 that is 6
     * rows, indices 0 to 5.
     */
    private void showRouteDetails() {
        RouteMapOverlay mapmodel = getMapModel();
        // Hides the balloon first; before the balloon exists the removal finds nothing.
        this.mapView.getOverlays().remove(this.routeOverlay);
        if (!(mapmodel == null || mapmodel.getSegmentPoints() == null)) {
            TimetableModel journey = mapmodel.getJourney();
            int count = journey.getSize() + 1;
            String[] titles = new String[(count + 2)];
            String[] subtitles = new String[(count + 2)];
            titles[0] = LocalizedTexts.translate("ROUTE");
            subtitles[0] = "";
            titles[1] = LocalizedTexts.translate("SE_TITLE_S");
            subtitles[1] = journey.getTimeAt(0);
            int i = 0;
            while (i < count - 1) {
                if (journey.getState(i) == 1) {
                    titles[i + 2] = LocalizedTexts.translate("DET_FUSSWEG");
                } else {
                    titles[i + 2] = journey.getTrimmedText(i);
                }
                subtitles[i + 2] = journey.getTimeAt(i);
                i++;
            }
            titles[count + 1] = LocalizedTexts.translate("SE_TITLE_T");
            subtitles[count + 1] = journey.getDuration(count - 2);
            this.routeSpinner.setAdapter(new TwoLineListAdapter(titles, subtitles));
        }
        // Flags 3 sets bit 0, so updateListVisibility shows the list and offers the map command in
        // mode 2; this runs even when the model had no segment points.
        this.mapModel.setFlags(3);
        updateListVisibility();
    }

    /**
     * Fills the list only when places exist and flags bit 0 is set; otherwise the old adapter
     * stays and only visibility is refreshed. The owner id is printed as a metre distance, zero
     * prints none: a translated type "Stop", no details and 250 give the subtitle " [Stop]
     * 250m".
     */
    private void showStopList() {
        int flags = this.mapModel.getFlags();
        if (!(getMapModel() == null || getMapModel().getPlaces() == null || (flags & 1) != 1)) {
            Vector placeList = getMapModel().getPlaces();
            if (placeList == null) {
                return;
            }
            String[] titles = new String[placeList.size()];
            String[] subtitles = new String[placeList.size()];
            for (int i = 0; i < placeList.size(); i++) {
                LocationItem li = (LocationItem) placeList.elementAt(i);
                String details = "";
                String d = "";
                String tmp = li.getDetails();
                int dist = li.getOwnerId();
                if (!(tmp == null || tmp.equals(""))) {
                    details = new StringBuilder(String.valueOf(": ")).append(LocalizedTexts.translate(tmp)).toString();
                }
                if (dist != 0) {
                    d = new StringBuilder(String.valueOf("    ")).append(dist).append("m").toString();
                }
                titles[i] = new String(li.getName());
                subtitles[i] = new StringBuilder(String.valueOf(" [")).append(LocalizedTexts.translate(li.getTypeName())).append(details).append("]").append(d).toString();
            }
            this.routeSpinner.setAdapter(new TwoLineListAdapter(titles, subtitles));
        }
        updateListVisibility();
    }

    /**
     * One row per section of the selected journey, each with title, subtitle and an icon index
     * looked up by section category in the "map" property table, falling back to its UNKNOWN
     * entry. Afterwards section 0 is highlighted and display mode 1 set. Without a journey nothing
     * changes.
     */
    private void showSectionList() {
        if (!(getMapModel() == null || getMapModel().getJourney() == null)) {
            this.mapView.getOverlays().remove(this.routeOverlay);
            // The section count is the journey's max value at the selected journey index.
            int count = getMapModel().getJourney().getMaxValue(getMapModel().getJourneyIndex());
            String[] titles = new String[count];
            String[] subtitles = new String[count];
            int[] iconIndices = new int[count];
            Hashtable table = LocalizedTexts.loadPropertyTable("map");
            for (int i = 0; i < count; i++) {
                titles[i] = new String();
                subtitles[i] = new String();
                titles[i] = ((RealtimeConnection) getMapModel().getJourney()).getSectionTitle(getMapModel().getJourneyIndex(), i);
                subtitles[i] = ((RealtimeConnection) getMapModel().getJourney()).getSectionSubtitle(getMapModel().getJourneyIndex(), i);
                String p = (String) table.get(((RealtimeConnection) getMapModel().getJourney()).getSectionCategory(getMapModel().getJourneyIndex(), i));
                if (p == null) {
                    p = (String) table.get("UNKNOWN");
                }
                // A category with neither its own nor an UNKNOWN entry makes parseInt throw.
                iconIndices[i] = Integer.parseInt(p);
            }
            this.routeSpinner.setAdapter(new TwoLineListAdapter(titles, subtitles, iconIndices));
            updateListVisibility();
            this.mapModel.setHighlightIndex(0);
            this.mapModel.setDisplayMode(1);
        }
    }

    /**
     * Hides the balloon and the text and map commands, then sets the spinner's visibility from
     * mode and flags. In mode 1 it shows only when flags are exactly 1 and the journey has at
     * least one section. Mode 2 follows bit 0. Other modes show on bit 0 and hide only when flags
     * are exactly 0. Any other combination leaves visibility as it was. Hiding uses INVISIBLE,
     * so a hidden spinner keeps its space. A footpath's map (mode 1) offers its text again, and
     * a footpath's or journey's map "Map" while its list shows and "Text and map" while hidden.
     */
    private void updateListVisibility() {
        int flags = this.mapModel.getFlags();
        if (this.routeOverlay != null) {
            this.mapView.getOverlays().remove(this.routeOverlay);
        }
        removeCommand(this.textCommand);
        removeCommand(this.textCommand);
        removeCommand(this.textMapCommand);
        removeCommand(this.mapCommand);
        if (this.mode == 1) {
            addCommand(this.textCommand);
            if (flags == 1) {
                if (this.mapModel.getJourney() == null || this.mapModel.getJourney().getMaxValue(this.mapModel.getJourneyIndex()) <= 0) {
                    this.routeSpinner.setVisibility(View.INVISIBLE);
                } else {
                    this.routeSpinner.setVisibility(View.VISIBLE);
                    addCommand(this.mapCommand);
                }
            } else if (flags == 0) {
                this.routeSpinner.setVisibility(View.INVISIBLE);
                addCommand(this.textMapCommand);
            }
        } else if (this.mode == 2) {
            if ((flags & 1) == 1) {
                this.routeSpinner.setVisibility(View.VISIBLE);
                addCommand(this.mapCommand);
            } else if ((flags & 1) == 0) {
                this.routeSpinner.setVisibility(View.INVISIBLE);
                addCommand(this.textMapCommand);
            }
        } else if ((flags & 1) == 1) {
            this.routeSpinner.setVisibility(View.VISIBLE);
        } else if (flags == 0) {
            this.routeSpinner.setVisibility(View.INVISIBLE);
        }
    }

    public RouteMapOverlay getMapModel() {
        return this.mapModel;
    }

    /**
     * Coordinates are in microdegrees (E6), latitude first, as GeoPoint takes them.
     */
    public void setCenter(int lat, int lon) {
        this.mapController.setCenter(new GeoPoint(lat, lon));
    }

    public void animateCenter(int lat, int lon) {
        this.mapController.animateTo(new GeoPoint(lat, lon));
    }

    /**
     * Both zoom setters refresh the model's zoom values and the stations button afterwards.
     */
    public void setZoomLevel(int level) {
        this.mapController.setZoom(level);
        updateZoomState();
    }

    public void zoomToSpan(int latspan, int lonspan) {
        this.mapController.zoomToSpan(latspan, lonspan);
        updateZoomState();
    }

    /**
     * Needs at least two points, otherwise does nothing. Centers on the bounding box in E6 units
     * and zooms to its span widened 30% in latitude and 10% in longitude; latitudes 50,000,000 and
     * 50,100,000 give center 50,050,000 and span 130,000.
     */
    public void zoomToPoints(GeoPoint[] points) {
        boolean z;
        if (points != null && points.length >= 2) {
            int minlat = Math.min(points[0].getLatitudeE6(), points[points.length - 1].getLatitudeE6());
            int minlon = Math.min(points[0].getLongitudeE6(), points[points.length - 1].getLongitudeE6());
            int maxlat = Math.max(points[0].getLatitudeE6(), points[points.length - 1].getLatitudeE6());
            int maxlon = Math.max(points[0].getLongitudeE6(), points[points.length - 1].getLongitudeE6());
            // The first and last points seeded the box, so the loop visits only the inner ones.
            for (int i = 1; i < points.length - 1; i++) {
                minlat = Math.min(minlat, points[i].getLatitudeE6());
                minlon = Math.min(minlon, points[i].getLongitudeE6());
                maxlat = Math.max(maxlat, points[i].getLatitudeE6());
                maxlon = Math.max(maxlon, points[i].getLongitudeE6());
            }
            int center_lat = ((maxlat + minlat) / 2) + 0;
            int center_lon = ((maxlon + minlon) / 2) + 0;
            // leave a margin around the bounding box
            int span_lat = (((maxlat - minlat) * 130) / 100) + 0;
            int span_lon = (((maxlon - minlon) * 110) / 100) + 0;
            setCenter(center_lat, center_lon);
            zoomToSpan(span_lat, span_lon);
            // Stations need zoom 11 or more; below that the button is dimmed and disabled.
            if (this.mapView.getZoomLevel() >= 11) {
                this.stationsButton.setColorFilter(this.enabledFilter);
            } else {
                this.stationsButton.setColorFilter(this.disabledFilter);
            }
            ImageView imageView = this.stationsButton;
            if (this.mapView.getZoomLevel() < 11) {
                z = false;
            } else {
                z = true;
            }
            imageView.setEnabled(z);
        }
    }

    /**
     * Order matters: the map view must exist before the overlays, controller, model and toolbar
     * icons that read its state, and the model gets the max and current zoom before it is added.
     */
    public MapScreen(Screen callback) throws ServiceException {
        this.callback = callback;
        this.commandListener = this;
        this.commandDispatcher.addCommands(this);
        addCommand(this.backCommand);
        setCommandListener(this.commandListener);
        RelativeLayout root = new RelativeLayout(BaseMapActivity.activity);
        // Debug and release builds use different map keys.
        if (BaseMapActivity.isDebuggable()) {
            this.mapView = new MapView(BaseMapActivity.activity, "YOUR_DEBUG_MAPS_API_KEY");
        } else {
            this.mapView = new MapView(BaseMapActivity.activity, "YOUR_RELEASE_MAPS_API_KEY");
        }
        this.locationOverlay = new MyLocationOverlay(BaseMapActivity.activity, this.mapView);
        this.mapView.getOverlays().add(this.locationOverlay);
        this.mapView.setOnTouchListener(this);
        root.addView(this.mapView);
        this.mapController = this.mapView.getController();
        this.mapView.setSatellite(false);
        this.mapModel = new RouteMapOverlay(this);
        RouteMapOverlay routeMapOverlay = this.mapModel;
        // The model's iconCount receives the max zoom level, here and in updateZoomState.
        routeMapOverlay.iconCount = this.mapView.getMaxZoomLevel();
        this.mapModel.zoomLevel = this.mapView.getZoomLevel();
        this.mapView.getOverlays().add(this.mapModel);
        this.mapView.setClickable(true);
        // The same colour in two Porter-Duff modes: DST keeps the icon as drawn, while DST_OUT
        // cuts its alpha by the colour's alpha and so dims it.
        this.disabledFilter = new PorterDuffColorFilter(-792674112, PorterDuff.Mode.DST_OUT);
        this.enabledFilter = new PorterDuffColorFilter(-792674112, PorterDuff.Mode.DST);
        this.toolbar = (LinearLayout) LayoutInflater.from(BaseMapActivity.activity).inflate(R.layout.map_bar, null);
        this.mapModeButton = (ImageView) this.toolbar.findViewById(R.id.map_mapmode);
        this.mapIcon = BitmapFactory.decodeResource(BaseMapActivity.activity.getResources(), R.drawable.map_map);
        this.satelliteIcon = BitmapFactory.decodeResource(BaseMapActivity.activity.getResources(), R.drawable.map_sat);
        this.mapModeButton.setImageBitmap(this.mapView.isSatellite() ? this.satelliteIcon : this.mapIcon);
        this.mapModeButton.setOnClickListener(new MapModeClickListener(this));
        this.stationsButton = (ImageView) this.toolbar.findViewById(R.id.map_stations);
        this.stationsButton.setImageBitmap(new MenuIcon("menu", "POI").getBitmap());
        this.stationsButton.setColorFilter(this.disabledFilter);
        if (this.mapView.getZoomLevel() >= 11) {
            this.stationsButton.setColorFilter(this.enabledFilter);
        } else {
            this.stationsButton.setColorFilter(this.disabledFilter);
        }
        this.stationsButton.setEnabled(this.mapView.getZoomLevel() >= 11);
        this.stationsButton.setOnClickListener(new ZoomGatedTitleClickListener(this));
        this.currentPosButton = (ImageView) this.toolbar.findViewById(R.id.map_current_pos);
        this.currentPosButton.setImageBitmap(new MenuIcon("menu", "REQ_LOCAL").getBitmap());
        this.currentPosButton.setOnClickListener(new MyLocationClickListener(this));
        // A missing or non-numeric ACTIVATE_LIVEMAPS leaves live maps off, since the exception is
        // swallowed and the value stays 0.
        int liveMaps = 0;
        try {
            liveMaps = Integer.parseInt((String) Talnolor.config.get("ACTIVATE_LIVEMAPS"));
        } catch (Exception e) {
        }
        if (liveMaps == 1) {
            this.liveMapOverlay = new TrainOverlay(this.mapView);
        }
        this.liveButton = (ImageView) this.toolbar.findViewById(R.id.map_live);
        this.liveOnIcon = BitmapFactory.decodeResource(BaseMapActivity.activity.getResources(), R.drawable.livemap_on);
        this.liveOffIcon = BitmapFactory.decodeResource(BaseMapActivity.activity.getResources(), R.drawable.livemap_off);
        // The live overlay has not been added at this point, so the button starts with the off
        // icon.
        this.liveButton.setImageBitmap(this.mapView.getOverlays().contains(this.liveMapOverlay) ? this.liveOnIcon : this.liveOffIcon);
        if (liveMaps == 1) {
            this.liveButton.setOnClickListener(new OverlayToggleClickListener(this));
        } else {
            // Without live maps the button is GONE, so it takes no toolbar space.
            this.liveButton.setVisibility(View.GONE);
        }
        this.zoomOutButton = (ImageView) this.toolbar.findViewById(R.id.map_zoom_out);
        this.zoomOutButton.setImageBitmap(new MenuIcon("buttons", "WENIGER").getBitmap());
        this.zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));
        this.zoomInButton = (ImageView) this.toolbar.findViewById(R.id.map_zoom_in);
        this.zoomInButton.setImageBitmap(new MenuIcon("buttons", "MEHR").getBitmap());
        this.zoomInButton.setOnClickListener(new ZoomInClickListener(this));
        // -2 is WRAP_CONTENT; rules 12 and 14 are ALIGN_PARENT_BOTTOM and CENTER_HORIZONTAL,
        // pinning the toolbar to the bottom middle.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(12);
        params.addRule(14);
        this.toolbar.setOnTouchListener(new ConsumingTouchListener(this));
        root.addView(this.toolbar, params);
        this.routeSpinner = new KeyAwareSpinner(BaseMapActivity.activity);
        // Starts with an empty adapter until setMode fills it.
        this.routeSpinner.setAdapter(new TwoLineListAdapter(new String[0], new String[0], new int[0]));
        this.routeSpinner.setOnItemSelectedListener(this);
        // Added last, so it draws above the map and toolbar; -1 is MATCH_PARENT width.
        root.addView(this.routeSpinner, new FrameLayout.LayoutParams(-1, -2, 49));
        this.routeSpinner.setFocusable(true);
        this.routeSpinner.setFocusableInTouchMode(true);
        this.rootView = root;
        // The detector is fed only from onTouch; single and double taps reach this screen through
        // the double-tap listener.
        this.gestureDetector = new GestureDetector(BaseMapActivity.activity, new GestureDetector.SimpleOnGestureListener());
        this.gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Mode 1 highlights the picked section. Mode 2 shifts the selection by two to a segment index:
     * -2 fits the whole route, -1 zooms close to the journey's first sub-item, a valid segment
     * centers on it, and anything past the segments zooms close to the last item's span point.
     * Other modes center on the place whose index is the row id.
     */
    @Override
    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        if (this.mode == 1) {
            if (this.mapModel.getJourney() != null) {
                this.mapModel.setHighlightIndex(position);
                this.mapView.invalidate();
            }
        } else if (this.mode == 2) {
            if (this.mapModel.getJourney() != null) {
                // the first two entries are the whole route and the start
                int segment = this.routeSpinner.getSelectedItemPosition() - 2;
                this.mapModel.setHighlightIndex(segment);
                GeoPoint center = null;
                if (segment == -2) {
                    center = this.mapModel.computeRegionCenter(0, this.mapModel.getSegmentPoints().length - 1);
                } else if (segment == -1) {
                    int[] gp = this.mapModel.getJourney().getSubItems(0);
                    // A fixed span of 1000 E6 units, one thousandth of a degree.
                    zoomToSpan(1000, 1000);
                    // The returned arrays hold longitude at 0 and latitude at 1, hence the swap
                    // for GeoPoint.
                    center = new GeoPoint(gp[1], gp[0]);
                } else if (segment < this.mapModel.segmentStarts.length) {
                    center = this.mapModel.getSegmentCenter(segment);
                } else {
                    int[] gp2 = this.mapModel.getJourney().getSpans(this.mapModel.getJourney().getSize() - 1);
                    zoomToSpan(1000, 1000);
                    center = new GeoPoint(gp2[1], gp2[0]);
                }
                animateCenter(center.getLatitudeE6(), center.getLongitudeE6());
            }
        } else if (this.mapModel.getPlaces() != null) {
            // Row id equals position in TwoLineListAdapter, so it indexes the place vector
            // directly.
            LocationItem item = (LocationItem) this.mapModel.getPlaces().elementAt((int) id);
            if (item != null) {
                animateCenter(item.getY(), item.getX());
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    /**
     * Builds a location item captioned with the translated ORTUNG text plus the current date and
     * time, placed at the map center with type 1, fetches places around it and adds them to the
     * model. A failed fetch is ignored and the screen is still shown.
     */
    @Override
    public void run() {
        GeoPoint center = this.mapView.getMapCenter();
        CalendarDate cd = new CalendarDate();
        String caption = new StringBuilder(String.valueOf(LocalizedTexts.translate("ORTUNG"))).append(" ").append(LocalizedTexts.formatDate(cd)).append(" ").append(LocalizedTexts.formatHourMinute(cd)).toString();
        LocationItem locationItem = new LocationItem(caption);
        LocationItem li = locationItem;
        // X holds longitude and Y latitude, matching how the item is centered elsewhere.
        locationItem.setX(center.getLongitudeE6());
        li.setY(center.getLatitudeE6());
        li.setType(1);
        Vector places = null;
        try {
            places = LocationListScreen.fetchLocations(this.session, li, 2, "", 0);
        } catch (Exception e) {
        }
        if (places != null) {
            this.mapModel.addPlaces(places, center);
        }
        Talnolor.showScreen((Screen) this);
    }

    /**
     * A tap near a live train is consumed without selecting anything; otherwise the point is
     * selected, as a first try only in mode 0.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Point p = new Point((int) event.getX(), (int) event.getY());
        if (this.mapView.getOverlays().contains(this.liveMapOverlay) && this.liveMapOverlay.hasTrainNear(p, this.mapView)) {
            return true;
        }
        selectPoint(p, this.mode == 0);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    /**
     * Stops any pan animation and hides the balloon; below max zoom it centers on the tapped point
     * and zooms in one level, while at max zoom it returns false so the tap is not reported as
     * handled.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean stop = false;
        this.mapController.stopAnimation(false);
        if (this.mapView.getOverlays().contains(this.routeOverlay)) {
            this.mapView.getOverlays().remove(this.routeOverlay);
        }
        if (this.mapView.getZoomLevel() != this.mapView.getMaxZoomLevel()) {
            stop = true;
            GeoPoint p = this.mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
            setCenter(p.getLatitudeE6(), p.getLongitudeE6());
            setZoomLevel(this.mapView.getZoomLevel() + 1);
        }
        return stop;
    }

    /**
     * The gesture detector sees every event first and claims taps; otherwise this returns false so
     * the MapView still gets the event and pans or zooms as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.gestureDetector.onTouchEvent(event)) {
            return true;
        }
        int x;
        int y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = (int) event.getX();
                this.downY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // hide the balloon once the finger has moved more than 15 pixels
                if (this.mapView.getOverlays().contains(this.routeOverlay)) {
                    x = (int) event.getX();
                    y = (int) event.getY();
                    // The balloon stays while the finger remains strictly within 15 pixels on both
                    // axes; down at (100, 100) and a move to (114, 90) keeps it.
                    if (this.downX < x + 15 && this.downY < y + 15 && this.downX > x - 15 && this.downY > y - 15) {
                        break;
                    }
                    this.mapView.getOverlays().remove(this.routeOverlay);
                    break;
                }
                break;
        }
        return false;
    }

    public MapView getMapView() {
        return this.mapView;
    }

    /**
     * Copies max and current zoom into the model and gates the stations button at zoom 11, the
     * same threshold zoomToPoints uses.
     */
    public void updateZoomState() {
        boolean z;
        RouteMapOverlay routeMapOverlay = this.mapModel;
        routeMapOverlay.iconCount = this.mapView.getMaxZoomLevel();
        this.mapModel.zoomLevel = this.mapView.getZoomLevel();
        if (this.mapView.getZoomLevel() < 11) {
            this.stationsButton.setColorFilter(this.disabledFilter);
        }
        if (this.mapView.getZoomLevel() >= 11) {
            this.stationsButton.setColorFilter(this.enabledFilter);
        }
        ImageView imageView = this.stationsButton;
        if (this.mapView.getZoomLevel() < 11) {
            z = false;
        } else {
            z = true;
        }
        imageView.setEnabled(z);
    }

    /**
     * Stops live updates, drops the overlay references, clears every overlay and detaches the map
     * view from the root; with mapView null the map methods can no longer be used.
     */
    public void release() {
        if (this.liveMapOverlay != null) {
            this.liveMapOverlay.stop();
        }
        this.liveMapOverlay = null;
        this.mapModel = null;
        this.routeOverlay = null;
        this.mapView.getOverlays().clear();
        ((RelativeLayout) this.rootView).removeView(this.mapView);
        this.mapView = null;
        this.mapController = null;
    }
}
