/*
 * Map overlay that draws a rounded white balloon showing the location's name, with a pointer whose
 * tip sits on the location's map point. Each draw also records a rectangle around the balloon
 * body, which hitTest later checks touches against.
 */
package de.talnolor.j2me;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.talnolor.android.app.BaseMapActivity;

public class MapBalloonOverlay extends Overlay {
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;

	private Rect hitRect;

	private LocationItem item;

	private int textSize;

	public MapBalloonOverlay() {
		super();
		DisplayMetrics metrics = new DisplayMetrics();
		BaseMapActivity.activity.getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);
		// 16 scaled pixels: with a scaledDensity of 1.5 the text is 24 pixels high.
		textSize = (int) (160f * metrics.scaledDensity / 10f);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setARGB(255, 255, 255, 255);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setPathEffect(new CornerPathEffect(5f));

		strokePaint = new Paint(fillPaint);
		strokePaint.setARGB(0x40, 0x40, 0x40, 0x80);
		strokePaint.setStrokeWidth(2);
		strokePaint.setStyle(Paint.Style.STROKE);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setARGB(255, 0, 0, 0);
	}

	public MapBalloonOverlay(LocationItem item) {
		this();
		this.item = item;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			// Drawing happens only in the non-shadow pass and only for a non-empty name; otherwise
			// hitRect keeps its previous value.
			if (item.getName() != null && !item.getName().equals("")) {
				Point screenPts = mapView.getProjection().toPixels(
						item.toGeoPoint(), null);

				Rect bounds = new Rect();
				textPaint.getTextBounds(item.getName(), 0, item.getName()
						.length(), bounds);

				// Half the text width, and half the text height plus 10. For example, bounds of 60
				// by 14 give width2 30 and height2 17, so the body is 34 pixels tall and rises
				// from 40 pixels above the point.
				int width2 = (bounds.right - bounds.left) / 2;
				int height2 = (bounds.bottom - bounds.top) / 2 + 10;

				// For that example the rectangle spans x-50 to x+50 and y-74 to y-40.
				hitRect = new Rect();
				hitRect.left = screenPts.x - 20 - width2;
				hitRect.right = screenPts.x + 20 + width2;
				hitRect.top = screenPts.y - 40 - height2 * 2;
				hitRect.bottom = screenPts.y - 40;

				// balloon outline with a pointer down to the location
				Path p = new Path();
				p.moveTo(screenPts.x, screenPts.y);
				p.rLineTo(-20, -40);
				p.rLineTo(-width2, 0);
				p.rLineTo(0, -height2 * 2);
				p.rLineTo(2 * width2 + 20, 0);
				p.rLineTo(0, height2 * 2);
				p.rLineTo(-width2, 0);
				p.close();

				canvas.drawPath(p, fillPaint);
				canvas.drawPath(p, strokePaint);

				// x-10 is the middle of the balloon body, which runs from x-20-width2 to x+width2.
				canvas.drawText(item.getName(), screenPts.x - 10, 
						screenPts.y - height2 - 35, textPaint);

			}

		}
	}

	public LocationItem getItem() {
		return item;
	}

	public void setItem(LocationItem item) {
		this.item = item;
	}

	/**
	 * Uses the rectangle from the most recent draw, so this returns false until the balloon has
	 * been drawn once.
	 */
	public boolean hitTest(Point p, MapView mapView) {
		if (item != null && hitRect != null) {
			return hitRect.contains(p.x, p.y);
		} else
			return false;
	}
}
