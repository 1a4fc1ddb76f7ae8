/*
 * A map marker built either from coordinates, a kind, a bitmap and a label, or from an existing
 * LocationItem. Positions are held as a GeoPoint in integer microdegrees, and toItem turns a
 * marker back into a LocationItem.
 */
package de.talnolor.j2me;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

public class MapItem {
	protected int minZoom;
	protected int maxZoom;

	final RouteMapOverlay owner;

	protected int index;

	protected GeoPoint point;
	protected final int kind;
	protected Bitmap bitmap;
	protected String label;
	protected LocationItem source;
	protected int layer;

	public MapItem(final RouteMapOverlay owner, final int lat, final int lon,
			final int kind, final Bitmap bitmap, final String label) {
		this.owner = owner;
		index = -1;
		point = new GeoPoint(lat, lon);
		this.kind = kind;
		this.bitmap = bitmap;
		this.label = label;
	}

	/**
	 * The item's Y is used as latitude and its X as longitude; no bitmap is set.
	 */
	public MapItem(final RouteMapOverlay owner, final LocationItem item) {
		this.owner = owner;
		this.index = -1;
		this.point = new GeoPoint(item.getY(), item.getX());
		source = item;
		kind = item.getType();
		this.label = item.getName();
		layer = item.getLength();
	}

	public int getLongitude() {
		return point.getLongitudeE6();
	}

	public int getLatitude() {
		return point.getLatitudeE6();
	}

	public LocationItem toItem() {
		LocationItem item;
		// A marker built from an item returns that same item; otherwise a new one is built on
		// every call.
		if (source != null) {
			item = source;
		} else {
			// A nonzero layer selects the constructor that also takes the layer; longitude is
			// passed before latitude.
			if (layer != 0) {
				item = new LocationItem(label, layer, point.getLongitudeE6(),
						point.getLatitudeE6());
			} else {
				item = new LocationItem(label, point.getLongitudeE6(),
						point.getLatitudeE6());
			}
			item.setType(kind);
		}
		return item;
	}
}
