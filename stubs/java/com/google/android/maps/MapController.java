// Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves:
// moves and zooms a MapView; animations jump straight to their end.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint p) {
		map.center = p;
		map.postInvalidate();
	}

	public void animateTo(GeoPoint p) {
		setCenter(p);
	}

	public int setZoom(int level) {
		map.zoom = Math.max(1, Math.min(map.getMaxZoomLevel(), level));
		map.postInvalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		int z = map.zoom;
		return setZoom(z + 1) != z;
	}

	public boolean zoomOut() {
		int z = map.zoom;
		return setZoom(z - 1) != z;
	}

	/** Picks the closest zoom level at which both spans (micro-degrees) fit into the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int z = map.getMaxZoomLevel();
		while (z > 1 && (latSpanE6 * MapView.scaleAt(z) > map.viewHeight() || lonSpanE6 * MapView.scaleAt(z) > map.viewWidth())) {
			z--;
		}
		setZoom(z);
	}

	/**
	 * Does nothing, since animateTo here jumps at once, whereas the real controller stops a
	 * running animation.
	 */
	public void stopAnimation(boolean jumpToFinish) {
	}
}
