/*
 * A time-of-day row whose value is a CalendarDate kept within optional minTime and maxTime bounds.
 * The bounds are stored as hhmm integers, where 0 means unset. setTag accepts a value only inside
 * the set bounds and otherwise keeps the previous value. Tapping the row opens a time dialog,
 * whose OK command applies its value and returns to the next screen.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;
import java.util.Calendar;

public class TimeInputPanel extends SelectableTextRow implements CommandListener {

  private DialogScreen calendar;

  private Command backCommand = new Command(LocalizedTexts.translate("CMD_BACK"), Command.TYPE_BACK, 1);

  private Command okCommand = new Command(LocalizedTexts.translate("CMD_OK"), Command.TYPE_OK, 0);


  public TimeInputPanel(String title, String mode, String defaultValue, String minTime, String maxTime, Screen next) {
    super(title);
    minTime_hhmm = 0;
    maxTime_hhmm = 0;
    setGroup("TA_TIME");
    setSelectMode(mode);

    try {
      if( minTime != null && minTime.length() != 0 )
        minTime_hhmm = LocalizedTexts.timeToHhmm(parseTime(minTime));

      if( maxTime != null && maxTime.length() != 0 )
        maxTime_hhmm = LocalizedTexts.timeToHhmm(parseTime(maxTime));

      // A maximum below the minimum drops both bounds, leaving the time unrestricted.
      if( maxTime_hhmm < minTime_hhmm ) // obviously incorrectly set
        minTime_hhmm = maxTime_hhmm = 0;

      // The default is applied only when it is empty or no minimum is set; otherwise minTime
      // becomes the hint, and a null default also takes that branch. A parse error anywhere in
      // this block is swallowed, keeping whichever bounds were already set.
      if( defaultValue != null &&
            ( defaultValue.length() == 0 || minTime_hhmm == 0 ) ) {
        setTag(defaultValue);
      }
      else{
        setHint(minTime);
      }
    }
    catch( Exception exc ) {
    }


    callback = next;
    String typeS = "TIME";
    MenuIcon imageSaved = null;
    MenuIcon imageFocus = null;
    try {
      imageSaved = new MenuIcon("buttons", typeS);
      imageFocus = new MenuIcon("buttons_s", typeS);
    } catch (Exception e) {
    }
    int[] alignments = {0};
    setIconsAndPositions(imageSaved != null ? new MenuIcon[]{imageSaved} : null,
                         imageFocus != null ? new MenuIcon[]{imageFocus} : null,
                         alignments);

  }

  @Override
  public void onEnabledChanged(boolean edit) {
    calendar = new DialogScreen(2, LocalizedTexts.translate("CAL_TIME"), this, okCommand, backCommand);
    calendar.setConfig((CalendarDate) getTag());
    calendar.setCommandListener(this);
    calendar.addCommand(backCommand);
    calendar.addCommand(okCommand);

    Talnolor.showScreen(calendar);
  }

  @Override
  public void setTag(Object t) {
    // Starts from the current value, so a rejected input leaves that value in place.
    Object result = getTag();
    CalendarDate value = null;

    if( t instanceof CalendarDate )
      value = (CalendarDate)t;
    else if( t instanceof String && ((String)t).length() > 0 )
      value = parseTime((String) t);

    if( value != null ) {
      // A bound equal to 0 is ignored. With only a minimum the value must be at or after it, with
      // only a maximum at or before it, and with both it must lie inside the inclusive range.
      if( ( minTime_hhmm == 0 && maxTime_hhmm ==0 ) ||
          ( minTime_hhmm !=0 && maxTime_hhmm ==0 &&
            LocalizedTexts.timeToHhmm(value) >= minTime_hhmm ) ||
          ( minTime_hhmm ==0 && maxTime_hhmm !=0 &&
            LocalizedTexts.timeToHhmm(value) <= maxTime_hhmm ) ||
          ( minTime_hhmm !=0 && maxTime_hhmm !=0 &&
            LocalizedTexts.timeToHhmm(value) >= minTime_hhmm &&
            LocalizedTexts.timeToHhmm(value) <= maxTime_hhmm )
      ) {
        result = new CalendarDate(value);
      }
    }

    // When there is no previous value and nothing was accepted, a new CalendarDate is used, so the
    // row always ends up holding a value.
    if( result == null )
      result = new CalendarDate();

    setHint(LocalizedTexts.formatHourMinute((CalendarDate)result));

    super.setTag(result);
  }


  @Override
  public void onCommand(Command command, Screen caller) {
    if (command == backCommand && caller == calendar) {
      Talnolor.showScreen(getCallback());
    }
    else if (command == okCommand && caller == calendar) {
      // With a null config the dialog stays shown.
      if( calendar.getConfig() != null ) {
       Talnolor.showScreen(getCallback());
       setTag(calendar.getConfig());
      }
    }
  }



  private int minTime_hhmm;

  private int maxTime_hhmm;

  private Screen callback;

  public static CalendarDate parseTime(String dateTimeAsString) {
    CalendarDate fTime = new CalendarDate();
    // Expects hours and minutes separated by the translated INT_ZEITSEP; a missing part or a
    // non-number throws. Only the hour and minute are set, and the result is a separate
    // CalendarDate carrying the same millis.
    String[] time = TextCodec.split(dateTimeAsString, LocalizedTexts.translate("INT_ZEITSEP"));
    fTime.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
    fTime.setField(Calendar.MINUTE, Integer.parseInt(time[1]));
    CalendarDate noDayTime = new CalendarDate();
    noDayTime.setMillis(fTime.getMillis());
    return noDayTime;
  }

  protected Screen getCallback() {
    return callback;
  }

}
