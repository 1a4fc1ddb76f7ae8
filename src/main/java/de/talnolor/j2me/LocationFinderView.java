/*
 * Builds a station search page from an inflated layout: a text field whose every edit feeds the
 * result adapter's filter, a result list, and buttons for nearby stations, map selection, voice
 * input and explicit search. Small listener classes each keep a reference to this view and reach
 * its package-visible fields and methods. Picking a result either saves it through StationStore
 * and reports it with the stored mode to the caller's ItemListener, or opens a further list
 * screen. Edit and delete act on selectedStation, which the long-click listener sets, and go
 * through confirmation dialogs whose answers come back in onChanged.
 */
package de.talnolor.j2me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.LocationResultAdapter;
import de.talnolor.android.PositionListener;
import de.talnolor.android.railteam.R;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Form;
import de.talnolor.android.map.PasswordInputRow;
import de.talnolor.android.map.Screen;
import de.talnolor.android.map.ScreenContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as command listener for itself and its edit form, and as item listener for the screens it
 * opens. It is also the change listener for the confirmation ids 1 and 3 it passes to QuitDialog,
 * and the activity-result listener for voice input.
 */
public class LocationFinderView extends BaseForm implements CommandListener, ActivityResultListener, ItemListener, ChangeListener {

    /**
     * Static and without fields, so one instance serves every page; it reads
     * BaseMapActivity.activity only when clicked.
     */
    public static View.OnClickListener abbreviationsListener = new AbbreviationsHelpClickListener();

    /**
     * Receives the finally chosen location together with mode; selectStation calls it.
     */
    private ItemListener callback = null;

    /**
     * Shown again on back from this page, and passed as parent to the map route request.
     */
    private Screen parentPage;

    /**
     * Passed back unchanged to callback and read by showSelectionDialog to choose the dialog
     * title.
     */
    private int mode;

    /**
     * Product filter from the caller; null allows every product, see hasProduct.
     */
    private int[] allowedProducts = null;

    // UI-Felder
    private ImageButton nearbyButton;
    private ImageButton mapButton;

    /**
     * Package-visible; ProgressUpdateRunnable shows or hides it on the UI thread.
     */
    ProgressBar progressIndicator;
    private ImageButton voiceButton;

    /**
     * Set by ProgressUpdateRunnable, which hides it whenever its label is empty.
     */
    TextView messageView;

    /**
     * Some listener classes take its window token to hide the keyboard, and onActivityResult
     * writes recognized speech into it.
     */
    EditText inputField;
    private ImageButton searchButton;

    private ListView resultList;

    /**
     * Filtered on each text change and asked for rows by list position in both item listeners.
     */
    LocationResultAdapter resultAdapter;

    /**
     * Each listener is created once in the constructor and keeps a back-reference to this view.
     */
    private View.OnClickListener searchClickListener;

    private View.OnClickListener nearbyClickListener;
    private View.OnClickListener mapClickListener;
    private View.OnClickListener voiceClickListener;

    private PositionListener progressListener;


    private AdapterView.OnItemClickListener itemClickListener;

    protected AdapterView.OnItemLongClickListener itemLongClickListener;

    private TextWatcher textWatcher;

    private TextView.OnEditorActionListener editorActionListener;

    /**
     * Opens showSelectionDialog; the constructor adds it only under the condition checked there.
     */
    private final Command titleCommand =
            new Command (LocalizedTexts.translate ("SE_TITLE"),
                    Command.TITLE_TYPE, 4);

    /**
     * Package-visible and listed by the long-click dialog; it is also registered as a normal
     * command of this page.
     */
    final Command deleteCommand =
            new Command (LocalizedTexts.translate ("CMD_DELETE"),
                    Talnolor.defaultValue, 5);

    final Command editCommand =
            new Command (LocalizedTexts.translate ("CMD_EDIT"),
                    Talnolor.defaultValue, 6);

    /**
     * Rebuilt on every showEditDialog. onCommand compares the reporting screen with it to tell the
     * form's OK and back from this page's own back.
     */
    private Form editRequest;
    /**
     * Target of edit, delete and rename; the long-click listener sets it before offering those
     * actions.
     */
    LocationItem selectedStation = null;

    /**
     * All listeners are created first because the view setup below attaches them while looking up
     * each widget.
     */
    public LocationFinderView(final String text, final Screen screen,
                              final ItemListener aController,
                              final int insertionRole, final LocationItem sel,
                              final int[] productFilter,
                              final boolean enableHistory) {
        this.searchClickListener = new SearchClickListener (this);

        this.nearbyClickListener = new NearbyStationsClickListener (this);

        this.mapClickListener = new MapStationClickListener (this);

        this.voiceClickListener = new VoiceClickListener (this);

        this.progressListener = new ProgressStateListener (this);

        this.itemClickListener = new ResultItemClickListener (this);

        this.itemLongClickListener = new ResultItemLongClickListener (this);

        this.textWatcher = new SearchTextWatcher (this);

        this.editorActionListener = new SearchEditorActionListener (this);

        this.callback = aController;
        this.mode = insertionRole;
        this.parentPage = screen;
        this.allowedProducts = productFilter;

        this.addCommand (this.backCommand);
        this.addCommand (this.okCommand);
        // The title command is left out when there is no location server or config key GIS_AVAIL
        // holds the string "0"; any other value, or no key at all, keeps it.
        if (!Talnolor.hasLocationServer()
                || (Talnolor.config.containsKey ("GIS_AVAIL")
                && ((String) Talnolor.config.get ("GIS_AVAIL")).equals ("0"))) {
        } else {
            this.addCommand (this.titleCommand);
        }
        this.addCommand (this.deleteCommand);
        this.addCommand (this.editCommand);
        // Commands of this page, including back and OK, arrive in onCommand.
        this.setCommandListener (this);


        // Every findViewById below looks in this inflated tree, so the layout resource must define
        // each id used.
        rootLayout = (LinearLayout) LayoutInflater.from
                        (BaseMapActivity.activity).
                inflate (R.layout.location_finder_activity, null);

        nearbyButton = (ImageButton) rootLayout.findViewById
                (R.id.stations_nearby_button);
        nearbyButton.setImageBitmap(new MenuIcon("menu", "POI").getBitmap());
        nearbyButton.setOnClickListener (this.nearbyClickListener);
        // Visible only when product 1 passes the filter; with a null filter it is always shown.
        nearbyButton.setVisibility (this.hasProduct
                (1) ? View.VISIBLE : View.GONE);

        mapButton = (ImageButton) rootLayout.findViewById
                (R.id.stations_from_map_button);
        mapButton.setImageBitmap(new MenuIcon("buttons", "MAP").getBitmap());
        // Without LOCATION_LAT1 the button is hidden and gets no listener. The map branch of
        // onItemSelected also needs LAT2, LON1 and LON2.
        if(!Talnolor.config.containsKey("LOCATION_LAT1")) {
            mapButton.setVisibility (View.GONE);
        } else {
            mapButton.setOnClickListener (this.mapClickListener);
        }

        searchButton = (ImageButton)
                rootLayout.findViewById (R.id.search_button);
        searchButton.setOnClickListener (this.searchClickListener);

        voiceButton = (ImageButton) rootLayout.findViewById
                (R.id.stations_voice_search);
        voiceButton.setImageResource (R.drawable.ic_btn_speak_now);
        // Voice input is offered only if some installed activity answers the speech recognition
        // intent; otherwise the button stays hidden without a listener.
        PackageManager pm = BaseMapActivity.activity.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities
                (new Intent (RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        voiceButton.setVisibility(activities.isEmpty () ? View.GONE : View
                .VISIBLE);
        if (!activities.isEmpty()) {
            voiceButton.setOnClickListener (this.voiceClickListener);
        }

        progressIndicator = (ProgressBar) rootLayout
                .findViewById (R.id.activity_indicator);

        inputField = (EditText) rootLayout.findViewById (R.id.input_view);
        // Example: with text "X" the hint reads the translated SL_INPUT_INIT_HELP, then ": X".
        inputField.setHint (LocalizedTexts.translate ("SL_INPUT_INIT_HELP")
                + ": " + text);
        inputField.addTextChangedListener (this.textWatcher);
        inputField.setOnEditorActionListener (this.editorActionListener);

        messageView = (TextView) rootLayout.findViewById (R.id.message);
        this.applyTextSize (messageView);

        resultList = (ListView) this.rootLayout.findViewById
                (R.id.result_list);
        resultList.setSelector (R.drawable.list_member);
        resultList.setOnItemClickListener (this.itemClickListener);
        resultList.setOnItemLongClickListener(this.itemLongClickListener);

        resultAdapter = new LocationResultAdapter(BaseMapActivity.activity,
                productFilter);
        resultAdapter.setInfoClickListener (this.abbreviationsListener);
        // Search state changes reach progressListener, which updates progressIndicator and
        // messageView.
        resultAdapter.setPositionListener (this.progressListener);
        resultList.setAdapter(resultAdapter);

        // Read once here: the search button is hidden while the adapter reports its info as
        // visible, and this class does not update it later.
        searchButton.setVisibility (this.resultAdapter.isInfoVisible () ?
                View.GONE : View.VISIBLE);
    }

    @Override
    protected void onShow() {
        super.onShow();

        // A blank or whitespace-only field starts a filter pass with the empty query each time the
        // page is shown.
        if (this.inputField.getText().toString().trim().length() == 0) {
            this.resultAdapter.getFilter().filter("");
        }

        this.inputField.requestFocus();

        InputMethodManager imm = (InputMethodManager) BaseMapActivity.activity
                .getSystemService (Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding first and then toggling with SHOW_FORCED leaves the keyboard open for the
            // focused field, whatever its state was before.
            imm.hideSoftInputFromWindow (this.getView().getWindowToken(), 0);
            imm.toggleSoftInput (InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    protected void onHide() {
        super.onHide();

        InputMethodManager imm = (InputMethodManager) BaseMapActivity.activity
                .getSystemService (Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Closes the keyboard when the page is left; like onShow, it skips this if no input
            // method service is returned.
            imm.hideSoftInputFromWindow (this.getView().getWindowToken(), 0);
        }
    }

    public LocationFinderView(String text, Screen screen,
                              ItemListener aController,
                              int insertionRole, LocationItem sel,
                              int[] productFilter) {
        // Every shorter constructor ends here with enableHistory set to true.
        this (text, screen, aController, insertionRole, sel, productFilter,
                true);
    }

    public LocationFinderView(String text, Screen screen,
                              ItemListener aController,
                              int insertionRole, LocationItem sel) {
        // A null product filter makes hasProduct accept every product.
        this (text, screen, aController, insertionRole, sel, null, true);
    }

    public LocationFinderView(Screen prevScreen, ItemListener ic,
                              int insertionRole, LocationItem aCurrent) {
        // These two use the translated SL_CHOOSESTATION text as the hint suffix.
        this (LocalizedTexts.translate ("SL_CHOOSESTATION"), prevScreen, ic,
                insertionRole, aCurrent, null, true);
    }

    public LocationFinderView(Screen prevScreen, ItemListener ic,
                              int insertionRole, LocationItem aCurrent, int
                                      [] productFilter) {
        this (LocalizedTexts.translate ("SL_CHOOSESTATION"), prevScreen, ic,
                insertionRole, aCurrent, productFilter, true);
    }

    /**
     * Gibt an, ob das Produkt <code>product</code> im Filter für die
     * Ergebnisse enthalten ist. Ohne Filter ist jedes Produkt enthalten.
     */
    final boolean hasProduct(int product) {
        // Linear scan: with filter {1, 98}, product 98 gives true and product 5 gives false; an
        // empty filter array rejects every product.
        if (this.allowedProducts != null) {
            for (int i : this.allowedProducts) {
                if (product == i) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    private void refreshResults() {
        // Does nothing while no adapter exists; onChanged calls this after the stored stations
        // change.
        if (this.resultAdapter != null) {
            this.resultAdapter.refresh();
        }
    }

    private void applyTextSize(final TextView v) {
        // Font setting 0 picks small, 2 picks large and any other value medium. Pixel units fit
        // because getDimension already returns pixels.
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, v.getResources().getDimension(
                SelectableTextRow.getFontSize() == 0 ?
                R.dimen.small :
                SelectableTextRow.getFontSize() == 2 ?
                        R.dimen.large :
                        R.dimen.medium));
    }

    @Override
    public void onCommand(final Command command,
                               final Screen screen) {
        // Back and OK are shared with editRequest, so the screen argument decides their meaning.
        // Back on this page returns to parentPage, back on the form returns here, and OK counts
        // only from the form. Title, edit and delete act whatever the screen.
        if (command == this.backCommand
                && screen == this) {
            Talnolor.showScreen (this.parentPage);
        } else if (command == this.titleCommand) {
            this.showSelectionDialog();
        } else if (command == this.editCommand) {
            this.showEditDialog();
        } else if (command == this.okCommand
                && screen == this.editRequest) {
            this.confirmEdit();
        } else if (command == this.deleteCommand) {
            this.confirmDelete();
        } else if (command == this.backCommand
                && screen == this.editRequest) {
            Talnolor.showScreen (this);
        }
    }

    private void showEditDialog() {
        // Builds a new form on each call, holding one input row prefilled with the selected name;
        // confirmEdit reads it back as item 0.
        this.editRequest = new Form (null);
        PasswordInputRow name = new PasswordInputRow
                (LocalizedTexts.translate ("SE_INPUT_STATION"),
                selectedStation.getName(), 50, 0);
        this.editRequest.addItem (name);
        this.editRequest.addCommand (this.backCommand);
        this.editRequest.addCommand (this.okCommand);
        this.editRequest.setCommandListener (this);
        // When timetable relations or favorites use the station, a warning screen is shown first
        // and leads on to the form through showScreenFor.
        if (TimetableStore.hasRelationsFor(selectedStation)
                || FavoritesScreen.containsStation((selectedStation)))
        {
            final ScreenContainer warning = new ScreenContainer
                    (LocalizedTexts.translate ("CAP_WARN"),
                            LocalizedTexts.translate ("SL_EDIT_WARN1") +
                                    LocalizedTexts.translate
                                            ("SL_EDIT_WARN2"), null, null);
            warning.setTimeout (-1L);
            Talnolor.showScreenFor (warning,
                    this.editRequest);
        } else {
            Talnolor.showScreen (this.editRequest);
        }
    }

    private void showSelectionDialog() {
        String title = "";
        // Mode 3 gets SE_TITLE_S, modes 2, 4 and 6 get SE_TITLE_T, and any other mode gets an
        // empty title.
        if (mode == 3) {
            title = LocalizedTexts.translate ("SE_TITLE_S");
        } else if (mode == 4
                || mode == 6
                || mode == 2) {
            title = LocalizedTexts.translate ("SE_TITLE_T");
        }
        // The text currently in the field is handed to the new screen.
        Talnolor.showScreen (new LocationSearchScreen (title,
                this.inputField.getText().toString(), this, 1, this, this
                .allowedProducts, true));
    }

    private void confirmDelete() {
        // Confirmation id 1 makes onChanged delete selectedStation. The message is SL_ASK_DELETE1,
        // the name, then SL_ASK_DELETE2. When timetable relations or favorites use the station, a
        // space and SL_ASK_DELETEDEP follow.
        if (TimetableStore.hasRelationsFor(selectedStation)
                || FavoritesScreen.containsStation((selectedStation)))
        {
            Talnolor.showScreen (new QuitDialog (this,
                    LocalizedTexts.translate ("SL_ASK_DELETE1") +
                            selectedStation
                                    .getName() +
                            LocalizedTexts.translate
                                    ("SL_ASK_DELETE2") + " " +
                            LocalizedTexts.translate
                                    ("SL_ASK_DELETEDEP"), 1));
        } else {
            Talnolor.showScreen (new QuitDialog (this,
                    LocalizedTexts.translate ("SL_ASK_DELETE1") +
                            selectedStation
                                    .getName() +
                            LocalizedTexts.translate
                                    ("SL_ASK_DELETE2"), 1));
        }
    }

    private void confirmEdit() {
        String newName = ((PasswordInputRow) this.editRequest.getItem(0))
                .getText();
        // An unchanged name means no edit, so the page is shown again without a dialog.
        if (newName.equals(selectedStation.getName())) {
            Talnolor.showScreen (this);
        } else {
            // An empty name shows a warning that leads back to the form.
            if (newName == null || newName.length() == 0) {
                final ScreenContainer warning = new ScreenContainer
                        (LocalizedTexts.translate ("CAP_WARN"),
                                LocalizedTexts.translate ("SE_ERR_INPUTEMPTY"),
                                null, null);
                warning.setTimeout (-1L);
                Talnolor.showScreenFor (warning,
                        this.editRequest);
            } else {
                // A name already in StationStore is refused with a warning quoting it, and then
                // the form returns.
                boolean exists = StationStore.hasStation(newName);
                if (exists) {
                    final ScreenContainer warning = new ScreenContainer
                            (LocalizedTexts.translate ("CAP_WARN"),
                                    LocalizedTexts.translate
                                            ("SL_EDIT_NAME_WARN1") +
                                            newName +
                                            LocalizedTexts.translate
                                                    ("SL_EDIT_NAME_WARN2"),
                                                    null, null);
                    warning.setTimeout (-1L);
                    Talnolor.showScreenFor (warning, this.editRequest);
                } else {
                    // Confirmation id 3 triggers the rename in onChanged. Only timetable
                    // relations, not favorites, add SL_EDIT_WARN1 to this question.
                    if (TimetableStore.hasRelationsFor(selectedStation)) {
                        Talnolor.showScreen (new QuitDialog (this,
                                LocalizedTexts.translate ("SL_ASK_DELETE1") +
                                        selectedStation.getName() +
                                        LocalizedTexts.translate
                                                ("SL_ASK_EDIT1") + newName +
                                        LocalizedTexts.translate
                                                ("SL_ASK_EDIT2") +
                                        LocalizedTexts.translate
                                                ("SL_EDIT_WARN1"), 3));
                    } else {
                        Talnolor.showScreen (new QuitDialog (this,
                                LocalizedTexts.translate ("SL_ASK_DELETE1") +
                                        selectedStation.getName() +
                                        LocalizedTexts.translate
                                                ("SL_ASK_EDIT1") + newName +
                                        LocalizedTexts.translate
                                                ("SL_ASK_EDIT2"), 3));
                    }
                }
            }
        }
    }

    @Override
    public void onChanged (final boolean b,
                                final int id) {
        // Nothing changes unless the answer is true. Then id 1 deletes selectedStation, 2 deletes
        // all stations, 3 calls renameStation and then deletes selectedStation, and the list is
        // reloaded. Every answer ends on this page.
        if (b) {
            switch (id) {
                case 1:
                    StationStore.deleteStation(this.selectedStation);
                    break;
                case 2:
                    StationStore.deleteAllStations();
                    break;
                case 3:
                    // The new name is read again from editRequest, so the form must still be the
                    // one confirmEdit checked.
                    String newName = ((PasswordInputRow) this.editRequest
                            .getItem (0))
                            .getText();
                    StationStore.renameStation(selectedStation.getName(),
                            newName);
                    StationStore.deleteStation(this.selectedStation);
                    break;
            }
            this.refreshResults();
        }
        Talnolor.showScreen (this);
    }

    @Override
    public void onItemSelected (LocationItem aRow, final int b) {
        // b names the source: 0 opens a LocationListScreen for the item, 1 goes through
        // selectStation, and 2 requests a route between two points built from config. Other values
        // do nothing, and the item itself is not read in branch 2.
        if (b == 0) {
            Talnolor.showScreen (new LocationListScreen (aRow, this, 1, this,
                    2, ""));
        } else if (b == 1) {
            this.selectStation (aRow);
        } else if (b == 2) {
            //Station from Map
            try {
                String mLat1String = (String) Talnolor.config.get ("LOCATION_LAT1");
                String mLat2String = (String) Talnolor.config.get ("LOCATION_LAT2");
                String mLon1String = (String) Talnolor.config.get ("LOCATION_LON1");
                String mLon2String = (String) Talnolor.config.get ("LOCATION_LON2");
                // Config strings are parsed as ints and used directly as GeoPoint coordinates. Any
                // exception, such as a missing key or non-numeric text, ends the branch with no
                // screen shown.
                int mLat1 = Integer.parseInt (mLat1String);
                int mLat2 = Integer.parseInt (mLat2String);
                int mLon1 = Integer.parseInt (mLon1String);
                int mLon2 = Integer.parseInt (mLon2String);
                GeoPoint start = new GeoPoint (mLat1, mLon1);
                GeoPoint stop = new GeoPoint (mLat2, mLon2);
                Screen s = RouteService.requestGeoRoute (this.parentPage, start, stop, this, 1);
                Talnolor.showScreen (s);
            } catch(Exception e) {
            }
        }
    }

    protected void selectStation(LocationItem whichLoc) {
        // An unselected item that is not type 98 and not yet stored is saved, then reported. A
        // selected item opens a LocationListScreen instead and is not reported. Any other item,
        // whether already stored or of type 98, is reported to callback with mode without saving.
        if (!whichLoc.isSelected()
                && whichLoc.getType() != 98
                && !StationStore.hasStation (whichLoc.getName()))
        {
            StationStore.saveStation (whichLoc);
        } else {
            if (whichLoc.isSelected()) {
                //LocationItem leads to location list
                Talnolor.showScreen (new LocationListScreen (whichLoc, this, 1, this));
                return;
            }
        }
        this.callback.onItemSelected (whichLoc, this.mode);

    }

    @Override
    public void onActivityResult (int requestCode, int resultCode,
                                  Intent data) {
        // Unregisters before looking at the request code, so after any result this view gets no
        // further activity results until it is registered again.
        Talnolor.instance.removeListener (this);
        // Spracheingabe: erstes Erkennungsergebnis übernehmen
        if (requestCode == 99699
                && resultCode == Activity.RESULT_OK) {
            final ArrayList<String> result = data
                    .getStringArrayListExtra (RecognizerIntent.EXTRA_RESULTS);
            if (!result.isEmpty()) {
                // Setting the text fires SearchTextWatcher, which filters the results by the
                // recognized phrase.
                this.inputField.setText (result.get (0));
            }
        }
    }

}
