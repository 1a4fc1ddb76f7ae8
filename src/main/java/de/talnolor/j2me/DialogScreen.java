/*
 * Wraps a time and date dialog as a screen and turns the user's answers into commands. The dialog
 * reports back through onToggle for a time and onStateChanged for a date. An accepted answer is
 * written into the held CalendarDate before the listener receives the OK command. A rejected
 * answer sends the cancel command and leaves the date as it was. setConfig pushes a date into the
 * dialog, and getConfig reads the edited one back.
 */
package de.talnolor.j2me;

import android.app.Dialog;
import android.view.View;

import de.talnolor.android.KernelListener;
import de.talnolor.android.TimeDialog;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

import java.util.Calendar;

public final class DialogScreen extends Screen implements KernelListener
{
  private int mode;
  private CalendarDate config = null;
  private CommandListener listener = null;
  private Command okResult = null;
  private Command cancelResult = null;
  private TimeDialog dialog = new TimeDialog(null);

  /**
   * The dialog gets this screen as its listener, so its answers reach the two callbacks below.
   */
  public DialogScreen(int mode, String title, CommandListener listener, Command onOK, Command onCancel)
  {
    this.mode = mode;
    this.listener = listener;
    okResult = onOK;
    cancelResult = onCancel;

    CalendarDate config = new CalendarDate();
    dialog = new TimeDialog(this);

    this.config = config;
  }

  /**
   * Same as the full constructor with mode 0.
   */
  public DialogScreen(String title, CommandListener listener, Command onOK, Command onCancel)
  {
    this(0, title, listener, onOK, onCancel);
  }

  public void setConfig(CalendarDate value)
  {
    config = value;
    // Copies the stored time and date into the dialog so it opens on them.
    dialog.setTime(config.getField(Calendar.HOUR_OF_DAY), config.getField(Calendar.MINUTE), true);
    dialog.setDate(config.getField(Calendar.YEAR), config.getField(Calendar.MONTH), config.getField(Calendar.DAY_OF_MONTH), true);
  }

  public CalendarDate getConfig()
  {
    return config;
  }

  @Override
  public View getView()
  {
    // The screen has no view of its own and is shown through getDialog.
    return null;
  }

  @Override
  public Dialog getDialog()
  {
    return dialog.getDialog();
  }

  @Override
  public void onToggle(boolean accepted, int hourOfDay, int minute)
  {
    // A rejected time leaves config unchanged, and nothing is sent unless both the listener and
    // the cancel command are set.
    if (!accepted)
    {
      if (listener != null && cancelResult != null)
      {
        listener.onCommand(cancelResult, this);
      }
    }
    else
    {
      config.setField(Calendar.HOUR_OF_DAY, hourOfDay);
      config.setField(Calendar.MINUTE, minute);
      if (listener != null && okResult != null)
      {
        listener.onCommand(okResult, this);
      }
    }
  }

  @Override
  public void onStateChanged(boolean accepted, int dayOfMonth, int monthOfYear, int year)
  {
    if (!accepted)
    {
      if (listener != null && cancelResult != null)
      {
        listener.onCommand(cancelResult, this);
      }
    }
    else
    {
      config.setField(Calendar.DAY_OF_MONTH, dayOfMonth);
      // Calendar.MONTH counts from 0, for example 0 for January, so the dialog's value is stored
      // under that rule unchanged.
      config.setField(Calendar.MONTH, monthOfYear);
      config.setField(Calendar.YEAR, year);
      if (listener != null && okResult != null)
      {
        listener.onCommand(okResult, this);
      }
    }
  }
}
