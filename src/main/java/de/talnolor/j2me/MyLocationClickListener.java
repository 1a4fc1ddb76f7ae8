/*
 * Turns on the owner's my-location overlay if it is off, then centers the owner's map on its fix;
 * with no fix yet, getMyLocation returns null and the map does not move.
 */
package de.talnolor.j2me;

import android.view.View;

import com.google.android.maps.GeoPoint;

class MyLocationClickListener implements View.OnClickListener {
    final MapScreen owner;

    MyLocationClickListener(MapScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (!this.owner.locationOverlay.isMyLocationEnabled()) {
            this.owner.locationOverlay.enableMyLocation();
        }
        GeoPoint p = this.owner.locationOverlay.getMyLocation();
        if (p != null) {
            this.owner.mapController.setCenter(p);
        }
    }
}
