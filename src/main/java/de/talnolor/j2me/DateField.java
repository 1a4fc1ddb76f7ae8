/*
 * A row whose tag is a CalendarDate and whose hint shows it formatted. Optional minimum and
 * maximum dates are kept as day numbers, with 0 meaning no bound. setTag accepts only dates inside
 * those bounds and otherwise keeps the previous tag. Opening the row shows a calendar dialog; its
 * OK command writes the chosen date back through setTag and back returns to the owner screen.
 */
package de.talnolor.j2me;

import de.talnolor.android.map.Command;
import de.talnolor.android.map.CommandListener;
import de.talnolor.android.map.Screen;

import java.util.Calendar;

public class DateField extends SelectableTextRow implements CommandListener {
	private Command backCommand = new Command(LocalizedTexts.translate("CMD_BACK"),
			Command.TYPE_BACK, 1);
	private Command okCommand = new Command(LocalizedTexts.translate("CMD_OK"),
			Command.TYPE_OK, 0);
	private DialogScreen calendarPanel;
	private int minDate = 0;
	private int maxDate = 0;
	private Screen listenerOwner;

	public DateField(final String label, final String selectMode,
			final String value, final String min, final String max,
			final Screen owner) {
		super(label);
		setGroup("TA_DATE");
		setSelectMode(selectMode);
		try {
			if (min != null && min.length() != 0) {
				minDate = LocalizedTexts
						.dateToDayNumber(parseDate(min, "-"));
			}
			if (max != null && max.length() != 0) {
				maxDate = LocalizedTexts
						.dateToDayNumber(parseDate(max, "-"));
			}
			// An inverted range drops both bounds, so every date is accepted.
			if (maxDate < minDate) {
				minDate = 0;
				maxDate = 0;
			}

			// The given value is used when it is empty or there is no minimum; otherwise the
			// minimum date is set, and a null value also falls to the minimum.
			if (value != null && (value.length() == 0 || minDate == 0)) {
				setTag(value);// derived by parsing
			} else {
				setTag(LocalizedTexts.dayNumberToDate(minDate)); // min
																	// date
																	// as
																	// default
			}
		} catch (final Exception e) {
			// could not be parsed
		}
		listenerOwner = owner;
		MenuIcon left = null;
		MenuIcon right = null;
		try {
			left = new MenuIcon("buttons", "CALENDAR");
			right = new MenuIcon("buttons_s", "CALENDAR");
		} catch (final Exception e) {
			// ignored
		}
		// A missing icon leaves its array null.
		setIconsAndPositions(left != null ? new MenuIcon[] { left }
				: null, right != null ? new MenuIcon[] { right }
				: null, new int[] { 0 });
	}

	@Override
	public void onEnabledChanged(final boolean enabled) {
		// Each call builds a new calendar dialog preset to the current tag.
		calendarPanel = new DialogScreen(1,
				LocalizedTexts.translate("CAL_DATE"), this, okCommand,
				backCommand);
		calendarPanel.setConfig((CalendarDate) getTag());
		calendarPanel.setCommandListener(this);
		calendarPanel.addCommand(backCommand);
		calendarPanel.addCommand(okCommand);

		Talnolor.showScreen(calendarPanel);
	}

	@Override
	public void setTag(final Object tag) {
		Object newTag;
		Object oldTag = getTag();
		CalendarDate date = null;
		if (tag instanceof CalendarDate) {
			date = (CalendarDate) tag;
		} else if (tag instanceof String && ((String) tag).length() > 0) {
			// A string that parseDate cannot read throws out of here; only an empty string falls
			// back to the old tag.
			date = parseDate((String) tag,
					LocalizedTexts.translate("INT_DATSEP") + "-");
		}
		if (date != null) {
			// A bound of 0 is ignored, e.g. min 100 and max 0 accept any day number from 100 up.
			if ((minDate == 0 && maxDate == 0)
					|| (minDate != 0 && maxDate == 0 && LocalizedTexts
							.dateToDayNumber(date) >= minDate)
					|| (minDate == 0 && maxDate != 0 && LocalizedTexts
							.dateToDayNumber(date) <= maxDate)
					|| (minDate != 0
							&& maxDate != 0
							&& (LocalizedTexts
									.dateToDayNumber(date) >= minDate) && (LocalizedTexts
							.dateToDayNumber(date) <= maxDate))) {
				newTag = new CalendarDate(date);
			} else {
				// keep old date
				newTag = oldTag;
			}
		} else {
			newTag = oldTag;
		}
		// With no earlier tag, an unparsable or out-of-range value becomes today.
		if (newTag == null) { // initialize
			newTag = new CalendarDate();// today
		}
		setHint(LocalizedTexts.formatDate((CalendarDate) newTag));
		super.setTag(newTag);
	}

	@Override
	public void onCommand(final Command cmd, final Screen display) {
		if (cmd == backCommand && display == calendarPanel) {
			Talnolor.showScreen(getOwner());
		} else if (cmd == okCommand && display == calendarPanel
				&& calendarPanel.getConfig() != null) {
			// Only a non-null dialog result replaces the tag, after the owner screen is shown
			// again.
			Talnolor.showScreen(getOwner());
			setTag(calendarPanel.getConfig());
		}
	}

	public static CalendarDate parseDate(String str, final String sep) {
		final CalendarDate date = new CalendarDate();
		// Text up to and including the first space is dropped; without a space the string is kept
		// whole.
		str = str.substring(str.indexOf(' ') + 1);

		final String[] parsed = TextCodec.split(str, sep);
		int y;
		int d;
		// A four-character first part means year-month-day, otherwise day-month-year.
		if (parsed[0].length() == 4) {
			y = Integer.parseInt(parsed[0]);
			d = Integer.parseInt(parsed[2]);
		} else {
			y = Integer.parseInt(parsed[2]);
			d = Integer.parseInt(parsed[0]);
		}

		// Years below 1000, such as two-digit ones, are rejected.
		if (y < 1000) {
			throw new RuntimeException();
		}

		date.setField(Calendar.YEAR, y);
		date.setField(Calendar.DAY_OF_MONTH, d);
		// The month is given from 1 and stored from 0.
		date.setField(Calendar.MONTH, Integer.parseInt(parsed[1]) - 1);

		// The result is a fresh CalendarDate built only from the parsed time in milliseconds.
		final CalendarDate result = new CalendarDate();
		result.setMillis(date.getMillis());
		return result;
	}

	protected Screen getOwner() {
		return listenerOwner;
	}
}
