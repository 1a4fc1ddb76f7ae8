/*
 * Shows the sections of one part of a connection. The header states walking or transfer and the
 * minutes, and each section gets a row with a category icon. A separator and a map row follow.
 * Icons come from the "map" property table, which maps a section category to a tile index in
 * /map.png. Commands open the route map through RouteService, return to the parent, or show a
 * selected section's station and track in a message dialog.
 */
package de.talnolor.j2me;

import java.util.Hashtable;
import java.util.Vector;

public class RouteDetailScreen extends ContentPage implements de.talnolor.android.map.CommandListener {
    private de.talnolor.android.map.Screen parentScreen;
    private RealtimeConnection journey;
    private int partIndex;
    private LocationItem connection;
    private SelectableTextRow mapItem;
    private de.talnolor.android.map.Command mapOverviewButton;
    private de.talnolor.android.map.Command mapPathButton;

    public RouteDetailScreen(RealtimeConnection conn, int part, LocationItem location, de.talnolor.android.map.Screen parent) {
        // Both map commands share a label and differ in priority; only the path command is added,
        // and only when a location is given.
        mapPathButton = new de.talnolor.android.map.Command(LocalizedTexts.translate("MAP_MAP"), de.talnolor.android.map.Command.TYPE_SCREEN, 1);
        mapOverviewButton = new de.talnolor.android.map.Command(LocalizedTexts.translate("MAP_MAP"), de.talnolor.android.map.Command.TYPE_SCREEN, 2);
        mapItem = new SelectableTextRow(new MenuIcon("buttons", "MAP"), LocalizedTexts.translate("DET_SHOW_MAP"));
        
        journey = conn;
        connection = location;
        partIndex = part;
        parentScreen = parent;

        if (location != null) {
            addCommand(mapPathButton);
        }

        addCommand(backCommand);
        setCommandListener(this);

        StringBuffer infoText = new StringBuffer();
        // State 1 selects the walking text; every other state selects the transfer text.
        if (conn.getState(part) == 1) {
            infoText.append(LocalizedTexts.translate("DET_FUSSWEG"));
        } else {
            infoText.append(LocalizedTexts.translate("DET_UEBERG"));
        }

        int duration = conn.getWalkMinutes(part);
        // A negative duration omits the minutes, and exactly 1 uses the singular text. For
        // example, 5 appends " 5 " and DET_MIN.
        if (duration >= 0) {
            infoText.append(" ").append(duration).append(" ");
            if (duration == 1) {
                infoText.append(LocalizedTexts.translate("DET_1MIN"));
            } else {
                infoText.append(LocalizedTexts.translate("DET_MIN"));
            }
        }

        setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), infoText.toString()));

        de.talnolor.android.map.Image mapImage = null;
        // If the sprite sheet cannot be loaded, every section row is shown without an icon.
        try {
            mapImage = de.talnolor.android.map.Image.load("/map.png");
        } catch (Exception e) { }

        Hashtable iconMap = LocalizedTexts.loadPropertyTable("map");
        Vector itemVector = new Vector();

        int count = conn.getMaxValue(part);
        for (int i = 0; i < count; i++) {
            conn.getSectionCategory(part, i);
            String iconId = (String) iconMap.get(conn.getSectionCategory(part, i));
            
            MenuIcon menuIcon = null;
            // The table value is a tile index; a missing or non-numeric value leaves the row
            // without an icon.
            if (iconId != null && mapImage != null) {
                try {
                    menuIcon = new MenuIcon(mapImage, Integer.parseInt(iconId));
                } catch (NumberFormatException e) { }
            }

            String name = conn.getSectionTitle(partIndex, i);
            String detail = conn.getSectionSubtitle(partIndex, i);
            
            // A null, empty or "---" subtitle is shown as empty.
            if (detail == null || detail.length() == 0 || detail.equals("---")) {
                detail = "";
            }

            SelectableTextRow row = new SelectableTextRow(menuIcon, name, detail);
            
            // For three sections the groups are TOP, MEMBER, LAST. A single section gets TOP,
            // because index 0 is checked first.
            if (i == 0) {
                row.setGroup("TA_GROUP_TOP");
            } else if (i == count - 1) {
                row.setGroup("TA_GROUP_LAST");
            } else {
                row.setGroup("TA_GROUP_MEMBER");
            }
            
            itemVector.addElement(row);
        }

        SelectableTextRow separator = new SelectableTextRow("");
        separator.setSelectMode("no select");
        separator.setGroup("TA_SEPARATOR");
        // The separator cannot be selected, and the map row comes after it. Section rows therefore
        // keep tab indexes equal to their section indexes, which the generic OK branch in
        // onCommand relies on.
        itemVector.addElement(separator);

        mapItem.setGroup("TA_NEXT");
        itemVector.addElement(mapItem);

        SelectableTextRow[] rows = new SelectableTextRow[itemVector.size()];
        itemVector.copyInto(rows);
        setTabs(rows);
    }

    @Override
    public void onCommand(de.talnolor.android.map.Command cmd, de.talnolor.android.map.Screen screen) {
        Object result;
        // OK on the map row is caught here before the generic OK branch below; without this order
        // it would open a section info dialog.
        if (cmd.equals(mapPathButton) || (cmd.equals(okCommand) && getSelectedItem() == mapItem)) {
            try {
                // true requests the path map for this part, while the overview branch below passes
                // false.
                result = RouteService.requestConnections(parentScreen, connection, journey, partIndex, true);
                Talnolor.showScreen((de.talnolor.android.map.Screen) result);
            } catch (ServiceException e) {
                // On failure the error dialog returns to the parent screen, not to this one.
                Talnolor.showScreen(new MessageDialog(
                    LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("MAP_ERR_SHOW"),
                    parentScreen
                ));
            }
        } else if (cmd.equals(mapOverviewButton)) {
            try {
                result = RouteService.requestConnections(parentScreen, connection, journey, partIndex, false);
                Talnolor.showScreen((de.talnolor.android.map.Screen) result);
            } catch (ServiceException e) {
                Talnolor.showScreen(new MessageDialog(
                    LocalizedTexts.translate("CAP_ERROR"),
                    LocalizedTexts.translate("MAP_ERR_SHOW"),
                    parentScreen
                ));
            }
        } else if (cmd.equals(backCommand)) {
            Talnolor.showScreen(parentScreen);
        } else if (cmd.equals(okCommand)) {
            // The selected tab index is used directly as the section index.
            String station = journey.getSectionTitle(partIndex, getSelectedIndex());
            String track = journey.getSectionSubtitle(partIndex, getSelectedIndex());
            // A track of "---" is left out; otherwise it follows the station after a blank line.
            if (!track.equals("---")) {
                station = station + "\n\n" + track;
            }
            Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_INFO"), station, this));
        }
    }
}
