/*
 * Turns a GPS fix into a pinned location named after the current date and time, closes the
 * progress dialog, and passes the location to the requesting screen.
 */
package de.talnolor.j2me;

class GpsLocationListener implements PositionListener {

    final GpsLocateTask task;

    GpsLocationListener(GpsLocateTask task) {
        this.task = task;
    }

    @Override
    public void onPositionChanged(int y, int x, float accuracy) {
        // Fixes are handled only while a progress dialog exists.
        if (LocationSearchScreen.progressDialog != null) {
            CalendarDate today = new CalendarDate();
            String name = LocalizedTexts.translate("ORTUNG") + " " + LocalizedTexts.formatDate(today) + " " + LocalizedTexts.formatHourMinute(today);
            LocationItem loc = new LocationItem(name, "A=16@O=" + name + "@X=" + x + "@Y=" + y);
            loc.setX(x);
            loc.setY(y);
            loc.setType(3);
            loc.setPinned(true);
            LocationSearchScreen.progressDialog.dismiss();
            this.task.screen.onItemSelected(loc, 0);
        }

    }
}
