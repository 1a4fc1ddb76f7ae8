/*
 * Supplies 4 * 365 + 1 = 1461 day labels starting on January 1st of a base year, which is kept at
 * a multiple of 4. Each position is added to that January 1st on one shared Calendar. The result
 * is formatted as weekday, day of month and month name from localized tables. TimeDialog shifts
 * the base year by 4 when its day column wraps.
 */
package de.talnolor.android;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import b.a.a.a.b_2;
import de.talnolor.j2me.LocalizedTexts;

import java.util.Calendar;

/**
 * This adapter creates day entries for dates spanning over 4 years.
 */
public class YearDayAdapter extends b_2 {
	/**
	 * The start year of the day range.
	 */
	private int baseYear;
	/**
	 * The calendar we use.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus 1, so index 0 is Sunday; Sunday takes INT_WE6 and
	 * Monday INT_WE0.
	 */
	private String[] weekdayNames = {
			LocalizedTexts.translate("INT_WE6"), LocalizedTexts.translate("INT_WE0"),
			LocalizedTexts.translate("INT_WE1"), LocalizedTexts.translate("INT_WE2"),
			LocalizedTexts.translate("INT_WE3"), LocalizedTexts.translate("INT_WE4"),
			LocalizedTexts.translate("INT_WE5")
	};
	/**
	 * Indexed by Calendar.MONTH, which is 0 for January, so INT_MON1 labels January.
	 */
	private String[] monthNames = {
			LocalizedTexts.translate("INT_MON1"), LocalizedTexts.translate("INT_MON2"),
			LocalizedTexts.translate("INT_MON3"), LocalizedTexts.translate("INT_MON4"),
			LocalizedTexts.translate("INT_MON5"), LocalizedTexts.translate("INT_MON6"),
			LocalizedTexts.translate("INT_MON7"), LocalizedTexts.translate("INT_MON8"),
			LocalizedTexts.translate("INT_MON9"), LocalizedTexts.translate("INT_MON10"),
			LocalizedTexts.translate("INT_MON11"), LocalizedTexts.translate("INT_MON12"),
	};
	
	
	/**
	 * Rounds the year down to a multiple of 4, e.g. 2026 gives 2024.
	 */
	public YearDayAdapter(Context context, int baseYear) {
		super(context);
		this.baseYear = (baseYear / 4) * 4;
		this.calendar.set(Calendar.YEAR, this.baseYear);
		this.calendar.set(Calendar.MONTH, Calendar.JANUARY);
		this.calendar.set(Calendar.DAY_OF_MONTH, 1);
	}
	
	public YearDayAdapter(Context context) {
		this(context, Calendar.getInstance().get(Calendar.YEAR));
	}
	
	/**
	 * Resets the calendar to January 1st of the base year on every call before adding pos, so
	 * earlier calls leave nothing behind. For example, pos 1460 in the block starting 2024 gives
	 * 31 December 2027, formatted as weekday, "31." and the December name.
	 */
	@Override
	public CharSequence a(int pos) {
		
		this.calendar.set(Calendar.YEAR, this.baseYear);
		this.calendar.set(Calendar.MONTH, Calendar.JANUARY);
		this.calendar.set(Calendar.DAY_OF_MONTH, 1);
		// add # of days since Jan 1st of the base year
		this.calendar.add(Calendar.DATE, pos);
		
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		
		return weekdayNames[dayOfWeek] + ", " + dayOfMonth + ". " + monthNames[month];
	}

	/**
	 * Positions run 0 to 1460; the extra day is the single leap day the block holds.
	 */
	@Override
	public int a() {
		// 365 * 4 + 1 days
		return 365 * 4 + 1;
	}
	
	/**
	 * Same rounding as the constructor; the calendar is rebuilt on the next label call, so nothing
	 * else needs updating.
	 */
	public void setBaseYear(int baseYear) {
		this.baseYear = (baseYear / 4) * 4;
	}

	public int getBaseYear() {
		return baseYear;
	}
	
	/**
	 * Right-aligns each label after super.a(view) has run.
	 */
	@Override
	protected void a(TextView view) {
		super.a(view);
		view.setGravity(Gravity.RIGHT);
	}
}
