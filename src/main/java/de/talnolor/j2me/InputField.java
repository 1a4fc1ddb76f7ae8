/*
 * A labelled text row whose behaviour depends on rfc2445Type. Type 3 is a location field with an
 * autocomplete view, a suggestion adapter and a button that opens a location finder; all other
 * types use a plain edit text. The value is held in two strings, text and currentHint: getText and
 * getTag return the text, or the hint when the text is empty, so a location can be shown as a hint
 * without being typed. Widget updates from setText, setTag and resetHint are posted to the UI
 * thread through small Runnable tasks. Text edits and key releases notify the callback screen's
 * command listener with CMD_CHANGED.
 */
package de.talnolor.j2me;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import de.talnolor.android.PositionListener;
import de.talnolor.android.SuggestionAdapter;
import de.talnolor.android.DelayedCompletionView;
import de.talnolor.android.LocationResultAdapter;
import de.talnolor.android.ViewFactory;
import de.talnolor.android.railteam.R;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;
import java.lang.reflect.Method;

public class InputField extends SelectableTextRow implements TextWatcher,
        View.OnFocusChangeListener, View.OnKeyListener, CommandListener, PositionListener,
        ItemListener {
    
    public InputField(String label, String mode, String defaultValue,
            int rfc2445Type, int MAX_DIGITS, final Screen callback) {
        super(label);
        setSelectMode(mode);
        setText(defaultValue);
        this.rfc2445Type = rfc2445Type;
        this.maxlength = MAX_DIGITS;
        this.callback = callback;
        setGroup("TA_INPUT");
        group = "default";
        String typeS = "TEXT";
        MenuIcon imageSaved = null;
        MenuIcon imageFocus = null;
        // Only the icon name depends on the type: 4 uses CALENDAR, 5 uses TIME, and every other
        // type keeps TEXT.
        if (rfc2445Type == 3) {
            typeS = "TEXT";
        } else if (rfc2445Type == 4) {
            typeS = "CALENDAR";
        } else if (rfc2445Type == 5) {
            typeS = "TIME";
        }
        // An icon that cannot be created stays null, and the row then gets no icon array for that
        // state.
        try {
            imageSaved = new MenuIcon("buttons", typeS);
            imageFocus = new MenuIcon("buttons_s", typeS);
        } catch (Exception e) {
        }
        int[] alignments = { 0 };
        setIconsAndPositions(imageSaved != null ? new MenuIcon[] { imageSaved } : null, imageFocus != null ? new MenuIcon[] { imageFocus }
                : null, alignments);
    }
    
    EditText editText = null;
    
    private final String defaultText = "";
    
    String text = defaultText;
    
    String currentHint = "";
    
    private int rfc2445Type = 0;
    
    private int maxlength = -1;
    
    private LinearLayout container = null;
    
    private ImageView moreButton = null;
    
    /**
     * Time at which the suggestion adapter was last installed; onFocusChange rebuilds the adapter
     * only if StationStore changed after that time.
     */
    private long lastFocusTime;
    
    /**
     * Station filter passed to the location finder and to each suggestion adapter that
     * updateFontSize creates.
     */
    private int[] filterIds = null;
    
    protected Command backCommand = new Command(LocalizedTexts.translate("CMD_BACK"), Command.TYPE_BACK, 1);
    
    protected Command okCommand = new Command(LocalizedTexts.translate("CMD_OK"), Command.TYPE_OK, 0);
    
    Screen callback;
    
    public void setText(String t) {
        // For location fields the widget, if it exists, is updated on the UI thread; other types
        // show the value as the hint rather than as text.
        if (rfc2445Type == 3) {
            text = t;
            if (editText != null) {
                BaseMapActivity.activity.runOnUiThread(new SetTextTask(this, t));
            }
        } else {
            text = t;
            setHint(text);
        }
    }
    
    /**
     * Reads the live widget text when there is one. Empty text falls back to currentHint, refreshed from
     * the widget's hint, so an untouched field returns its hint.
     */
    public String getText() {
        if (editText != null) {
            text = editText.getText().toString();
            if (text.equals("")) {
                currentHint = editText.getHint().toString();
            }
        }
        return text.equals("") ? currentHint : text;
    }
    
    @Override
    public void onEnabledChanged(boolean edit) {
        // Only location fields react. The default label is parsed as the search type, falling back
        // to 0 when it is not a number, and the current text is looked up in StationStore to seed
        // the finder.
        if (rfc2445Type == 3) {
            int type = 0;
            try {
                type = Integer.parseInt(getDefaultLabel());
            } catch (Exception e) {
            }
            Talnolor.showScreen(new LocationFinderView(getLabels()[0], callback, this, type, StationStore
                    .findStation((String) getTag()), filterIds));
        }
    }
    
    @Override
    public void onItemSelected(LocationItem station, int state) {
        // A callback that is itself an ItemListener takes over the selection. Otherwise the
        // station becomes this field's value and the callback screen is shown again.
        if (callback instanceof ItemListener) {
            ((ItemListener) callback).onItemSelected(station, state);
        } else {
            this.setTag(station);
            Talnolor.showScreen(callback);
        }
    }
    
    @Override
    public void setTag(Object value) {
        // For location fields, null clears both text and hint, and a selected item becomes the
        // text. An unselected item becomes the hint with empty text, so getText still returns its
        // name. Other values are stored through the superclass, with a LocationItem reduced to its
        // name.
        if (rfc2445Type == 3 && value == null) {
            setText("");
            resetHint();
        } else if (rfc2445Type == 3 && value instanceof LocationItem) {
            if (((LocationItem) value).isSelected()) {
                setText(((LocationItem) value).getName());
            } else {
                currentHint = ((LocationItem) value).getName();
                if (editText != null) {
                    BaseMapActivity.activity.runOnUiThread(new SetHintTask(this, currentHint));
                }
                setText("");
                super.setTag(currentHint);
            }
        } else {
            super.setTag(value instanceof LocationItem ? ((LocationItem) value).getName() : value);
        }
    }
    
    @Override
    public Object getTag() {
        // Returns the displayed value rather than the stored tag, so a location shown only as a
        // hint still reads back as its name.
        return getText();
    }
    
    public void setFilterIds(int[] filterIds) {
        this.filterIds = filterIds;
    }
    
    public void resetHint() {
        currentHint = "";
        if (editText != null) {
            BaseMapActivity.activity.runOnUiThread(new ResetHintTask(this));
        }
    }
    
    @Override
    protected void updateCaption() {
        // A new container is built on each call, and the edit view is added to it, so editText
        // must be set before addView runs.
        container = new LinearLayout(BaseMapActivity.activity);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (rfc2445Type == 3) {
            // the text view must exist before it is added below
            BaseMapActivity.runOnUiThreadAndWait(new InitEditTask(this));
        } else {
            // ViewFactory receives the flag 65536 only when the type itself is 65536; all other
            // non-location types pass 0.
            editText = ViewFactory.createEditText(text, currentHint, rfc2445Type == 65536 ? 65536 : 0, maxlength);
        }
        container.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
        if (rfc2445Type == 3) {
            moreButton = new ImageView(BaseMapActivity.activity);
            // The button shares layoutId, so the page, which attachListener makes its click and
            // focus listener, sees it as this row.
            moreButton.setId(layoutId);
            moreButton.setBackgroundResource(R.drawable.TA_MORE);
            editText.setBackgroundResource(R.drawable.TA_EDIT_MORE);
            container.addView(moreButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f));
        }
        setCaptionView(container);
    }
    
    final void updateFontSize() {
        // Chooses the suggestion source: online station search when the config key is present,
        // offline suggestions when offline data is in use, and otherwise a dropdown of the stored
        // station names. No font size is changed here.
        int level = 0;
        if (Talnolor.config.containsKey("ONLINE_STATIONS_FOR_STATION_TEXTAREA")) {
            LocationResultAdapter locationAdapter = new LocationResultAdapter(BaseMapActivity.activity, filterIds);
            locationAdapter.setPositionListener(this);
            locationAdapter.setInfoClickListener(LocationFinderView.abbreviationsListener);
            AutoCompleteTextView ac = ((AutoCompleteTextView) editText);
            ac.setAdapter(locationAdapter);
            // On SDK version 7 only, setDropDownHeight is called by reflection; if that fails, the
            // error is ignored and the default height stays.
            if (Talnolor.getSdkVersion() == 7) {
                try {
                    Method m = ac.getClass().getMethod("setDropDownHeight",
                            new Class[] { Integer.TYPE });
                    m.invoke(ac, new Object[] { -1 });
                } catch (Exception e) {
                }
            }
        } else if (Talnolor.useOfflineData()) {
            // The offline level depends on the select mode: "abItem" gives 1, "anItem" gives 2,
            // and any other mode gives 7.
            if (this.getSelectMode().equals("abItem")) {
                level = 1;
            } else if (this.getSelectMode().equals("anItem")) {
                level = 2;
            } else {
                level = 7;
            }
            ((AutoCompleteTextView) editText).setAdapter(new SuggestionAdapter(level));
        } else {
            String[] values = StationStore.getStationNames(filterIds);
            // A null name list becomes an empty array, so the adapter always gets an item array.
            if (values == null) {
                values = new String[] {};
            }
            ((AutoCompleteTextView) editText).setAdapter(new DropdownAdapter(DropdownAdapter.createItems(values)));
        }
        // Recorded so onFocusChange can detect stations stored after this adapter was built.
        lastFocusTime = System.currentTimeMillis();
    }
    
    @Override
    public void attachListener(ContentPage page) {
        super.attachListener(page);
        editText.addTextChangedListener(this);
        editText.setOnKeyListener(this);
        // The edit view is disabled while the page is refreshing.
        editText.setEnabled(!page.isRefreshing());
        if (moreButton != null) {
            moreButton.setClickable(true);
            moreButton.setOnClickListener(page);
            moreButton.setFocusable(true);
            moreButton.setOnFocusChangeListener(page);
            moreButton.setEnabled(!page.isRefreshing());
        }
    }
    
    @Override
    public void onCommand(Command command, Screen caller) {
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            boolean changed = false;
            String newText = editText.getText().toString();
            // Only a switch between empty and non-empty counts as a change: "" to "B" notifies,
            // "B" to "Be" does not. text is updated only when there is a listener to notify.
            changed = !newText.equals(text) && (newText.length() == 0 || text.length() == 0);
            if (changed) {
                if (callback != null && callback.getCommandListener() != null) {
                    text = newText;
                    callback.getCommandListener().onCommand(BaseForm.CMD_CHANGED, callback);
                }
            }
            // In a location field, Enter completes the current suggestion, then moves focus down
            // to the next EditText, skipping other views; the key is consumed.
            if (rfc2445Type == 3 && v == editText
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                // Perform selection if necessary
                if (v instanceof AutoCompleteTextView) {
                    ((AutoCompleteTextView) v).performCompletion();
                }
                // If possible, give focus to the next view
                View nextFocusTarget = editText.focusSearch(View.FOCUS_DOWN);
                while (nextFocusTarget != null && !(nextFocusTarget instanceof EditText)) {
                    nextFocusTarget = nextFocusTarget.focusSearch(View.FOCUS_DOWN);
                }
                if (nextFocusTarget != null) {
                    nextFocusTarget.requestFocus();
                } else {
                    // ... or just remove the keyboard if there's no further
                    // EditText.
                    InputMethodManager imm = (InputMethodManager) BaseMapActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    if (v instanceof AutoCompleteTextView)
                        ((AutoCompleteTextView) v).dismissDropDown();
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean isSelectable() {
        // The row itself is never selectable; input goes through the edit view.
        return false;
    }
    
    @Override
    public void afterTextChanged(Editable t) {
        // Fires on every edit, unlike the check in onKey, which reports only empty/non-empty
        // switches.
        if (callback != null && callback.getCommandListener() != null) {
            callback.getCommandListener().onCommand(BaseForm.CMD_CHANGED, callback);
        }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    public void setSelection(int start, int end) {
        // Only a DelayedCompletionView forwards the range; other edit views ignore the call.
        if (editText instanceof DelayedCompletionView) {
            ((DelayedCompletionView) editText).updateFilterState(start, end);
        }
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Rebuilds the suggestion adapter when the field gains focus and StationStore reports
        // changes since the last build.
        boolean changed = StationStore.isModifiedSince(lastFocusTime);
        if (v == editText && hasFocus && changed) {
            updateFontSize();
        }
    }
    
    @Override
    public void onPositionChanged(int pos) {
        // The first-item flag is set only for position 2, and only when the callback is a
        // ContentPage.
        if (callback instanceof ContentPage) {
            ((ContentPage) callback).setFirstItemFlag(pos == 2);
        }
    }
}
