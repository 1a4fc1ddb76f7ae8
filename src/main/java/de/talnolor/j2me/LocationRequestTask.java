/*
 * Registers the tracker for GPS and network updates every 5 seconds with no minimum distance; the
 * tracker posts it to the UI thread. A failure of either request is swallowed, and the tracker is
 * marked out of service only when both fail.
 */
package de.talnolor.j2me;

import android.location.LocationManager;
import android.location.LocationProvider;

class LocationRequestTask implements Runnable {

    final LocationTracker tracker;

    LocationRequestTask(LocationTracker t) {
        tracker = t;
    }

    public void run() {
        boolean gpsTurnedOn = false;
        try {
            tracker.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0F,
                tracker);
            gpsTurnedOn = true;
        } catch (Exception e) {
            // no gps
        }

        boolean networkTurnedOn = false;
        try {
            tracker.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L,
                0.0F, tracker);
            networkTurnedOn = true;
        } catch (Exception e) {
            // no network location
        }

        if (!gpsTurnedOn && !networkTurnedOn) {
            tracker.status = LocationProvider.OUT_OF_SERVICE;
        }
    }

}
