/*
 * Zooms the owner's map out one level through its controller, then calls the owner's
 * updateZoomState.
 */
package de.talnolor.j2me;

import android.view.View;

class ZoomOutClickListener implements View.OnClickListener {
    final MapScreen owner;

    ZoomOutClickListener(MapScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.mapController.zoomOut();
        this.owner.updateZoomState();
    }
}
