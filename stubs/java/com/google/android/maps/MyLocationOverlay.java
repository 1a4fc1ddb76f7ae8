// Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves:
// shows the device position as a dot, fed by android.location.LocationManager (GPS and network).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager manager;
	private final MapView mapView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile GeoPoint myLocation;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(0xff2060ff);
	}

	public synchronized boolean enableMyLocation() {
		if (!enabled && manager != null) {
			for (String provider : manager.getProviders(true)) {
				try {
					Location last = manager.getLastKnownLocation(provider);
					if (last != null && myLocation == null) {
						onLocationChanged(last);
					}
					manager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
					enabled = true;
				} catch (SecurityException e) {
					// no permission for this provider
				}
			}
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		if (enabled) {
			manager.removeUpdates(this);
			enabled = false;
		}
	}

	public boolean isMyLocationEnabled() {
		return enabled;
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * Draws only a fixed-size dot, whereas the real overlay also draws a circle for the accuracy
	 * of the fix.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint p = myLocation;
		if (!shadow && p != null) {
			Point xy = mapView.getProjection().toPixels(p, null);
			canvas.drawCircle(xy.x, xy.y, 8, paint);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
		mapView.postInvalidate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
