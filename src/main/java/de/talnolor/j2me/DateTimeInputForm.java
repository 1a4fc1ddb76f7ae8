/*
 * Collects a date and a time from two input rows, copies the time's hour and minute into the date,
 * and hands the result to CalendarDate.calibrateOffset before returning to the screen that opened
 * it. The constructor builds the date row, the time row and an accept button as tabs, plus two
 * header rows. onCommand returns without changes on back, and on ok it acts only when the accept
 * row is selected.
 */
package de.talnolor.j2me;

import java.util.Calendar;
import java.util.Vector;

public final class DateTimeInputForm extends ContentPage implements de.talnolor.android.map.CommandListener
{
    private final String ACCEPT_KEY = "ACCEPT";
    private DateField dateField;
    private TimeInputPanel timeField;
    private de.talnolor.android.map.Screen parentScreen;
    
    public DateTimeInputForm(de.talnolor.android.map.Screen parentScreen)
    {
        this.parentScreen = parentScreen;
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        Vector items = new Vector();
        dateField = new DateField(LocalizedTexts.translate("CAL_DATE"), "inputDate", "", "", "", this);
        timeField = new TimeInputPanel(LocalizedTexts.translate("CAL_TIME"), "inputTime", "", "", "", this);
        items.addElement(dateField);
        items.addElement(timeField);
        SelectableTextRow button = new SelectableTextRow((new MenuIcon("buttons", "WEITER")), LocalizedTexts.translate(ACCEPT_KEY));
        button.setSelectMode(ACCEPT_KEY);
        items.addElement(button);
        SelectableTextRow[] arr = new SelectableTextRow[items.size()];
        items.copyInto(arr);
        // Index 2 is the accept button, so focus starts on it rather than on the date row.
        setTabsAt(arr, 2);
        
        arr = new SelectableTextRow[2];
        arr[0] = new SelectableTextRow((new MenuIcon(Talnolor.logoImage)), LocalizedTexts.translate("CNF_TIMEZONE"));
        arr[0].setShowAllText(true);
        arr[0].setHints(new String[]{"B"});
        arr[1] = new SelectableTextRow(LocalizedTexts.translate("TF_CHKTIME"));
        arr[1].setShowAllText(true);
        setHeaderItems(arr);
    }
    
    @Override
    public void onCommand(de.talnolor.android.map.Command c, de.talnolor.android.map.Screen s)
    {
        if (c == backCommand)
        {
            Talnolor.showScreen(parentScreen);
        }
        else if (c == okCommand)
        {
            // Ok while the date or time row is selected does nothing here; only the accept row
            // applies the value.
            if (getSelectedItem().getSelectMode().equals(ACCEPT_KEY))
            {
                CalendarDate date = (CalendarDate)dateField.getTag();
                CalendarDate time = (CalendarDate)timeField.getTag();
                // Only hour and minute come from the time row; every other field, including
                // seconds, keeps the date row's value.
                date.setField(Calendar.HOUR_OF_DAY, time.getField(Calendar.HOUR_OF_DAY));
                date.setField(Calendar.MINUTE, time.getField(Calendar.MINUTE));
                
                CalendarDate.calibrateOffset(date);
                Talnolor.showScreen(parentScreen);
            }
        }
    }
}
