/*
 * Combines a date field and a time field into one form row, optionally with departure, arrival and
 * "now" labels, and handles them as a single CalendarDate value. The constructor builds the child
 * rows. createLayout places them in nested LinearLayouts with fixed view ids, and attachListener
 * wires those views to onClick and onFocusChange, which dispatch on the same ids. Reading the
 * value merges the date field's day with the time field's hour and minute, and writing the value
 * pushes it into both fields. Tapping the row itself opens a date dialog whose OK or back command
 * returns to the callback screen.
 */
package de.talnolor.j2me;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;
import java.util.Calendar;

public class DateTimePanel extends SelectableTextRow implements View.OnClickListener, 
        View.OnFocusChangeListener, CommandListener {
    
    public DateTimePanel(String label, String mode, String defaultValue,
            boolean includeDepArr, String minTime, String maxTime, Screen callback) {
        super("");
        setGroup("TA_DATE_TIME");
        // max holds whichever of the two translated labels is longer; it is built into both
        // fields' hints below.
        String max = TextCodec.longestString(new String[] { LocalizedTexts.translate("CAL_DATE"),
            LocalizedTexts.translate("CAL_TIME") });
        timeField = new TimeInputPanel(LocalizedTexts.translate("CAL_TIME"), mode, defaultValue, minTime, maxTime, callback);
        timeField.setGroup("TA_DT_TIME");
        timeField.setIconsAndPositions(null, null, null);
        timeField.setHints(new String[] { "BL" + max + "  ", " L" });
        timeField.setLabelColors(new int[] { 0, 0xE9631F });
        dateField = new DateField(LocalizedTexts.translate("CAL_DATE"), mode, defaultValue, minTime, maxTime, callback);
        dateField.setGroup("TA_DT_DATE");
        dateField.setHints(new String[] { "BL" + max + "  ", " L" });
        dateField.setLabelColors(new int[] { 0, 0xE9631F });
        dateField.setIconsAndPositions(null, null, null);
        // The three labels are created together or not at all, so later code checks only
        // departureLabel and arrivalLabel before it uses nowLabel.
        if (includeDepArr) {
            departureLabel = new SelectableTextRow(LocalizedTexts.translate("DEPARTURE"));
            departureLabel.setGroup("TA_DT_AB_ACT");
            arrivalLabel = new SelectableTextRow(LocalizedTexts.translate("ARRIVAL"));
            arrivalLabel.setGroup("TA_DT_AN");
            nowLabel = new SelectableTextRow(LocalizedTexts.translate("TIM_NOW"));
            nowLabel.setGroup("TA_DT_NOW");
        }
        this.callback = callback;
    }
    
    /**
     * Opens a new date dialog on each call, seeded with the merged value from getTag; onCommand
     * recognises the dialog by comparing the caller with calendar.
     */
    @Override
    public void onEnabledChanged(boolean edit) {
        calendar = new DialogScreen(LocalizedTexts.translate("CAL_DATE"), this, okCommand, backCommand);
        calendar.setConfig((CalendarDate) this.getTag());
        calendar.setCommandListener(this);
        calendar.addCommand(backCommand);
        calendar.addCommand(okCommand);
        Talnolor.showScreen(calendar);
    }
    
    @Override
    public LinearLayout createLayout(int id) {
        // layoutId is kept so that onClick and onFocusChange can tell a tap on the row itself from
        // taps on its children.
        layoutId = id;
        LinearLayout main = new LinearLayout(BaseMapActivity.activity);
        main.setGravity(Gravity.CENTER_VERTICAL);
        main.setOrientation(isAlignVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        main.setId(id);
        if (getBackgroundRes() != 0) {
            main.setBackgroundResource(getBackgroundRes());
        }
        // The child ids 62 (date), 67 (now), 61 (time), 65 (departure) and 66 (arrival) must match
        // the ids that onClick and onFocusChange dispatch on.
        LinearLayout dateLayout = new LinearLayout(BaseMapActivity.activity);
        dateLayout.setGravity(Gravity.CENTER_VERTICAL);
        if (dateField != null) {
            dateLayout.addView(dateField.createLayout(62), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        if (nowLabel != null) {
            dateLayout.addView(nowLabel.createLayout(67));
        }
        // The date row and the time row each take weight 1 of the main layout, which runs
        // vertically or horizontally according to isAlignVertical.
        main.addView(dateLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout timeLayout = new LinearLayout(BaseMapActivity.activity);
        timeLayout.setGravity(Gravity.CENTER_VERTICAL);
        if (timeField != null) {
            timeLayout.addView(
                    timeField.createLayout(61),
                    new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        if (departureLabel != null && arrivalLabel != null) {
            LinearLayout l2 = new LinearLayout(BaseMapActivity.activity);
            l2.setGravity(Gravity.CENTER_VERTICAL);
            l2.addView(departureLabel.createLayout(65));
            // The value of getPadding is used as a drawable resource id: when it is non-zero, an
            // image with that background goes between the departure and arrival labels.
            int padding = departureLabel.getPadding();
            if (padding != 0) {
                ImageView i2 = new ImageView(BaseMapActivity.activity);
                i2.setBackgroundResource(padding);
                l2.addView(i2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
            }
            l2.addView(arrivalLabel.createLayout(66));
            timeLayout.addView(l2);
        }
        main.addView(timeLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The caption icon view is always created, but it stays GONE unless hasIcon is true.
        ImageView imageView = new ImageView(BaseMapActivity.activity);
        imageView.setBackgroundResource(this.getIconRes());
        if (hasIcon()) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        this.setCaptionView(imageView);
        setRowLayout(main);
        this.setMainLayout(main);
        return main;
    }
    
    @Override
    public Object getTag() {
        // Returns null when either child field is missing. Otherwise the date field supplies the
        // day and the time field only the hour and minute, and the merged value is written back
        // through setTag.
        CalendarDate result = null;
        if (this.dateField != null && timeField != null) {
            result = (CalendarDate) this.dateField.getTag();
            CalendarDate time = (CalendarDate) this.timeField.getTag();
            result.setField(Calendar.HOUR_OF_DAY, time.getField(Calendar.HOUR_OF_DAY));
            result.setField(Calendar.MINUTE, time.getField(Calendar.MINUTE));
            this.setTag(result);
        }
        return result;
    }
    
    @Override
    public void setTag(Object t) {
        // The date field takes the value first, and the time field is then fed whatever the date
        // field reports, so both fields read the same value.
        if (dateField != null && timeField != null) {
            dateField.setTag(t);
            timeField.setTag(dateField.getTag());
        }
    }
    
    @Override
    public void attachListener(ContentPage page) {
        super.attachListener(page);
        // The row is disabled while the page is refreshing, and the same rule is applied to each
        // label below.
        rowLayout.setEnabled(!page.isRefreshing());
        if (isSelectable()) {
            rowLayout.setFocusable(true);
            rowLayout.setOnClickListener(this);
            rowLayout.setOnFocusChangeListener(this);
        }
        if (departureLabel != null && arrivalLabel != null) {
            LinearLayout l2 = departureLabel.getRowLayout();
            l2.setClickable(true);
            l2.setFocusable(true);
            l2.setOnClickListener(this);
            l2.setOnFocusChangeListener(this);
            l2.setEnabled(!page.isRefreshing());
            l2 = arrivalLabel.getRowLayout();
            l2.setClickable(true);
            l2.setFocusable(true);
            l2.setOnClickListener(this);
            l2.setOnFocusChangeListener(this);
            l2.setEnabled(!page.isRefreshing());
            // nowLabel gets no separate check because the constructor creates it together with the
            // other two labels.
            l2 = nowLabel.getRowLayout();
            l2.setClickable(true);
            l2.setFocusable(true);
            l2.setOnClickListener(this);
            l2.setOnFocusChangeListener(this);
            l2.setEnabled(!page.isRefreshing());
        }
    }
    
    @Override
    public void onClick(View v) {
        // Dispatches on the ids assigned in createLayout. A tap on the row itself (layoutId) opens
        // the combined date dialog, and a tap on the date or time child opens that field's own
        // editor.
        int id = v.getId();
        if (id == 61) { // time
            timeField.onEnabledChanged(true);
        } else if (id == 62) { // date
            dateField.onEnabledChanged(true);
        } else if (id == 65) {
            setDeparture(true);
        } else if (id == 66) {
            setDeparture(false);
        } else if (id == 67) {
            // "Now" applies a newly constructed CalendarDate and returns straight to the callback
            // screen.
            applyValue(new CalendarDate());
        } else if (id == this.layoutId) {
            onEnabledChanged(true);
        }
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus only toggles the alternative icons of the view whose id matches; the value is not
        // touched.
        int id = v.getId();
        if (id == 61) { // time
            timeField.setAltIconsActive(hasFocus);
        } else if (id == 62) { // date
            dateField.setAltIconsActive(hasFocus);
        } else if (id == 65) {
            departureLabel.setAltIconsActive(hasFocus);
        } else if (id == 66) {
            arrivalLabel.setAltIconsActive(hasFocus);
        } else if (id == 67) {
            nowLabel.setAltIconsActive(hasFocus);
        } else if (id == this.layoutId) {
            setAltIconsActive(hasFocus);
        }
    }
    
    public void applyValue(CalendarDate dateTime) {
        this.setTag(dateTime);
        Talnolor.showScreen(this.callback);
    }
    
    public boolean isDeparture() {
        return isDeparture;
    }
    
    public void setDeparture(boolean departure) {
        // The label for the active direction gets the group with the _ACT suffix and the other
        // label loses it. The callback's command listener receives CMD_DEPARTURE_CHANGED even when
        // no labels exist.
        this.isDeparture = departure;
        if (departureLabel != null && arrivalLabel != null && departure) {
            departureLabel.setGroup("TA_DT_AB_ACT");
            arrivalLabel.setGroup("TA_DT_AN");
        } else if (departureLabel != null && arrivalLabel != null) {
            arrivalLabel.setGroup("TA_DT_AN_ACT");
            departureLabel.setGroup("TA_DT_AB");
        }
        callback.getCommandListener().onCommand(BaseForm.CMD_DEPARTURE_CHANGED, callback);
    }
    
    @Override
    public void onCommand(Command command, Screen caller) {
        // Both commands return to the callback screen. OK also applies the dialog's value, but
        // only when the dialog has one; with a null config the dialog stays shown.
        if (command == backCommand && caller == calendar) {
            Talnolor.showScreen(callback);
        } else if (command == okCommand && caller == calendar && calendar.getConfig() != null) {
            Talnolor.showScreen(callback);
            this.setTag(calendar.getConfig());
        }
    }
    
    private TimeInputPanel timeField = null;
    
    private DateField dateField = null;
    
    private SelectableTextRow arrivalLabel = null, departureLabel = null, nowLabel = null;
    
    private DialogScreen calendar;
    
    /**
     * onCommand compares commands by identity, so these same instances must be the ones added to
     * the dialog.
     */
    private Command backCommand = new Command(LocalizedTexts.translate("CMD_BACK"), Command.TYPE_BACK, 1),
            okCommand = new Command(LocalizedTexts.translate("CMD_OK"), Command.TYPE_OK, 0);
    
    private Screen callback = null;
    
    private int state = 0;
    
    private boolean isDeparture = true;
    
}
