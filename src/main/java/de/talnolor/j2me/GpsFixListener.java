/*
 * Turns the fix awaited by GpsPositionTask into a pinned type-3 LocationItem with a
 * reverse-geocoded address. It records the item as LocationMenu.lastGpsLocation, closes the
 * progress dialog and hands the item to the task's listener.
 */
package de.talnolor.j2me;

class GpsFixListener implements PositionListener {
	final GpsPositionTask task;

	GpsFixListener(GpsPositionTask task) {
		this.task = task;
	}

	@Override
    public void onPositionChanged(int latitudeE6, int longitudeE6, float accuracy) {
		if(LocationMenu.progressDialog != null) {
			new CalendarDate();
			String addr = LocationMenu.reverseGeocode(latitudeE6, longitudeE6);
			LocationItem location = new LocationItem(addr, "A=16@O=" + addr + "@X=" + longitudeE6 + "@Y=" + latitudeE6);
			location.setX(longitudeE6);
			location.setY(latitudeE6);
			location.setType(3);
			location.setPinned(true);
			LocationMenu.lastGpsLocation = location;
			LocationMenu.progressDialog.dismiss();
			task.resultListener.onItemSelected(location, task.requestCode);
		}
	}
}
