// Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves:
// converts between map points and view pixels with the MapView's linear projection.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double s = map.pixelsPerE6();
		GeoPoint c = map.getMapCenter();
		out.x = map.viewWidth() / 2 + (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) * s);
		// Latitude maps to y linearly here, whereas real Google Maps uses a Mercator projection.
		out.y = map.viewHeight() / 2 - (int) Math.round((in.getLatitudeE6() - c.getLatitudeE6()) * s);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double s = map.pixelsPerE6();
		GeoPoint c = map.getMapCenter();
		return new GeoPoint(c.getLatitudeE6() - (int) Math.round((y - map.viewHeight() / 2) / s),
				c.getLongitudeE6() + (int) Math.round((x - map.viewWidth() / 2) / s));
	}
}
