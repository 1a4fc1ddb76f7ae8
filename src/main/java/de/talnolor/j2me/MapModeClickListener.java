/*
 * Flips the shared map view between satellite and street display on each click, then swaps the
 * screen's mode button image to match the new state.
 */
package de.talnolor.j2me;

import android.view.View;

class MapModeClickListener implements View.OnClickListener {
    final MapScreen screen;

    MapModeClickListener(MapScreen mapScreen) {
        this.screen = mapScreen;
    }

    @Override
    public void onClick(View v) {
        this.screen.mapView.setSatellite(!this.screen.mapView.isSatellite());
        this.screen.mapModeButton.setImageBitmap(this.screen.mapView.isSatellite() ? this.screen.satelliteIcon : this.screen.mapIcon);
    }
}
