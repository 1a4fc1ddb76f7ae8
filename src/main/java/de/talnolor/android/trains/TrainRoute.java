/*
 * Loads and draws the route of one selected train. The constructor starts a thread that fetches
 * the train's stop list by its train id and stores the stops as GeoPoints. drawRoute, called from
 * TrainOverlay.draw, turns them into a thick, semi-transparent orange polyline once loading has
 * finished.
 */
package de.talnolor.android.trains;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.talnolor.j2me.Talnolor;
import de.talnolor.j2me.InternetControl;
import de.talnolor.j2me.ConnectionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrainRoute implements Runnable {

	/**
	 * Read by TrainOverlay to hide the route when its class is outside the current zoom's mask.
	 */
	protected int productClass;
	private TrainPoint train;
	private GeoPoint[] stops;
	private TrainOverlay overlay;
	
	
	public TrainRoute(TrainPoint train, TrainOverlay overlay) {
		this.train = train;
		this.productClass = this.train.getProductClass();
		this.overlay = overlay;
		
		// The paint field's initializer runs before this body even though it is declared at the
		// end of the class, so the paint already exists here.
		paint.setAntiAlias(true);
		paint.setARGB(0xb8, 0xd0, 0x80, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(10);
		paint.setPathEffect(new CornerPathEffect(10));
		
		// The thread starts at once, so the route may be drawn before any stops have arrived.
		new Thread(this).start();
	}

	@Override
	public void run() {
		byte[] bytes = null; 
		try {
			bytes = InternetControl.downloadBytes("http://" + Talnolor.config.get("URL_LOCATION_SERVER") + Talnolor.config.get("URL_LOCATION_DOCUMENT") + "y" + "?look_trainid=" + this.train.getTrainId() + "&tpl=chain2json&performLocating=16", this.overlay);
		} catch (ConnectionException e1) {
			bytes = new byte[0];
		}
		
		try {
			JSONObject reply =  (JSONObject)new JSONTokener(new String(bytes)).nextValue();
			JSONArray stops = reply.getJSONArray("stops");
			int nrStops = stops.length();
			// The array is published before it is filled; after a connection error or bad reply it
			// stays null or ends partly null.
			this.stops = new GeoPoint[nrStops];
			for (int i = 0; i < nrStops; i++) {
				JSONObject stop = stops.getJSONObject(i);
				int x = stop.getInt("x");
				int y = stop.getInt("y");
				// GeoPoint takes latitude first, which the reply holds as y.
				this.stops[i] = new GeoPoint(y, x);
			}
		} catch (JSONException e) {
			
		}	
	}

	public void drawRoute(Canvas canvas, MapView mapView) {
		// the stops array is filled by the loader thread, so skip incomplete routes
		if (this.stops == null || this.stops.length == 0 || this.stops[this.stops.length -1] == null || this.stops[0]== null) return;
		Path path = new Path();
		Projection proj = mapView.getProjection();
		// Passing null lets the projection allocate the point, which is then reused for every
		// later stop.
		Point cur = proj.toPixels(this.stops[0], null);
		path.moveTo(cur.x, cur.y);
		for (int i = 1; i < this.stops.length; i++) {
			proj.toPixels(this.stops[i], cur);
			path.lineTo(cur.x, cur.y);
		}
		canvas.drawPath(path, this.paint);
	
	}
	
	Paint paint = new Paint();
	
}
