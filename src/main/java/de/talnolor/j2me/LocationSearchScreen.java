/*
 * Builds a search form for a location: a name field and a verify row, plus radio choices for the
 * allowed types and optional rows for saving or searching near the current position, unless at
 * most one type was requested. Verifying the entered name opens LocationListScreen with a template
 * that carries the chosen type. The GPS rows lead to BlankScreen or GpsInputScreen, or start
 * GpsLocateTask, whose located position comes back through onItemSelected. The progress dialog and
 * GPS tracker are static and shared with GpsLocateTask and GpsLocationListener.
 */
package de.talnolor.j2me;

import android.app.ProgressDialog;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

import java.util.Vector;

public class LocationSearchScreen extends BaseForm implements CommandListener, ItemListener {
    private Command verifyCommand = new Command(LocalizedTexts.translate("CMD_VERIFY"), Command.SCREEN, 2);
    Screen parentScreen;
    private int mode;
    /**
     * Requested type numbers, or null for all types; with at most one entry no radio choices are
     * built.
     */
    private int[] types = null;
    /**
     * Group of the type radio items; it stays null when no radio choices are shown, which makes
     * onCommand take the type from types[0].
     */
    private Vector typeItems;
    private ItemListener callback;
    static LocationTracker gpsLocator = LocationTracker.getInstance();
    /**
     * Created by GpsLocateTask and dismissed by GpsLocationListener once a fix arrives.
     */
    static ProgressDialog progressDialog;
    private final String okKey = "ok";
    private final String nameKey = "name";
    private final String typeKey = "type";
    private final String gpsKey = "gps";
    private final String nearKey = "near";

    public LocationSearchScreen(String title, String prefill, ItemListener callback, int mode, Screen parentScreen, int[] types, boolean useGps) {
        this.callback = callback;
        this.mode = mode;
        this.parentScreen = parentScreen;
        this.types = types;
        super.setTitleVisible(true);
        super.addCommand(super.okCommand);
        super.addCommand(super.backCommand);
        super.addCommand(this.verifyCommand);
        super.setCommandListener(this);
        Vector items = new Vector();
        String heading = LocalizedTexts.translate("SE_TITLE");
        String inputLabel;
        // An explicit title is appended to the heading; otherwise a request for type 1 alone
        // switches the heading and the field label to the station wording.
        if (title != null && !title.equals("")) {
            inputLabel = LocalizedTexts.translate("SE_INPUT_LOCATION");
            heading += " - " + title;
        } else if (types != null && types.length == 1 && types[0] == 1) {
            heading += " - " + LocalizedTexts.translate("SE_TITLE_H");
            inputLabel = LocalizedTexts.translate("SE_INPUT_STATION");
        } else {
            inputLabel = LocalizedTexts.translate("SE_INPUT_LOCATION");
        }

        // The name field must stay the first item, because onCommand reads the search text from
        // item 0.
        items.addElement(new InputField(inputLabel, "name", prefill, 0, 50, this));
        SelectableTextRow next = new SelectableTextRow(LocalizedTexts.translate("CMD_VERIFY"));
        next.setSelectMode("ok");
        next.setGroup("TA_NEXT");
        items.addElement(next);
        // With types null (all) or more than one allowed, the type choice and the extra action
        // rows are offered.
        if (types == null || types.length > 1) {
            this.typeItems = new Vector();

            // Offer only the location types that were requested (all if none were given)
            for (int i = 0; i < LocationItem.typeNames.length; ++i) {
                if (types != null) {
                    boolean found = false;

                    // The index into LocationItem.typeNames is the type number matched against types.
                    for (int j = 0; j < types.length; ++j) {
                        if (types[j] == i) {
                            found = true;
                        }
                    }

                    if (!found) {
                        continue;
                    }
                }

                // Every choice joins the typeItems group and carries its untranslated type name,
                // which onCommand later passes to setTypeByName.
                items.addElement(new RadioChoiceItem(LocalizedTexts.translate(LocationItem.typeNames[i]), "type", LocationItem.typeNames[i], "", this.typeItems));
            }

            // A non-selectable blank row separates the type choices from the action rows.
            next = new SelectableTextRow(" ");
            next.setSelectMode("no select");
            next.setGroup("TA_SEPARATOR");
            items.addElement(next);
            if (useGps) {
                next = new SelectableTextRow(new MenuIcon("buttons", "OTHERS"), LocalizedTexts.translate("CURPOS_SAVE"));
                next.setSelectMode("gps");
                next.setGroup("TA_BUTTON_TYPE2");
                items.addElement(next);
            }

            if (Talnolor.hasPoiServer()) {
                next = new SelectableTextRow(new MenuIcon("buttons", "OTHERS"), LocalizedTexts.translate("SL_NEARCURRENT"));
                next.setSelectMode("near");
                next.setGroup("TA_BUTTON_TYPE2");
                items.addElement(next);
            }
        }

        SelectableTextRow[] tabs = new SelectableTextRow[items.size()];
        items.copyInto(tabs);
        super.setTabs(tabs);
        super.setSingleItem(new SelectableTextRow(new MenuIcon(Talnolor.logoImage), heading));
    }

    /**
     * No type filter, so all types are offered and the current-position row is shown.
     */
    public LocationSearchScreen(String title, String prefill, ItemListener callback, int mode, Screen parentScreen) {
        this(title, prefill, callback, mode, parentScreen, (int[])null, true);
    }

    @Override
    public void onCommand(Command command, Screen source) {
        // The select mode of the highlighted row decides which action the OK command triggers.
        SelectableTextRow item = super.getSelectedItem();
        if (command == super.backCommand) {
            Talnolor.showScreen(this.parentScreen);
        } else if (command != this.verifyCommand && (command != super.okCommand || !item.getSelectMode().equals("ok"))) {
            if (command == super.okCommand && item.getSelectMode().equals("gps")) {
                // Source 0 routes through BlankScreen; any other source goes straight to
                // GpsInputScreen with that source.
                if (BlankScreen.getGpsSource() == 0) {
                    Talnolor.showScreen(new BlankScreen(this.parentScreen, this.callback, this.mode, true));
                } else {
                    Talnolor.showScreen(new GpsInputScreen(this.parentScreen, this.callback, this.mode, BlankScreen.getGpsSource(), true));
                }
            } else if (command == super.okCommand && item.getSelectMode().equals("near")) {
                if (BlankScreen.getGpsSource() == 0) {
                    // Here this screen is the listener, so the picked location is routed through
                    // this screen rather than straight to the caller.
                    Talnolor.showScreen(new BlankScreen(this.parentScreen, this, 0, false));
                } else {
                    // GpsLocateTask creates a dialog, so it is posted to the UI thread; its fix
                    // ends up in onItemSelected.
                    BaseMapActivity.activity.runOnUiThread(new GpsLocateTask(this));
                }
            }
        } else {
            // Line breaks in the entered name become spaces and surrounding blanks are removed, so
            // input of only whitespace counts as empty.
            String name = ((String)super.getItemAt(0).getTag()).replace('\n', ' ').trim();
            if (name.length() > 0) {
                LocationItem locationTemplate = new LocationItem(name);
                if (this.typeItems == null) {
                    // No radio choices were built, so the single requested type fixes the
                    // template's type.
                    locationTemplate.setType(this.types[0]);
                } else {
                    for(int i = 0; i < this.typeItems.size(); ++i) {
                        RadioChoiceItem item2 = (RadioChoiceItem)this.typeItems.elementAt(i);
                        // Each radio item whose tag is set applies its type name to the template.
                        if (item2.getTag() != null) {
                            locationTemplate.setTypeByName((String)item2.getTag());
                        }
                    }
                }
                Talnolor.showScreen(new LocationListScreen(locationTemplate, this.callback, this.mode, this));
            } else {
                Talnolor.showScreen(new MessageDialog(LocalizedTexts.translate("CAP_ERROR"), LocalizedTexts.translate("SE_ERR_INPUTEMPTY"), this));
            }
        }

    }

    /**
     * With a POI1 config entry the location goes to PoiSelectionForm first; otherwise a
     * LocationListScreen opens for it with this screen as its parent.
     */
    @Override
    public void onItemSelected(LocationItem loc, int action) {
        if (Talnolor.config.containsKey("POI1")) {
            Talnolor.showScreen(new PoiSelectionForm(this, this.callback, this.mode, loc));
        } else {
            Talnolor.showScreen(new LocationListScreen(loc, this.callback, this.mode, this, 2, ""));
        }
    }
}
