/*
 * Lets the user capture the current location from the shared location tracker. onShow starts a
 * timer that calls onValueChanged(1) once a second. That call advances a dot counter and refreshes
 * the coordinate and status rows. Once latitude or longitude is non-zero, the accept row, the
 * optional name field and the commands become active. Accepting stops the tracker and the timer
 * and then either hands a LocationItem to the listener or shows an info dialog. The timer exists
 * only between onShow and onHide.
 */
package de.talnolor.j2me;

import java.util.Timer;

public class GpsInputScreen extends BaseForm implements de.talnolor.android.map.CommandListener, ValueListener {
    private final String okCode = "ok";
    private final String nameKey = "name";
    private final int maxDots = 20;
    private de.talnolor.android.map.Screen parentScreen;
    private de.talnolor.android.map.Command saveCommand;
    private SelectableTextRow coordItem;
    private SelectableTextRow statusItem;
    private SelectableTextRow acceptItem;
    private SelectableTextRow nameItem;
    private ItemListener listener;
    private LocationTracker positionSource;
    private boolean askName;
    private Timer timer;
    private int actionId;
    private int gpsSource;
    private int dotCount;

    public GpsInputScreen(de.talnolor.android.map.Screen parent, ItemListener itemListener, int actionId, int gpsSource, boolean askForName) {
        listener = null;
        positionSource = null;
        dotCount = 0;
        askName = false;
        saveCommand = new de.talnolor.android.map.Command(LocalizedTexts.translate("ACCEPT"), de.talnolor.android.map.Command.TYPE_SCREEN, 1);
        positionSource = LocationTracker.getInstance();
        positionSource.start(-1L, 0L);
        parentScreen = parent;
        listener = itemListener;
        this.actionId = actionId;
        this.gpsSource = gpsSource;
        askName = askForName;
        initialize();
        addCommand(backCommand);
        // The name field stays disabled until a fix exists, and is only enabled then if a listener
        // is set and a name was requested.
        nameItem = new InputField(LocalizedTexts.translate("GPS_NAME"), "name", "", 0, 20, this);
        nameItem.setEnabled(false);
        setCommandListener(this);
        setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), LocalizedTexts.translate("CMD_GPS")));
        coordItem = new SelectableTextRow(positionSource.getLocationText());
        coordItem.setShowAllText(true);
        coordItem.setSelectMode("no select");
        statusItem = new SelectableTextRow(" ");
        statusItem.setShowAllText(true);
        statusItem.setSelectMode("no select");
        acceptItem = new SelectableTextRow(LocalizedTexts.translate("ACCEPT"));
        acceptItem.setGroup("TA_NEXT");
        acceptItem.setSelectMode("ok");
        acceptItem.setEnabled(false);
        // The tab order is coordinates, status, name, accept.
        SelectableTextRow[] tabs = new SelectableTextRow[] { coordItem, statusItem, nameItem, acceptItem };
        setTabs(tabs);
    }

    /**
     * Runs on the timer thread, hence the lock. The status starts as a single space and gets one
     * dot per count, so dotCount 3 shows "...". Latitude and longitude both 0 count as no fix;
     * only saveCommand is removed in that case.
     */
    private synchronized void updateStatus() {
        coordItem.setLabel(positionSource.getLocationText());
        String status = " ";
        for (int i = 1; i <= dotCount; i++) {
            status = status.trim() + ".";
        }
        statusItem.setLabel(status);
        if (positionSource.getLatitudeE6() == 0 && positionSource.getLongitudeE6() == 0) {
            removeCommand(saveCommand);
        } else {
            if (listener != null && askName) {
                nameItem.setEnabled(true);
            }
            acceptItem.setEnabled(true);
            statusItem.setEnabled(false);
            addCommand(saveCommand);
            addCommand(okCommand);
        }
        refresh();
    }

    @Override
    public void onCommand(de.talnolor.android.map.Command command, de.talnolor.android.map.Screen screen) {
        SelectableTextRow selected = getSelectedItem();
        if (command == backCommand) {
            // The tracker is stopped when leaving unless its status is 2.
            if (positionSource != null && positionSource.getStatus() != 2) {
                positionSource.stop();
            }
            Talnolor.showScreen(parentScreen);
        } else if ((command == saveCommand || command == okCommand && selected.getSelectMode().equals("ok"))
                && (positionSource.getLatitudeE6() != 0 || positionSource.getLongitudeE6() != 0)) {
            positionSource.stop();
            timer.cancel();
            if (listener != null) {
                String place = LocationMenu.reverseGeocode(positionSource.getLatitudeE6(), positionSource.getLongitudeE6());
                if (askName) {
                    // A non-blank typed name is prefixed to the geocoded place, so "Home" and
                    // "Main St" give "Home-Main St". Line breaks in the name become spaces.
                    String customName = ((String) nameItem.getTag()).replace('\n', ' ').trim();
                    if (!customName.equals("")) {
                        place = customName + "-" + place;
                    }
                }
                if (positionSource != null) {
                    // The location string packs the place and the coordinates as X=longitude and
                    // Y=latitude, both in the tracker's E6 units.
                    LocationItem location = new LocationItem(place, "A=16@O=" + place + "@X=" + positionSource.getLongitudeE6() + "@Y=" + positionSource.getLatitudeE6());
                    location.setX(positionSource.getLongitudeE6());
                    location.setY(positionSource.getLatitudeE6());
                    location.setType(3);
                    // The item is pinned only when no name was asked for.
                    location.setPinned(!askName);
                    listener.onItemSelected(location, actionId);
                }
            } else {
                // Without a listener the coordinates are not passed on, and the user only sees an
                // info dialog.
                de.talnolor.android.map.ScreenContainer dialog = new de.talnolor.android.map.ScreenContainer(LocalizedTexts.translate("CAP_INFO"), LocalizedTexts.translate("GPS_TYPE_SAVE"), null, null);
                dialog.setTimeout(-1L);
                Talnolor.showScreenFor(dialog, parentScreen);
            }
        }
    }

    @Override
    public void onValueChanged(int eventType) {
        // Event 1 comes from the timer task. The count climbs by one per tick while there is no
        // fix. It drops to 0 once it has reached 20, and on every tick with a fix.
        if (eventType == 1) {
            if (positionSource.getLatitudeE6() == 0 && positionSource.getLongitudeE6() == 0 && dotCount != 20) {
                dotCount++;
            } else {
                dotCount = 0;
            }
            // At status 0 a message with the tracker's location text is shown instead of updating
            // this screen.
            if (positionSource.getStatus() == 0) {
                Talnolor.showScreen(new MessageDialog(
                    LocalizedTexts.translate("CMD_GPS"),
                    positionSource.getLocationText(),
                    parentScreen
                ));
            } else {
                updateStatus();
            }
        } else {
            super.onValueChanged(eventType);
        }
    }

    @Override
    public void onShow() {
        // Each show creates a fresh Timer whose first run is immediate and whose later runs are
        // 1000 ms apart; onHide cancels it and clears the field.
        super.onShow();
        TimerCallbackTask task = new TimerCallbackTask(this, 1);
        timer = new Timer();
        timer.schedule(task, 0L, 1000L);
    }

    @Override
    public void onHide() {
        super.onHide();
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }
}
