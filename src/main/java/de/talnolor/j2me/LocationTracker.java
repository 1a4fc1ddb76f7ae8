/*
 * Keeps one shared position fix from Android's location service and reports it to a waiting
 * PositionListener once it is accurate enough. startWithAccuracy first tries the newest last-known
 * fix. Unless maxUpdateTime is -1 it then schedules a timeout, and it posts a LocationRequestTask
 * that subscribes this tracker to GPS and network updates. onLocationChanged and onStatusChanged
 * then update the shared coordinates, accuracy and status. Reporting a fix calls stop, which
 * cancels the timer, unsubscribes and drops the listener. The tracker is a lazily created
 * singleton with a static timer, so reset is needed to start over with fresh state.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import de.talnolor.android.app.BaseMapActivity;

import java.util.Timer;

public class LocationTracker implements LocationListener, ValueListener {

    private static LocationTracker instance = null;

    private PositionListener listener;

    private long maxAge = 60000;
    private int requiredAccuracy = 0;

    private int longitudeE6;
    private int latitudeE6;
    /**
     * Package-visible so LocationRequestTask can mark the tracker out of service.
     */
    int status = LocationProvider.TEMPORARILY_UNAVAILABLE;
    LocationManager locationManager = null;
    private boolean gpsFixed = false;
    /**
     * Best accuracy seen, in meters. Integer.MAX_VALUE means none yet, so the first fix that
     * carries an accuracy is always accepted.
     */
    private int accuracy = Integer.MAX_VALUE;
    private long lastFixTime;

    private static Timer timer;

    private LocationTracker() {

    }

    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    public void start(long maxUpdateTime, long maxAge) {
        startWithAccuracy(maxUpdateTime, 0, maxAge, null);
    }

    public void startWithAccuracy(long maxUpdateTime, int requiredAccuracy, long maxAge, PositionListener l) {
        this.requiredAccuracy = requiredAccuracy;
        this.maxAge = maxAge;
        // Proceeds when maxUpdateTime is -1, which always requests and sets no timeout, or when it
        // is at least 1 and the current fix is not fresh. A value of 0 or any other negative value
        // does nothing.
        if ((isFresh() == false || maxUpdateTime == -1) && (maxUpdateTime >= 1 || maxUpdateTime == -1)) {
            Object ls = BaseMapActivity.activity.getSystemService(Context.LOCATION_SERVICE);
            if (ls == null) {
                status = LocationProvider.OUT_OF_SERVICE;
            } else {
                locationManager = (LocationManager)ls;

                listener = l;

                // This runs before the timeout is scheduled because it cancels any existing timer.
                // It runs after listener becomes l, so a qualifying cached fix goes to l. Reporting
                // it stops the tracker, which clears the listener: then nothing more is requested.
                useLastKnownLocation();
                if (l != null && listener == null) {
                    return;
                }

                if (maxUpdateTime != -1) {
                    scheduleTimeout(maxUpdateTime);
                }

                BaseMapActivity.activity.runOnUiThread(new LocationRequestTask(this));
            }
        }
    }

    private void useLastKnownLocation() {
        if (isFresh()) {
            return;
        }
        // A stale fix is discarded before the cached one is read, so a failed lookup leaves zero
        // coordinates and no fix time.
        longitudeE6 = 0;
        latitudeE6 = 0;
        accuracy = Integer.MAX_VALUE;
        // The timer is only cancelled here, not cleared; scheduleTimeout replaces it afterwards.
        if (timer != null) {
            timer.cancel();
        }
        lastFixTime = 0;
        status = LocationProvider.TEMPORARILY_UNAVAILABLE;

        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location netLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        Location bestLocation = null;
        if (gpsLocation != null && netLocation == null) {
            bestLocation = gpsLocation;
        } else if (gpsLocation == null && netLocation != null) {
            bestLocation = netLocation;
        } else if (gpsLocation != null && netLocation != null) {
            // When both providers have a fix, the newer one wins, and the network fix wins a tie.
            if (gpsLocation.getTime() > netLocation.getTime()) {
                bestLocation = gpsLocation;
            } else {
                bestLocation = netLocation;
            }
        }

        if (bestLocation == null) {
            return;
        }

        if (System.currentTimeMillis() - bestLocation.getTime() < maxAge) {
            longitudeE6 = (int)(bestLocation.getLongitude() * 1E6);
            latitudeE6 = (int)(bestLocation.getLatitude() * 1E6);
            // A cached fix counts at twice its reported accuracy, so 25 m becomes 50 and fails a
            // required accuracy of 40.
            accuracy = (int)bestLocation.getAccuracy()*2;
            lastFixTime = bestLocation.getTime();
            status = LocationProvider.AVAILABLE;

            if (accuracy <= requiredAccuracy && listener != null) {
                listener.onPositionChanged(latitudeE6, longitudeE6, accuracy);
                stop();
            }
        }
    }

    private void scheduleTimeout(long time) {
        if (time > 0) {

            if (timer != null) {
                timer.cancel();
                timer.purge();
            }

            // The task is given the shared instance, the same object that stop unsubscribes.
            TimerCallbackTask task = new TimerCallbackTask(instance);
            timer = new Timer();
            timer.schedule(task, time);
        }
    }

    private void cancelTimeout() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    public void stop() {
        cancelTimeout();
        if (locationManager != null) {
            locationManager.removeUpdates(instance);
        }
        listener = null;
    }

    public boolean isFresh() {
        // With requiredAccuracy 0 only age counts. With maxAge 60000, a fix taken 30 s ago is
        // fresh and one taken 90 s ago is not.
        if (requiredAccuracy > 0 && accuracy > requiredAccuracy) {
            return false;
        }
        long currentTime = System.currentTimeMillis();
        return (lastFixTime + maxAge > currentTime);
    }

    @Override
    public void onValueChanged(int oldValue) {
        stop();
    }

    public void setMaxAge(long time) {
        maxAge = time;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix is taken when it has no accuracy or is at least as accurate as the best so far. A
        // fix without accuracy keeps the old accuracy value.
        if ((location.hasAccuracy() && location.getAccuracy() <= accuracy) || !location.hasAccuracy()) {
            longitudeE6 = (int)(location.getLongitude() * 1E6);
            latitudeE6 = (int)(location.getLatitude() * 1E6);
            if (location.hasAccuracy()) {
                accuracy = (int)location.getAccuracy();
            }
            lastFixTime = location.getTime();
            status = LocationProvider.AVAILABLE;
        }

        boolean isFineProvider = "gps".equals(location.getProvider());

        // Once a GPS fix has arrived, network fixes can still update the stored position but no
        // longer trigger a report.
        if (!gpsFixed || isFineProvider) {
            if (gpsFixed == false && isFineProvider) {
                gpsFixed = true;
            }

            // The listener gets the position once and is then dropped by stop.
            if (accuracy <= requiredAccuracy && listener != null) {
                listener.onPositionChanged(latitudeE6, longitudeE6, accuracy);
                stop();
            }
        }
    }

    @Override
    public void onProviderDisabled(String p) {

    }

    @Override
    public void onProviderEnabled(String p) {

    }

    @Override
    public void onStatusChanged(String p, int s, Bundle b) {
        if ("gps".equals(p)) {
            // GPS counts as fixed only while its own status is AVAILABLE, and while it is,
            // statuses from other providers are ignored.
            gpsFixed = s == LocationProvider.AVAILABLE;
        }
        if (!gpsFixed || "gps".equals(p)) {
            if (s == LocationProvider.OUT_OF_SERVICE) {
                status = LocationProvider.OUT_OF_SERVICE;
            } else if (s == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                status = LocationProvider.TEMPORARILY_UNAVAILABLE;
            } else if (latitudeE6 != 0 || longitudeE6 != 0) {
                status = LocationProvider.AVAILABLE;
            }
        }
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public String getLocationText() {
        String ret = "";
        // A coordinate of exactly 0 on either axis is treated as unknown. Otherwise latitudeE6
        // 52520000 prints as 52.52, followed by the accuracy in meters when it is positive.
        if (longitudeE6 == 0 || latitudeE6 == 0) {
            ret += LocalizedTexts.translate("LOCATING_UNKNOWN");
        } else {
            ret += latitudeE6 / 1E6 + " " + longitudeE6 / 1E6 + " ";
            if (accuracy > 0) {
                ret += "(" + accuracy + "m) ";
            }
            if (status == 3) {
                ret += LocalizedTexts.translate("GPS_LAST");
            } else {
                ret += LocalizedTexts.translate("GPS_ST_KOORAVAIL");
            }
        }

        return ret;
    }

    public int getStatus() {
        return status;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public static void reset() {
        // Stops updates, clears the static timer through stop, and drops the singleton, so the
        // next getInstance starts with default fields.
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }
}
