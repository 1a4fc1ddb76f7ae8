/*
 * A map point carrying one train's name, direction in degrees, train id and product class index,
 * as TrainOverlay builds it from each poll reply.
 */
package de.talnolor.android.trains;

import com.google.android.maps.GeoPoint;

public class TrainPoint extends GeoPoint {
	private String name;
	private int direction;
	private String trainId;
	private int productClass;
	
	public TrainPoint(int lat, int lon, String name, int direction, String trainId, int productClass) {
		super(lat, lon);
		this.name = name;
		this.direction = direction;
		this.trainId = trainId;
		this.productClass = productClass;
	}
	
	
	public String getName() {
		return this.name;
	}
	public int getDirection() {
		return this.direction;
	}
	public String getTrainId() {
		return this.trainId;
	}
	public int getProductClass() {
		return this.productClass;
	}
	
	/**
	 * Equal only when the GeoPoint comparison holds and the names match as well.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TrainPoint)) {
			return false;
		}
		else {
			if (super.equals(o)) {
				return this.name.equals(((TrainPoint)o).name);
			}
			else {
				return false;
			}
		}
	}
}
