/*
 * Copies a native basic stop into plain Java fields when constructed. It keeps the location, two
 * strings and two times converted to ints. Each time stays -1 when its flag is unset.
 */
package de.talnolor.android;

import de.talnolor.j2me.LocationItem;
import de.talnolor.jni.HBasicStop;
import de.talnolor.jni.HLocation;
import de.talnolor.jni.HStation;

public class StopInfo {
	private LocationItem location;
	private String name, altName;
	private int platformOne = -1;
	private int platformTwo = -1;

	public StopInfo(HBasicStop bs) {
		HLocation loc = bs.getLocation();
		// The cast assumes the stop's location is an HStation; any other type throws
		// ClassCastException.
		location = JniConverter.stationToLocation((HStation) loc);
		// The handle is released once converted, so loc must not be used after this point.
		loc.release();
		
		name = JniConverter.talnolorStringToString(bs.getString(0));
		altName = JniConverter.talnolorStringToString(bs.getString(1));
		
		// Flag 0 guards time 0 and flag 1 guards time 1, so a missing time leaves its field at -1.
		if (bs.hasFlag(0))
			platformOne = JniConverter.timeToInt(bs.getTime(0));
		if (bs.hasFlag(1))
			platformTwo = JniConverter.timeToInt(bs.getTime(1));
	}
	
	public LocationItem getLocation() {
		return location;
	}
	
	public String getName() {
		return name;
	}
	
	public String getAltName() {
		return altName;
	}

	/**
	 * @return the stop's time with index 0, or -1 if not present
	 */
	public int getPlatformOne() {
		return platformOne;
	}

	/**
	 * @return the stop's time with index 1, or -1 if not present
	 */
	public int getPlatformTwo() {
		return platformTwo;
	}
}
