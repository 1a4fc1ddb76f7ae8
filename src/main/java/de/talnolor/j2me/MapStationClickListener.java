/*
 * Starts map-based choice by passing a new empty LocationItem with source 2 to onItemSelected,
 * which builds the route points from config values.
 */
package de.talnolor.j2me;

import android.view.View;

class MapStationClickListener implements View.OnClickListener {
    final LocationFinderView outer;
    MapStationClickListener(LocationFinderView outer) { this.outer = outer; }

    @Override
    public void onClick(View v) {
        LocationItem st = new LocationItem();
        if (st != null) {
            this.outer.onItemSelected (st,2);
        }
    }
}
