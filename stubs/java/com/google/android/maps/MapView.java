// Stand-in for the Google Maps add-on library (com.google.android.maps), which no registry serves:
// a view that draws its overlays in order on a plain background (no tiles are fetched), through a
// linear projection set by zoom level and centre. Drags pan the map; touches go to the overlays,
// and taps go to each overlay's onTap until one takes it.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends ViewGroup {
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	/**
	 * The API key is ignored, whereas the real MapView uses it to load map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
	}

	/** Pixels per micro-degree at a zoom level: the world's 360 degrees are 256 * 2^zoom pixels wide. */
	static double scaleAt(int zoom) {
		return 256.0 * (1 << zoom) / 360e6;
	}

	double pixelsPerE6() {
		return scaleAt(zoom);
	}

	int viewWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Always 19 here, whereas the real view reports a maximum that depends on the map area and
	 * mode.
	 */
	public int getMaxZoomLevel() {
		return 19;
	}

	public int getLatitudeSpan() {
		return (int) (viewHeight() / pixelsPerE6());
	}

	public int getLongitudeSpan() {
		return (int) (viewWidth() / pixelsPerE6());
	}

	public boolean isSatellite() {
		return satellite;
	}

	/**
	 * Here this only changes the background colour, whereas the real view shows satellite imagery.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
		postInvalidate();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xff4a5a3a : 0xffeae6df);
		for (Overlay o : overlays) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging |= Math.abs(x - downX) + Math.abs(y - downY) > 10;
			if (dragging) {
				double s = pixelsPerE6();
				center = new GeoPoint(center.getLatitudeE6() + (int) ((y - lastY) / s), center.getLongitudeE6() - (int) ((x - lastX) / s));
				lastX = x;
				lastY = y;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = projection.fromPixels((int) x, (int) y);
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}
}
