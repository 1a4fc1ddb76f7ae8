/*
 * Wraps another screen that does the real work. The constructor asks RouteService for a route of
 * mode 1 to the location, and tryCreate, startRoute, startConnections and startDetails each
 * replace the wrapped screen. When the service throws, an error MessageDialog that returns to the
 * parent screen is wrapped instead. getView returns the wrapped view, and onShow hands over to the
 * wrapped screen through Talnolor.showScreen. The static clear and refresh methods are empty.
 */
package de.talnolor.j2me;

import android.view.View;

import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ViewScreen;

public class LayoutPlanScreen extends ViewScreen implements Runnable {
    private LocationItem location = null;
    private Screen currentScreen = null;
    private Screen parentScreen = null;

    public LayoutPlanScreen(LocationItem location, int type, int poiType, Screen returnScreen) {
        this.location = location;
        parentScreen = returnScreen;
        try {
            currentScreen = (RouteService.requestRoute(returnScreen, location, null, null, 1, false));
        } catch(ServiceException e) {
            currentScreen = (new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("MAP_ERR_ERRCODE") + ": " + e.getMessage(), returnScreen));
        }
    }

    public LayoutPlanScreen(LocationItem location, Screen returnScreen) {
        // The coordinates fill the type and poiType parameters, which that constructor does not
        // read.
        this(location, location.getX(), location.getY(), returnScreen);
    }

    public static void clearPlan(int id) {
    }

    public static void clearLocation(LocationItem location) {
    }

    public static int planCode() {
        return 1;
    }

    public static void refreshPlan() {
    }

    public static boolean canShowPlan(LocationItem location) {
        return RouteChecker.check(location);
    }

    public boolean isAvailable() {
        return tryCreate(0);
    }

    /**
     * Succeeds only when RouteChecker.check(poiType) is true, and the checker then becomes the
     * wrapped screen. A false check returns false and keeps the previous screen. An exception also
     * returns false but swaps in the error dialog. isAvailable is this call with poiType 0, so
     * calling it changes what onShow later shows.
     */
    public boolean tryCreate(int poiType) {
        try {
            RouteChecker checker = new RouteChecker(location, parentScreen);
            if(checker.check(poiType)) {
                currentScreen = checker;
                return true;
            }
        } catch(Exception ex) {
            currentScreen = (new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("MAP_ERR_ERRCODE") + ": " + ex.getMessage(), parentScreen));
        }
        return false;
    }

    public void startRoute(LocationListScreen locationList, LocationItem location, ItemListener listener, int modeId, boolean showDetails) {
        try {
            currentScreen = (RouteService.requestRoute(parentScreen, this.location, locationList, listener, modeId, showDetails));
        } catch(ServiceException e) {
            currentScreen = (new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("MAP_ERR_ERRCODE") + ": " + e.getMessage(), parentScreen));
        }
    }

    public void startConnections(RealtimeConnection request, int type, RouteDetailScreen routeDetails, boolean newRequest) {
        try {
            currentScreen = (RouteService.requestConnections(parentScreen, location, request, type, newRequest));
        } catch(ServiceException e) {
            currentScreen = (new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("MAP_ERR_ERRCODE") + ": " + e.getMessage(), parentScreen));
        }
    }

    public void startDetails(TimetableModel router, ExtendedEditor initialTask) {
        try {
            currentScreen = (RouteService.requestDetails(parentScreen, initialTask, router));
        } catch(ServiceException e) {
            currentScreen = (new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("MAP_ERR_ERRCODE") + ": " + e.getMessage(), parentScreen));
        }
    }

    @Override
    public View getView() {
        return currentScreen.getView();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The new thread runs run(), which calls showScreen with currentScreen, so this wrapper is
        // replaced by the screen it holds.
        new Thread(this).start();
    }

    @Override
    public void run() {
        Talnolor.showScreen(currentScreen);
    }
}
