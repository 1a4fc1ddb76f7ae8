/*
 * Provides UI text lookup and date and time formatting. loadLocale fills a static key-to-text
 * table, preferring a copy saved by storeLocale in the "i18n" store and otherwise reading a
 * bundled raw resource chosen by device language. translate and the formatters read that table and
 * fall back to the key itself. Dates are day numbers counted from 1980 and times are hhmm
 * integers, both converted to and from CalendarDate.
 */
package de.talnolor.j2me;

import android.content.res.Resources;

import de.talnolor.android.app.BaseMapActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;




public final class LocalizedTexts {

	/**
	 * Days before each zero-based month in a non-leap year; for example, index 2 starts after 59
	 * days.
	 */
	private final static int[] MONTH_START_DAYS = { 0, 31, 59, 90, 120, 151,
			181, 212, 243, 273, 304, 334 };

	/**
	 * Null until loadLocale succeeds; translate then returns keys unchanged.
	 */
	private static Hashtable texts = null;

	/**
	 * Returns false only when neither the stored table nor the bundled resource loads. Any failure
	 * reading the stored copy falls back to the bundled one.
	 */
	public static boolean loadLocale() {
		try {
			texts = TextCodec.parseProperties(KeyValueStore.getInstance("i18n").getBytes("loc"));
		} catch (Exception ex) {
			texts = null;
		}
		if (texts == null) {
			String locs = BaseMapActivity.activity.getResources().getConfiguration().locale.getLanguage();
			String[] langs = TextCodec.split((String) Talnolor.config.get("LANGS"), ",");
			String base = "texte";
			// A device language listed in LANGS selects "texte_" plus that language: "de" with
			// LANGS "de,en" gives "texte_de". An unlisted language gives "texte_en" once the last
			// entry is checked, and a LANGS with no entries leaves "texte".
			for (int i = 0; i < langs.length; i++) {
				if (locs != null && langs[i] != null &&
					locs.equalsIgnoreCase(langs[i])) {
					base = base + "_" + locs;
					break;
				}
				if (i >= langs.length - 1) {
					base = "texte_en";
				}
			}
			texts = loadPropertyTable(base);
			if (texts == null) {
				return false;
			}
		}
		return true;
	}


	public static Hashtable loadPropertyTable(final String resname) {
		// The name becomes "/name.properties", which readRawResource reduces back to the raw
		// resource id "name".
		byte[] rccont = readRawResource("/" + resname + ".properties");
		return rccont == null ? null : TextCodec.parseProperties(rccont);
	}

	public static String loadPropertyText(final String resname) {
		byte[] rccont = readRawResource("/" + resname + ".properties");
		return rccont == null ? null : TextCodec.decodeText(rccont);
	}
	
	/**
	 * Looks up a raw Android resource by file name. The leading '/' and the extension after the
	 * last dot are stripped, so "/texte_en.properties" becomes "texte_en". Returns null for an
	 * unknown name or any read failure.
	 */
	public static byte[] readRawResource(String resname) {
		InputStream resman = null;
		try {
				resman = Talnolor.instance.getClass().getResourceAsStream(resname);

				String resourceFileName = resname;
				
				if (resourceFileName.startsWith("/")) {
					resourceFileName = resourceFileName.substring(1);
				}
				
				int dotpos = resourceFileName.lastIndexOf(".");
				if (dotpos > 0) {
					resourceFileName = resourceFileName.substring(0, dotpos);
				}
				
				String packageName = BaseMapActivity.activity.getApplicationContext().getPackageName();
				Resources resources = BaseMapActivity.activity.getApplicationContext().getResources();
				
				int resourceId = resources.getIdentifier(resourceFileName, "raw", packageName);
				if (resourceId == 0) {
					return null;
				}
				
				resman = resources.openRawResource(resourceId);

			if (resman != null) {
				ByteArrayOutputStream rcres = new ByteArrayOutputStream();
				// The resource is read in 64 KiB chunks until end of stream.
				byte[] buffer = new byte[0xFFFF];
				int len = 0;
				while ((len = resman.read(buffer)) != -1) {
					rcres.write(buffer, 0, len);
				}
				buffer = rcres.toByteArray();
				rcres.close();
				return buffer;
			} else {
				return null;
			}
		} catch (Exception ex) {
		} finally {
			if (resman != null) {
				try {
					resman.close();
				} catch (Exception ign) {
				}
			}
		}
		return null;
	}

	public static String translate(String text) {
		// A missing table or an unknown key returns the input itself.
		if (texts == null) {
			return text;
		}
		if (texts.containsKey(text)) {
			return (String) texts.get(text);
		}
		return text;
	}

	/**
	 * Each argument replaces the next "%s", searching from the start each time, so "%s to %s" with
	 * "A", "B" gives "A to B". Extra arguments are ignored and unmatched placeholders stay.
	 */
	public static String translateWithArgs(String text, String[] args) {
		text = translate(text);
		if (text != null && args != null) {
			for (int i = 0; i < args.length; i++) {
				int start = text.indexOf("%s");
				if (start < 0) {
					break;
				}
				text = text.substring(0, start) + args[i] +
					   text.substring(start + 2);
			}
		}
		return text;
	}

	public static String formatTime(int time) {
		return formatTimeDetailed(time, false);
	}

	/**
	 * time is an hhmm integer, so 1405 gives "14", the INT_ZEITSEP text, then "05". The plain form
	 * wraps hours modulo 24 and pads them to two digits, so 2530 gives "01". The expanded form
	 * keeps "25" and pads nothing, so 530 gives "5". Negative times give an empty string.
	 */
	public static String formatTimeDetailed(int time, boolean expanded) {
		if (time < 0) {
			return "";
		}

		StringBuffer b = new StringBuffer();
		if (expanded) {
			b.append(time / 100);
		} else {
			b.append((time / 100) % 24);
			if ((time / 100) % 24 < 10) {
				b.insert(0, '0');
			}
		}
		b.append(translate("INT_ZEITSEP"));
		if (time % 100 < 10) {
			b.append('0');
		}
		b.append(time % 100);

		return b.toString();
	}

	public static String formatHourMinute(CalendarDate dt) {
		return formatTime(dt.getField(Calendar.HOUR_OF_DAY) * 100 +
						  dt.getField(Calendar.MINUTE));
	}

	public static CalendarDate makeDateTime(int day, int time) {
		// Hours of 24 or more roll over into later days: day 10 with time 2530 gives day 11 at
		// 01:30.
		CalendarDate res = dayNumberToDate(day + time / 2400);
		res.setField(Calendar.HOUR_OF_DAY, (time % 2400) / 100);
		res.setField(Calendar.MINUTE, time % 100);
		return res;
	}

	// Day numbers count from the start of 1980; every fourth year is a leap year.
	public static CalendarDate dayNumberToDate(int day) {
		// Whole years are subtracted while day exceeds the current year's length. Day 366 is still
		// year 0, and day 367 becomes day 1 of year 1.
		int year = 0;
		while (day > (366 * (year % 4 == 0 ? 1 : 0) +
					 365 * (year % 4 == 0 ? 0 : 1))) {
			day -= 366 * (year % 4 == 0 ? 1 : 0);
			day -= 365 * (year % 4 == 0 ? 0 : 1);
			++year;
		}
		// In a leap year, days from 60 on are lowered by one so the non-leap table applies. Day 60
		// itself drops to 59, falls into month index 1, and is raised back to 60 below, so
		// subtracting 31 yields the 29th.
		boolean addFeb = year % 4 == 0 && day >= 60;
		if (addFeb) {
			--day;
		}
		// Picks the highest month whose start is below day, so day 31 stays in month 0 and day 32
		// moves to month 1.
		int i = 11;
		while (i > 0 && MONTH_START_DAYS[i] >= day) {
			--i;
		}
		if (addFeb && day == 59) {
			++day;
		}
		day -= MONTH_START_DAYS[i];
		CalendarDate res = new CalendarDate();
		res.setField(Calendar.DAY_OF_MONTH, day);
		res.setField(Calendar.MONTH, i);
		res.setField(Calendar.YEAR, year + 1980);
		return res;
	}

	public static int dateToDayNumber(CalendarDate dt) {
		int dayomonth = dt.getField(Calendar.DAY_OF_MONTH);
		int monthn = dt.getField(Calendar.MONTH) + 1;
		int year = dt.getField(Calendar.YEAR);
		if (year < 1980) {
			return 0;
		}
		year -= 1980;
		// (year+3)/4 counts leap years before this year: 0 for year 0, 1 for years 1 to 4, 2 for
		// year 5. The first day of the third month of year 0 gives 59+0+0+1+1 = 61, matching
		// dayNumberToDate.
		int result = MONTH_START_DAYS[monthn - 1] + 365 * year +
					 ((year + 3) / 4);
		if (monthn > 2 && year % 4 == 0) {
			++result;
		}
		return result + dayomonth;
	}

	public static int timeToHhmm(CalendarDate dt) {
		return dt.getField(Calendar.HOUR_OF_DAY) * 100 +
			   dt.getField(Calendar.MINUTE);
	}

	/**
	 * The date of a day number, 1 January 1980 being day 1.
	 */
	public static String formatDay(int day) {
		return formatDate(dayNumberToDate(day));
	}

	/**
	 * The weekday text comes from key INT_WE plus the day number modulo 7, so days 7 apart share a
	 * key. DATE_REFORMAT "yes" orders year, month, day; otherwise the order is day, month, year.
	 * Day and month are zero-padded and joined by the INT_DATSEP text.
	 */
	public static String formatDate(CalendarDate dt) {
		StringBuffer b = new StringBuffer();
		if (Talnolor.config.containsKey("DATE_REFORMAT") && ((String) Talnolor.config.get("DATE_REFORMAT")).equals("yes")) {
			b.append(translate("INT_WE" + dateToDayNumber(dt) % 7));
			b.append(" ");
			b.append(dt.getField(Calendar.YEAR));
			b.append(translate("INT_DATSEP"));
			if ((dt.getField(Calendar.MONTH) + 1) < 10) {
				b.append('0');
			}
			b.append((dt.getField(Calendar.MONTH) + 1));
			b.append(translate("INT_DATSEP"));
			if (dt.getField(Calendar.DAY_OF_MONTH) < 10) {
				b.append('0');
			}
			b.append(dt.getField(Calendar.DAY_OF_MONTH));
		} else {
			b.append(translate("INT_WE" + dateToDayNumber(dt) % 7));
			b.append(" ");
			if (dt.getField(Calendar.DAY_OF_MONTH) < 10) {
				b.append('0');
			}
			b.append(dt.getField(Calendar.DAY_OF_MONTH));
			b.append(translate("INT_DATSEP"));
			if ((dt.getField(Calendar.MONTH) + 1) < 10) {
				b.append('0');
			}
			b.append((dt.getField(Calendar.MONTH) + 1));
			b.append(translate("INT_DATSEP"));
			b.append(dt.getField(Calendar.YEAR));
		}
		return b.toString();
	}

	/**
	 * The saved bytes take precedence over bundled resources at this and every later loadLocale.
	 */
	public static void storeLocale(byte[] txt) {
		KeyValueStore.getInstance("i18n").put("loc", txt);
		loadLocale();
	}

	/**
	 * Replaces the first "<LANG>" with the CNF_LANG_KEY text, or "e" when untranslated, and the
	 * first "<LANG2>" with CNF_LANG_KEY2, or "en". Only positions above 0 are replaced, so a
	 * placeholder at the very start stays.
	 */
	public static String replaceLangPlaceholders(String s) {
		if (s != null) {
			int startLang = s.indexOf("<LANG>");
			if (startLang > 0) {
				String lang = translate("CNF_LANG_KEY");
				if (lang.equals("CNF_LANG_KEY")) {
					lang = "e";
					System.out.println("Kein CNF_LANG_KEY definiert!");
				}
				// 6 and 7 are the lengths of "<LANG>" and "<LANG2>".
				s = s.substring(0, startLang) + lang +
					s.substring(startLang + 6);
			}
			int startLang2 = s.indexOf("<LANG2>");
			if (startLang2 > 0) {
				String lang = translate("CNF_LANG_KEY2");
				if (lang.equals("CNF_LANG_KEY2")) {
					lang = "en";
					System.out.println("Kein CNF_LANG_KEY2 definiert!");
				}
				s = s.substring(0, startLang2) + lang +
					s.substring(startLang2 + 7);
			}
		}
		return s;
	}

	public static String formatDateTimeKey(CalendarDate dt) {
		StringBuilder sb = new StringBuilder();
		// Builds a yyyyMMddHHmm key with month, day, hour and minute zero-padded to two digits;
		// the month is shifted from Calendar's zero-based index.
		sb.append(dt.getField(Calendar.YEAR)).append(dt.getField(Calendar.MONTH)+1 < 10 ? "0" + (dt.getField(Calendar.MONTH)+1) : "" + (dt.getField(Calendar.MONTH)+1)).append(dt.getField(Calendar.DAY_OF_MONTH) < 10 ? "0" + dt.getField(Calendar.DAY_OF_MONTH) : "" + dt.getField(Calendar.DAY_OF_MONTH)).append(dt.getField(Calendar.HOUR_OF_DAY) < 10 ? "0" + dt.getField(Calendar.HOUR_OF_DAY) : "" + dt.getField(Calendar.HOUR_OF_DAY)).append(dt.getField(Calendar.MINUTE) < 10 ? "0" + dt.getField(Calendar.MINUTE) : "" + dt.getField(Calendar.MINUTE));
		return sb.toString();
	}

    /**
     * Uses fixed "-" or "." separators, not translated. The order follows DATE_REFORMAT as in
     * formatDate, without the weekday.
     */
    public static String formatDateNumeric(CalendarDate dt) {
        StringBuffer b = new StringBuffer();
        if (Talnolor.config.containsKey("DATE_REFORMAT") && ((String) Talnolor.config.get("DATE_REFORMAT")).equals("yes")) {
            b.append(dt.getField(Calendar.YEAR));
            b.append("-");
            int month = dt.getField(Calendar.MONTH) + 1;
            if (month < 10) {
                b.append("0");
            }
            b.append(month);
            b.append("-");
            int day = dt.getField(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                b.append("0");
            }
            b.append(day);
        } else {
            int day = dt.getField(Calendar.DAY_OF_MONTH);
            if (day < 10) {
                b.append("0");
            }
            b.append(day);
            b.append(".");
            int month = dt.getField(Calendar.MONTH) + 1;
            if (month < 10) {
                b.append("0");
            }
            b.append(month);
            b.append(".");
            b.append(dt.getField(Calendar.YEAR));
        }
        return b.toString();
    }
}
