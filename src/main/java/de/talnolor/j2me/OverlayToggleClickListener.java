/*
 * Toggles the owner's live overlay on each click, using its presence in the map's overlay list as
 * the on/off state. Turning off swaps in the off icon, stops the overlay and removes it; turning
 * on swaps in the on icon, adds it, then starts it; postInvalidate then queues a redraw.
 */
package de.talnolor.j2me;

import android.view.View;

class OverlayToggleClickListener implements View.OnClickListener {
    final MapScreen owner;

    OverlayToggleClickListener(MapScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        if (this.owner.mapView.getOverlays().contains(this.owner.liveMapOverlay)) {
            this.owner.liveButton.setImageBitmap(this.owner.liveOffIcon);
            this.owner.liveMapOverlay.stop();
            this.owner.mapView.getOverlays().remove(this.owner.liveMapOverlay);
            this.owner.mapView.postInvalidate();
            return;
        }
        this.owner.liveButton.setImageBitmap(this.owner.liveOnIcon);
        this.owner.mapView.getOverlays().add(this.owner.liveMapOverlay);
        this.owner.liveMapOverlay.start();
        this.owner.mapView.postInvalidate();
    }
}
