/*
 * Zooms the owner's map in one level through its controller, then calls the owner's
 * updateZoomState.
 */
package de.talnolor.j2me;

import android.view.View;

class ZoomInClickListener implements View.OnClickListener {
    final MapScreen owner;

    ZoomInClickListener(MapScreen owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        this.owner.mapController.zoomIn();
        this.owner.updateZoomState();
    }
}
