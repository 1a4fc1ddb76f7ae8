/*
 * Builds an empty item of type 98 and lets LocationMenu.resolveLocation turn it into a location,
 * which onItemSelected with source 0 shows as a location list.
 */
package de.talnolor.j2me;

import android.view.View;

class NearbyStationsClickListener implements View.OnClickListener {
    final LocationFinderView outer;
    NearbyStationsClickListener(LocationFinderView outer) { this.outer = outer; }

    @Override
    public void onClick(View v) {
        LocationItem st = new LocationItem();
        st.setType(98); // POI Type
        st =
                LocationMenu.resolveLocation(st, this.outer, this.outer,
                        0);
        // A null result leaves the page unchanged.
        if (st != null) {
            this.outer.onItemSelected (st,
                    0);
        }
    }
}
