/*
 * A list row that shows a radar arrow pointing from the device's current position toward a target
 * location, and can also show the distance to it as the row hint. Each onDetached call restarts
 * the location tracker at most once every 90 seconds. It then gets distance and bearing from
 * Location.distanceBetween and turns the bearing into an angle relative to the compass heading for
 * the RadarView. setTarget must be called before a position is known, because the bearing code
 * reads the target's coordinates.
 */
package de.talnolor.j2me;

import android.content.res.Configuration;
import android.location.Location;
import android.widget.LinearLayout;
import de.talnolor.android.RadarView;
import de.talnolor.android.OrientationSensor;
import de.talnolor.android.app.BaseMapActivity;

public final class LocationDirectionItem extends SelectableTextRow {

	private LocationItem target = null;
	private RadarView radarView;
	private boolean active;

	private boolean showDistance = false;

	private long lastLocationUpdate = 0;
	LocationTracker locationSensor;

	/**
	 * With changePicture the icon, if non-null, goes to the row itself; otherwise it is drawn
	 * inside the radar view. The alpha applies to the radar view in both cases.
	 */
	public LocationDirectionItem(MenuIcon icon, String value, boolean changePicture,
			int alpha) {
		super(value);

		active = true;
		radarView = new RadarView(BaseMapActivity.activity);

		if (changePicture) {
			if (icon != null) {
				setIcon(icon);
			}
		} else {
			radarView.setImage(icon);
		}
		radarView.setAlpha(alpha);

		locationSensor = LocationTracker.getInstance();
	}

	public void setTarget(LocationItem location) {
		this.target = location;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public boolean isSelectable() {
		return active;
	}

	@Override
	public boolean isCollapsed() {
		return true;
	}

	@Override
	public void onDetached() {
		/*
		 * Aktuelle Position besorgen (nur wenn >1:30min seit letzter
		 * Positionsabfrage)
		 */
		long now = System.currentTimeMillis();
		// Because lastLocationUpdate starts at 0, the first call always starts the tracker.
		if (lastLocationUpdate + 90000 < now) {
			locationSensor.startWithAccuracy(90000, 5, 60000, null);
			lastLocationUpdate = now;
		}

		// Position noch nicht vorhanden? Unbekannt anzeigen
		if (locationSensor.getLatitudeE6() == 0 && locationSensor.getLongitudeE6() == 0) {
			// A position of exactly 0/0 microdegrees counts as not yet known. An existing
			// non-empty hint is kept rather than replaced by the unknown text, and the radar stops
			// spinning.
			if (showDistance)
				setHint(getHint() != null && getHint().length() > 0 ? getHint()
						: LocalizedTexts.translate("LOCATING_UNKNOWN"));
			radarView.setSpinning(false);
		} else {
			// Coordinates are stored as degrees times 1E6, so 52520000 becomes 52.52. The target
			// keeps latitude in getY and longitude in getX.
			double locLat = locationSensor.getLatitudeE6() / 1E06;
			double locLon = locationSensor.getLongitudeE6() / 1E06;
			double destLat = target.getY() / 1E06;
			double destLon = target.getX() / 1E06;

			float distances[] = new float[3];
			// distanceBetween writes the distance in metres to index 0 and the initial bearing in
			// degrees, in -180..180, to index 1.
			Location.distanceBetween(locLat, locLon, destLat, destLon, distances);

			/* Distanz-String bauen */
			if (showDistance && distances != null && distances.length > 0) {
				// A distance within the reported accuracy radius is shown as inaccurate. Below
				// 1000 m whole metres are shown, so 734.6 becomes 734m; otherwise kilometres with
				// one decimal in the default locale, so 2345 becomes 2.3km.
				if (distances[0] <= locationSensor.getAccuracy())
					setHint(LocalizedTexts.translate("LOCATING_INACCURATE"));
				else
					setHint(distances[0] < 1000 ? ((int) distances[0]) + "m" : String
							.format("%.1f", distances[0] / 1000) + "km");
			}

			float currAngle = OrientationSensor.getInstance().getValue();
			if (currAngle != OrientationSensor.DEFAULT_VALUE) {
				// In landscape the heading is shifted by 90 degrees and then wrapped below 360.
				if (BaseMapActivity.activity.getResources().getConfiguration().orientation
						== Configuration.ORIENTATION_LANDSCAPE)
					currAngle += 90.0f;
				currAngle = currAngle % 360.0f;

				float lofAngle = distances[1];
				if (distances[1] < 0.0f)
					lofAngle += 360.0f;

				// The relative angle is the bearing minus the heading, both kept in 0..360. For
				// example, bearing -30 becomes 330; with heading 350 the difference is -20, which
				// wraps to 340.
				float newAngle = lofAngle - currAngle;
				if (newAngle < 0.0f)
					newAngle += 360.0f;

				radarView.setAngle(newAngle);
				radarView.setSpinning(true);
			} else {
				radarView.setSpinning(false);
			}
		}
	}

	@Override
	protected void onBeforeLeftIcons() {
		super.onBeforeLeftIcons();
		leftIconLayout.addView(radarView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void setShowDistance(boolean showDistance) {
		this.showDistance = showDistance;
	}
}
