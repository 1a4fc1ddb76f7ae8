/*
 * Builds a date-and-time picker as an AlertDialog with three scrolling columns. Day covers a
 * four-year block, hour a full day, and minutes go in five-minute steps. The title shows an icon
 * and a live text summary. Every column change goes to a, which moves the day adapter's base year
 * when the day column wraps and then refreshes the summary. OK, Cancel and dismissal all end in
 * onCommand, which turns the day position into a calendar date and hands time and date to the
 * KernelListener. setTime and setDate position the columns from outside.
 */
package de.talnolor.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.a.a.b_2;
import b.a.a.j;
import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Image;
import de.talnolor.android.map.Screen;
import de.talnolor.j2me.SelectableTextRow;
import de.talnolor.j2me.LocalizedTexts;

import java.io.IOException;
import java.util.Calendar;

public class TimeDialog extends Screen implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, b_2, CommandListener {
	private Command okButton = null;
	private Command cancelButton = null;
	private AlertDialog dialog;
	/**
	 * Gets the chosen time through onToggle and the date through onStateChanged; it must be
	 * non-null before any button is used.
	 */
	private KernelListener callback = null;
	
	private b.a.a.a.e hourAdapter;
	private j hourWheel;
	private b.a.a.a.e minuteAdapter;
	private j minuteWheel;
	private YearDayAdapter dayAdapter;
	private j dayWheel;
	
	private TextView summaryView;
	
	/**
	 * True when the system is not in 24-hour format; updateSummary then prints a 12-hour clock
	 * with AM or PM.
	 */
	private boolean is24Hour;
	
	public TimeDialog(KernelListener listener) {
		this.callback = listener;
		
		okButton = new Command(LocalizedTexts.translate("CMD_OK"), Command.OK_TYPE, 1);
		this.addCommand(okButton);
		cancelButton = new Command(LocalizedTexts.translate("CMD_ABORT"), Command.CANCEL_TYPE, 2);
		this.addCommand(cancelButton);
		this.setCommandListener(this);
		
		is24Hour = !DateFormat.is24HourFormat(BaseMapActivity.activity);
		hourAdapter = new b.a.a.a.c(BaseMapActivity.activity, 0, 23, "%02d");
		hourWheel = new j(BaseMapActivity.activity);
		hourWheel.a(true);
		hourWheel.a(hourAdapter);
		hourWheel.a(this);
		
		minuteAdapter = new b.a.a.a.d(BaseMapActivity.activity, 0, 12, 5, "%02d");
		minuteWheel = new j(BaseMapActivity.activity);
		minuteWheel.a(true);
		minuteWheel.a(minuteAdapter);
		minuteWheel.a(this);
		
		dayAdapter = new YearDayAdapter(BaseMapActivity.activity);
		dayWheel = new j(BaseMapActivity.activity);
		dayWheel.a(true);
		dayWheel.a(dayAdapter);
		dayWheel.a(this);
		
		LinearLayout wheels = new LinearLayout(BaseMapActivity.activity);
		DisplayMetrics metrics = new DisplayMetrics();
		BaseMapActivity.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The day column is fixed at 180 density-independent pixels, e.g. 270 px at density 1.5;
		// hour and minute columns wrap their content.
		wheels.addView(dayWheel, new LinearLayout.LayoutParams((int)(180 * metrics.density), LayoutParams.WRAP_CONTENT));
		wheels.addView(hourWheel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		wheels.addView(minuteWheel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout horiz = new LinearLayout(BaseMapActivity.activity);
		horiz.setOrientation(LinearLayout.HORIZONTAL);
		
		Image timeIcon = null;
		// A missing or unreadable icon only leaves the ImageView empty; the dialog is still built.
		try {
			timeIcon = Image.load("/ic_dialog_time.png");
		} catch (IOException e) {
			// ignore
		}
		ImageView imageView = new ImageView(BaseMapActivity.activity);
		if( timeIcon != null) {
			imageView.setImageBitmap(timeIcon.getBitmap());
		}
		imageView.setPadding(5, 5, 5, 5);
		horiz.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		summaryView = new TextView(BaseMapActivity.activity);
		summaryView.setTextSize(SelectableTextRow.getFontScale() * 2);
		summaryView.setTextColor(Color.WHITE);
		summaryView.setPadding(5, 5, 5, 5);	
		// This must come after summaryView is created, because setTime ends in updateSummary,
		// which writes to it. With now true it also puts hour and minute at 0.
		setTime(0, 0, true);
		horiz.addView(summaryView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		RelativeLayout centered = new RelativeLayout(BaseMapActivity.activity);
		RelativeLayout.LayoutParams centerInParent = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerInParent.addRule(RelativeLayout.CENTER_HORIZONTAL);
		centerInParent.addRule(RelativeLayout.CENTER_IN_PARENT);
		centered.addView(wheels, centerInParent);
		
		// Dialog buttons go to onClick and cancellation goes to onCancel, which both reuse the
		// same two Commands as the screen.
		dialog = new AlertDialog.Builder(BaseMapActivity.activity)
			.setPositiveButton(LocalizedTexts.translate("CMD_OK"), this)
			.setNegativeButton(LocalizedTexts.translate("CMD_ABORT"), this)
			.setOnCancelListener(this)
			.setCustomTitle(horiz)
			.setView(centered)
			.create();
	}
	
	@Override
	public Dialog getDialog() {
		return dialog;
	}

	@Override
	public View getView() {
		return null;
	}

	/**
	 * Rebuilds the date by adding the day position to January 1st of the base year, e.g. base 2024
	 * with position 60 gives 1 March 2024. The month is passed 0-based, here 2. OK reports time
	 * before date and Cancel reports date before time, each with a flag saying whether the choice
	 * was confirmed. Minutes go out as the minute position times 5.
	 */
	@Override
	public void onCommand(Command cmd, Screen scr) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, dayAdapter.getBaseYear());
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.DATE, dayWheel.d());
		
		if(cmd.getType() == Command.OK_TYPE) {
			callback.onToggle(true, hourWheel.d(), minuteWheel.d() * 5);
			callback.onStateChanged(true, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		} else if(cmd.getType() == Command.CANCEL_TYPE) {
			callback.onStateChanged(false, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			callback.onToggle(false, hourWheel.d(), minuteWheel.d() * 5);
		}		
	}

	/**
	 * Only the positive and negative buttons map to a Command; any other button does nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			onCommand(okButton, this);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			onCommand(cancelButton, this);
		}
	}

	/**
	 * Cancelling the dialog reports the same as the Cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		onCommand(cancelButton, this);
	}

	/**
	 * A jump from a small day position to one above 1200 is read as scrolling back past position
	 * 0. For example, base 2024 going from 5 to 1450 gives base 2020. An old value of exactly 0
	 * never triggers this backward shift, while the forward shift accepts any new value below 200,
	 * including 0.
	 */
	@Override
	public void a(j wheel, int oldValue, int newValue) {
		if (wheel == dayWheel) {
			// wrapping around the four-year range moves the base year
			if (oldValue != 0 && oldValue < 200 && newValue > 1200) {
				dayAdapter.setBaseYear(dayAdapter.getBaseYear() - 4);
			}
			if (oldValue > 1200 && newValue < 200) {
				dayAdapter.setBaseYear(dayAdapter.getBaseYear() + 4);
			}
		}
		// Any column change, day or not, refreshes the summary.
		updateSummary();
	}
	
	/**
	 * Hour and minute are applied only when now is true, with h used directly as the hour position
	 * 0 to 23. The summary is refreshed in both cases.
	 */
	public void setTime(int h, int min, boolean now) {
		if (now) {
			// Rounds to the nearest 5 minutes: 7 gives 1 (05), 8 gives 2 (10); 58 stays at 11 (55).
			minuteWheel.b(Math.min((min + 2) / 5, 11));
			hourWheel.b(h);
		}
		updateSummary();
	}
	/**
	 * Turns a date into a day position inside the four-year block that starts at y rounded down to
	 * a multiple of 4. For example, m is Calendar's 0-based month, so 15 March 2026 has m 2. That
	 * gives base 2024 and rst 2, so dis = 14 + 366 + 365 = 745. MARCH then adds 28 and FEBRUARY
	 * 31, giving 804.
	 */
	public void setDate(int y, int m, int d, boolean stationDate) {
		
		// Integer division rounds down for non-negative years, e.g. 2027 / 4 * 4 = 2024, matching
		// setBaseYear.
		int adapterYear = (y) / 4 * 4;
		
		dayAdapter.setBaseYear(adapterYear);
		
		int rst = y % 4;
		// position 0 is January 1st of the base year
		int dis = d - 1;
		if (rst > 0) {
			// leap year is always 366 days
			dis += 366;
			// not leap years are 365 days
			dis += (rst - 1) * 365;
		}
		// Cases fall through down to JANUARY, which moves the column. Each case adds the length of
		// the month before it, so month m sums all earlier months. An m outside January to
		// December hits default and leaves the column unchanged.
		switch (m) {
		case Calendar.DECEMBER: 	dis += 30;
		case Calendar.NOVEMBER: 	dis += 31;
		case Calendar.OCTOBER: 		dis += 30;
		case Calendar.SEPTEMBER:	dis += 31;
		case Calendar.AUGUST:		dis += 31;
		case Calendar.JULY:			dis += 30;
		case Calendar.JUNE:			dis += 31;
		case Calendar.MAY:			dis += 30;
		case Calendar.APRIL:		dis += 31;
		case Calendar.MARCH:		dis += 28;
									// Only the first year of the block (rst 0) gets February 29th.
									if (rst == 0) dis++;
		case Calendar.FEBRUARY:		dis += 31;
		case Calendar.JANUARY: 		dayWheel.b(dis);
									break;
		default:					break;
		}
		
		updateSummary();
	}
	
	/**
	 * Derives the shown year from the day position. Positions 0 to 365 stay in the base year;
	 * later ones add (pos - 366) / 365 + 1. For example, pos 804 gives 2024 + 438/365 + 1 = 2026.
	 */
	private void updateSummary() {
		
		int pos = dayWheel.d();
		int year = dayAdapter.getBaseYear();
		
		if (pos < 366) {
			// leap year
			year += 0;
		} else {
			year += (pos - 366) / 365 + 1;
		}

		int hour = hourWheel.d();
		int minute = minuteWheel.d() * 5;	
		
		// 00:__ is 12:__ AM
		String date = dayAdapter.a(pos).toString() + " " + year;
		String time = null;
		if(is24Hour) {
			// "hh:mm a"
			// hour [0,23] -> "HH:MM AM/PM"
			// 0     -> 12:00 AM
			// 1-9   -> 01:00 - 09:00 AM 
			// 10-11 -> 10:00 - 11:00 AM
			// 12    -> 12:00 PM
			// 13-21 -> 01:00 - 09:00 PM
			// 22-23 -> 10:00 - 11:00 PM
			String ampm = (hour == 12) ? "PM" : "AM";
			// Order matters here. Hour 0 becomes 12 before the PM test, so midnight stays AM,
			// while noon was already marked PM from the original hour. For example, 15 gives PM
			// and 3.
			hour = hour == 0 ? 12 : hour;
			ampm = hour > 12 ? "PM" : ampm;
			hour = hour > 12 ? hour-12 : hour;
			time = new String(String.format("%s, %02d:%02d %s", date, hour, minute, ampm));
		} else {
			time = new String(String.format("%s, %02d:%02d", date, hour, minute));
		}
		
		summaryView.setText(time);
	}
}
