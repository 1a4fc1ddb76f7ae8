/*
 * Opens a wait dialog, titled with the translated AW_TITLE text and stored as the owner's session,
 * only when the map is at zoom level 11 or closer; at lower zoom a click does nothing.
 */
package de.talnolor.j2me;

import android.view.View;

import de.talnolor.android.map.Screen;

class ZoomGatedTitleClickListener implements View.OnClickListener {
    final MapScreen owner;

    ZoomGatedTitleClickListener(MapScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.mapView.getZoomLevel() >= 11) {
            MapScreen mapScreen = this.owner;
            mapScreen.session = new WaitDialog(LocalizedTexts.translate("AW_TITLE"), mapScreen, mapScreen);
            Talnolor.showScreen((Screen) this.owner.session);
        }
    }
}
