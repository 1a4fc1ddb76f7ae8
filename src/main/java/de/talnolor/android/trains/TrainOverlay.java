/*
 * Shows live train positions on a Google Maps MapView and lets the user pick one train to see its
 * route. start() launches a background thread whose run() loop polls a location server every 1.5
 * seconds for trains inside the visible map area. It replaces the shared trains set under that
 * set's lock and asks the map to redraw. draw(), onTap() and hasTrainNear() read the same set
 * under the same lock, so they never see a half-replaced list. Tapping a train creates a
 * TrainRoute, which loads its stops on its own thread and is drawn beneath the trains.
 */
package de.talnolor.android.trains;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.talnolor.android.map.Image;
import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.ListEditor;
import de.talnolor.j2me.InternetControl;
import de.talnolor.j2me.ConnectionException;
import de.talnolor.j2me.MenuIcon;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Also passed as the ListEditor argument of every download, both here and in TrainRoute.
 */
public class TrainOverlay extends Overlay implements ListEditor,
		Runnable {

	/**
	 * Current trains as TrainPoint objects; the poll thread writes them and draw and the tap
	 * handlers read them, each while synchronized on the set itself.
	 */
	private Set trains;
	/**
	 * One bitmap per product class, indexed 0 to 9; entries stay null if the image sheet fails to
	 * load, which draw checks through icons[0].
	 */
	private Bitmap[] icons;

	private MapView mapView;
	/**
	 * The poll thread this overlay currently owns; run() exits once it is no longer this field's
	 * value, so a thread left from an earlier start() stops polling.
	 */
	private volatile Thread thread;
	private volatile boolean running;
	/**
	 * Set by stop() and read by the loop in run(); volatile so the poll thread sees the change
	 * without locking.
	 */
	private volatile boolean stopRequested;

	private final Paint outlinePaint = new Paint();
	private final Paint[] fillPaints = new Paint[10];
	private final Paint selectedPaint = new Paint();
	private final Paint labelPaint = new Paint();
	/**
	 * Base size in pixels from which the arrow, the small square and the label offset are all
	 * derived.
	 */
	private final float iconSize;
	private final float iconHeight;
	private final Path arrowPath;
	private final Rect iconRect;

	private final int productClassCount = 10;
	
	/**
	 * Scratch rectangle reused for every label in draw(), so only the drawing code may touch it.
	 */
	private Rect textBounds = new Rect();

	/**
	 * Route of the train chosen by the last tap, or null; selectedTrainName holds that train's
	 * name, which is how the highlight finds the train again after each poll replaces the
	 * TrainPoint objects.
	 */
	private TrainRoute selectedRoute;
	private String selectedTrainName;
	
	public TrainOverlay(MapView mapView) {
		this.mapView = mapView;
		this.trains = new HashSet();
		this.icons = new Bitmap[this.productClassCount];
		try {
			Image iconImg = Image.load("products_small.png");
			for (int i = 0; i < this.productClassCount; i++) {
				this.icons[i] = new MenuIcon(iconImg, i).getBitmap();
			}
		} catch (IOException e) {
		}
		// A failed load leaves icons[0] null, and then a fixed size of 36 is used. Example:
		// 24-pixel-high icons give 24 * 4 / 3 = 32.
		if (this.icons[0] != null) {
			this.iconSize = this.icons[0].getHeight() * 4 / 3;
		} else {
			this.iconSize = 36;
		}
		this.iconHeight = this.iconSize;
		
		// One fill colour per product class; classes 6 and 9 fall to the default branch.
		for (int i = 0; i < this.productClassCount; i++) {
			this.fillPaints[i] = new Paint();
			this.fillPaints[i].setAntiAlias(true);
			this.fillPaints[i].setStyle(Paint.Style.FILL);
			this.fillPaints[i].setPathEffect(new CornerPathEffect(3));
			
			switch (i) {
			case 0:
				this.fillPaints[i].setARGB(0xff, 0x70, 0, 0);
				break;
			case 1:
				this.fillPaints[i].setARGB(0xff, 0xa0, 0x20, 0x20);
				break;
			case 2:
				this.fillPaints[i].setARGB(0xff, 0xa0, 0x50, 0x50);
				break;
			case 3:
				this.fillPaints[i].setARGB(0xff, 0x00, 0x70, 0x00);
				break;
			case 4:
			case 7:
				this.fillPaints[i].setARGB(0xff, 0x20, 0xa0, 0x20);
				break;
			case 5:
				this.fillPaints[i].setARGB(0xff, 0x20, 0x20, 0xa0);
				break;
			case 8:
				this.fillPaints[i].setARGB(0xff, 0, 0, 0x70);
				break;
			default:
				this.fillPaints[i].setARGB(0xff, 0xa0, 0x50, 0x50);
			}
		}
		
		// Copies anti-aliasing, fill style and corner effect from the first fill paint, then swaps
		// only the colour.
		this.selectedPaint.set(this.fillPaints[0]);
		this.selectedPaint.setARGB(0xff, 0xd0, 0x80, 0);
		
		this.outlinePaint.setAntiAlias(true);
		this.outlinePaint.setARGB(0xff, 0xff, 0xff, 0xff);
		this.outlinePaint.setStyle(Paint.Style.STROKE);
		this.outlinePaint.setStrokeWidth(2);
		
		this.labelPaint.setAntiAlias(true);
		this.labelPaint.setTextAlign(Align.CENTER);
		this.labelPaint.setTextSize(10);
		this.labelPaint.setFakeBoldText(true);
		this.labelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		
		this.arrowPath = new Path();		
		// edge is iconSize / 4 times the square root of 2, about 12.7 for iconSize 36. The lines
		// form a chevron from (-edge, -edge) to a tip at (0, -3 * edge), about 38 pixels above the
		// centre, and back to (edge, -edge), over a circle of radius 18, so the tip points toward
		// negative y before rotation.
		float edge = (float)Math.sqrt(2 * (this.iconSize / 4) * (this.iconSize / 4));
		this.arrowPath.moveTo(-edge, -edge);
		this.arrowPath.rLineTo(edge, -2 * edge);
		this.arrowPath.rLineTo(edge, 2 * edge);
		this.arrowPath.addCircle(0, 0, this.iconSize / 2, Direction.CW);
		
		// Square drawn at low zoom; with iconSize 36 it spans -12 to 12 on both axes around the
		// train position.
		this.iconRect = new Rect();
		this.iconRect.left = (int)(-this.iconSize / 3);
		this.iconRect.right = (int)(this.iconSize / 3);
		this.iconRect.top = (int)(-this.iconHeight / 3);
		this.iconRect.bottom = (int)(this.iconHeight / 3);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow) {
			
			// Route
			if (this.selectedRoute != null && (((int)Math.pow(2, this.selectedRoute.productClass)) & this.productClassMask()) != 0) {
				// Drawn only while the route's product class bit is set in the current zoom's
				// mask. Example: at zoom 13 the mask is 159, so class 4 (bit value 16) is shown
				// and class 5 (32) is not.
				this.selectedRoute.drawRoute(canvas, mapView);
			}
			
			// Zuege zeichnen
			Projection proj = mapView.getProjection();
			Point curPoint = new Point();
			
			synchronized (this.trains) {
				for (Iterator iter = this.trains.iterator(); iter.hasNext();) {
					TrainPoint t = (TrainPoint) iter.next();
					proj.toPixels(t, curPoint);
					
					// rect unten
					if (mapView.getZoomLevel() > 8) {
						// Above zoom 8 each train gets a name label and a direction arrow; at
						// lower zoom only a small coloured square.
						String name = t.getName();
						this.labelPaint.getTextBounds(name, 0, name.length(), this.textBounds);
						// getTextBounds measures relative to the text origin; these lines centre
						// the box horizontally with 5 pixels of padding and move it down by 1.5 *
						// iconHeight, the baseline drawText uses below. Example: text 40 wide
						// spans -25 to 25.
						this.textBounds.left = -(this.textBounds.right / 2 + 5);
						this.textBounds.right = this.textBounds.right / 2 + 5;
						this.textBounds.top += (int)(3 * this.iconHeight / 2) - 5;
						this.textBounds.bottom += (int)(3 * this.iconHeight / 2) + 5;
						// The matrix is moved to the train's pixel position so shapes are drawn
						// around the origin; save() and restore() give the next train the original
						// matrix.
						Matrix mx = canvas.getMatrix();
						canvas.save();
						mx.postTranslate(curPoint.x, curPoint.y);
						canvas.setMatrix(mx);
						// The highlight matches by name, since each poll creates new TrainPoint
						// objects.
						if (t.getName().equals(this.selectedTrainName)) {
							canvas.drawRect(this.textBounds, this.selectedPaint);
						} else {
							// Math.min keeps the paint index inside the 10 fill paints.
							canvas.drawRect(this.textBounds, this.fillPaints[Math.min(t.getProductClass(), this.productClassCount - 1)]);
						}
						canvas.drawRect(this.textBounds, this.outlinePaint);
						canvas.drawText(t.getName(), 0, 3 * this.iconHeight / 2, this.labelPaint);
						
						// arrow
						mx.preRotate(-t.getDirection());
						canvas.setMatrix(mx);
						if (t.getName().equals(this.selectedTrainName)) {
							canvas.drawPath(this.arrowPath, this.selectedPaint);
						} else {
							canvas.drawPath(this.arrowPath, this.fillPaints[Math.min(t.getProductClass(), this.productClassCount - 1)]);
						}
						canvas.drawPath(this.arrowPath, this.outlinePaint);
						canvas.restore();
					} else {
						Matrix mx = canvas.getMatrix();
						canvas.save();
						mx.postTranslate(curPoint.x, curPoint.y);
						canvas.setMatrix(mx);
						if (t.getName().equals(this.selectedTrainName)) {
							canvas.drawRect(this.iconRect, this.selectedPaint);
						} else {
							canvas.drawRect(this.iconRect, this.fillPaints[Math.min(t.getProductClass(), this.productClassCount - 1)]);
						}
						canvas.restore();
					}
					
					// Icon
					if (this.icons[0] != null) {
						canvas.drawBitmap(this.icons[t.getProductClass()],
								curPoint.x - this.icons[0].getWidth() / 2,
								curPoint.y - this.icons[0].getWidth() / 2,
								this.fillPaints[Math.min(t.getProductClass(), this.productClassCount - 1)]);
					}
				}
			}
		}
	}

	/**
	 * Starts polling unless already running; synchronized with stop() so the flags and the thread
	 * field change together.
	 */
	public synchronized void start() {
		if (!this.running) {
			this.stopRequested = false;
			this.thread = new Thread(this);
			this.thread.start();
			this.running = true;
		}
	}

	/**
	 * Interrupts the poll thread so a pending sleep ends early; running is cleared at once, so
	 * start() may launch a new thread before the old one has exited.
	 */
	public synchronized void stop() {
		if (this.running) {
			this.stopRequested = true;
			this.thread.interrupt();
			this.running = false;
		}
	}

	@Override
	public void run() {
		// The loop ends on a stop request or when start() has since replaced this thread.
		while (!this.stopRequested && this.thread == Thread.currentThread()) {
			try {
				byte[] bytes = null;
				try {
					bytes = InternetControl.downloadBytes(this.buildLookUrl(), this);
				} catch (ConnectionException e1) {
					// A connection failure yields an empty body that cannot parse into the
					// expected object, so the catch below skips the update and the previous trains
					// stay on screen.
					bytes = new byte[0];
				}
				try {
					JSONObject redObj = (JSONObject) new JSONTokener(new String(bytes)).nextValue();
					JSONObject look = redObj.getJSONObject("look");
					JSONArray trains = look.getJSONArray("trains");
					int trainCount = trains.length();
					TrainPoint[] trainArray = new TrainPoint[trainCount];
					for (int i = 0; i < trainCount; i++) {
						JSONObject train = trains.getJSONObject(i);
						int lon = train.getInt("x");
						int lat = train.getInt("y");
						// The server gives direction in 32 steps; adding 24 modulo 32 shifts it by
						// 24 steps and the product turns it into degrees. Example: 8 becomes 0, so
						// 0 degrees; 0 becomes 24, so 270 degrees.
						int dir = (train.getInt("direction") + 24) % 32;
						dir = dir * 360 / 32;
						int prodClass = train.getInt("prodclass");
						// Halving until 1 gives the index of the highest set bit of prodclass,
						// e.g. 16 gives 4, while 0 or 1 give 0; the result is then clamped to
						// 0..9.
						int pClass = 0;
						while (prodClass > 1) {
							prodClass /= 2;
							pClass++;
						}
						pClass = Math.max(pClass, 0);
						pClass = Math.min(this.productClassCount - 1, pClass);
						String name = train.getString("name");
						String trid = train.getString("trainid");
						// TrainPoint takes latitude first; the reply holds it as y and longitude
						// as x.
						trainArray[i] = new TrainPoint(lat, lon, name, dir, trid,pClass);
					}
					// The new list is built outside the lock and only swapped in under it, keeping
					// draw()'s wait short; postInvalidate is used because this is not the UI
					// thread.
					synchronized(this.trains) {
						this.trains.clear();
						for (int i = 0; i < trainCount; i++) {
							this.trains.add(trainArray[i]);
						}
						this.mapView.postInvalidate();
					}
				} catch (Exception e) {
					// ignore
				}
				// Poll interval; an interrupt from stop() ends the sleep and the loop condition is
				// checked again.
				Thread.sleep(1500);
			} catch (InterruptedException e) {

			}
		}
		synchronized (this) {
			// Only the thread still recorded in the field resets the flags, so an old thread
			// finishing late cannot mark a newer one as stopped.
			if (this.thread == Thread.currentThread()) {
				this.running = false;
				this.stopRequested = false;
			}
		}
	}

	/**
	 * Bit mask of product classes to request, widening with zoom: pMask is (zoom - 3) / 2 clamped
	 * to 0..7, raised by 3 from 6 up. Examples: zoom 3 gives 0, zoom 5 gives 1, zoom 13 gives 31
	 * plus bit 7 = 159, zoom 15 gives 511, zoom 17 and above give 1023.
	 */
	private int productClassMask() {
		int zoom = this.mapView.getZoomLevel();
		int pMask = Math.max(0, Math.min(7, (zoom - 3) / 2));
		if (pMask >= 6) {
			pMask += 3;
		}
		int filter = (1 << pMask) - 1;
		if (pMask == 5) {
			filter = filter + (1 << 7);
		}
		return filter;
	}

	/**
	 * Asks for trains in the visible rectangle, in microdegrees around the map centre. Example:
	 * centre latitude 50,000,000 with span 2,000,000 gives look_miny 49,000,000 and look_maxy
	 * 51,000,000.
	 */
	private String buildLookUrl() {
		GeoPoint center = this.mapView.getMapCenter();
		int latSpan = this.mapView.getLatitudeSpan();
		int lonSpan = this.mapView.getLongitudeSpan();
		int minY = center.getLatitudeE6() - latSpan / 2;
		int maxY = center.getLatitudeE6() + latSpan / 2;
		int minX = center.getLongitudeE6() - lonSpan / 2;
		int maxX = center.getLongitudeE6() + lonSpan / 2;
		return "http://" + Talnolor.config.get("URL_LOCATION_SERVER")
				+ Talnolor.config.get("URL_LOCATION_DOCUMENT") + "?" + "look_productclass="
				+ this.productClassMask() + "&mapDisplay=look&_looktrains=yes&look_json=yes&performLocating=1"
				+ "&look_minx=" + minX + "&look_maxx=" + maxX + "&look_miny=" + minY + "&look_maxy=" + maxY;
	}

	/**
	 * Picks the train nearest the tap within 30 pixels. Tapping the selected train again clears
	 * the selection; another train gets a new TrainRoute, which starts loading its stops at once.
	 * Returns true only when a train was hit.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point tapPoint = new Point();
		proj.toPixels(point, tapPoint);
		Point trainPoint = new Point();
		double minDist = Double.MAX_VALUE;
		boolean touches = false;
		TrainPoint nearestTrain = null;
		synchronized (this.trains) {
			for (Iterator iter = this.trains.iterator(); iter.hasNext();) {
				TrainPoint train = (TrainPoint) iter.next();
				proj.toPixels(train, trainPoint);
				double trainDist = distance(tapPoint, trainPoint);
				if (trainDist < minDist) {
					// Trains 30 or more pixels away never qualify, however close they are relative
					// to others.
					if (trainDist < 30) {
						minDist = trainDist;
						nearestTrain = train;
					}
				}
			}
			if (nearestTrain != null) {
				if (this.selectedRoute != null && nearestTrain.getName().equals(this.selectedTrainName)) {
					this.selectedRoute = null;
					this.selectedTrainName = null;
				} else {
					this.selectedRoute = new TrainRoute(nearestTrain, this);
					this.selectedTrainName = nearestTrain.getName();
				}
				touches = true;
			}
			return touches;
		}
	}
	/**
	 * Same 30-pixel radius as onTap, with the point already in screen pixels.
	 */
	public boolean hasTrainNear(Point point, MapView mapView) {
		Projection proj = this.mapView.getProjection();
		Point trainPoint = new Point();
		synchronized(this.trains) {
			for (Iterator iter = this.trains.iterator(); iter.hasNext();) {
				TrainPoint t = (TrainPoint)iter.next();
				proj.toPixels(t, trainPoint);
				if (distance(point, trainPoint) < 30) {
					return true;
				}
			}
			return false;
		}
	}
	/**
	 * Straight-line distance in pixels.
	 */
	private static double distance(Point p1, Point p2) {
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) +
				(p1.y - p2.y) * (p1.y - p2.y));
	}
	
	// unused methods of ListEditor
	@Override
	public void step() {
	}

	@Override
	public void advance(int steps) {
	}

	@Override
	public void setText(String data) {
	}
}
