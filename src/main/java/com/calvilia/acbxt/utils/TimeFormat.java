/*
 * Static helpers that turn timestamps, Dates and Calendars into fixed-pattern strings, durations
 * in seconds into unit strings, and timestamps into relative day labels. Each long or Calendar
 * overload converts its argument to a Date and passes it to the Date overload, which uses one of
 * the shared SimpleDateFormat constants at the bottom. The day-label and week checks work from
 * local midnight and a week that starts on Monday.
 */
package com.calvilia.acbxt.utils;

import android.content.Context;

import com.calvilia.acbxt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormat {

	/**
	 * These unit sizes are in seconds, not milliseconds, and a year is taken as 365 days.
	 */
	private static long MINUTE = 60;
	private static long HOUR = MINUTE * 60;
	private static long DAY = 24 * HOUR;
	private static long YEAR = 365 * DAY;

	public static String formatYMDHM(long time) {
		return formatYMDHM(new Date(time));
	}

	public static String formatYMDHMS(long time) {
		return formatYMDHMS(new Date(time));
	}

	public static String formatYMDHM(Date date) {
		return yyyyMMddHHmm.format(date);
	}

	public static String formatYMDHMS(Date date) {
		return yyyyMMddHHmmss.format(date);
	}

	public static String formatYMDHM(Calendar c) {
		return formatYMDHM(c.getTime());
	}

	public static String formatYMDHMS(Calendar c) {
		return formatYMDHMS(c.getTime());
	}

	public static String formatYMD(long time) {
		return formatYMD(new Date(time));
	}

	public static String formatHMM(long time) {
		return formatHMM(new Date(time));
	}

	public static String formatYMD(Date date) {
		return yyMMdd.format(date);
	}

	public static String formatHMM(Date date) {
		return Hmm.format(date);
	}

	public static String formatYMD(Calendar c) {
		return formatYMD(c.getTime());
	}

	public static String formatHMM(Calendar c) {
		return formatHMM(c.getTime());
	}

	public static String formatMD(long time) {
		return formatMD(new Date(time));
	}

	public static String formatY(long time) {
		return formatY(new Date(time));
	}

	public static String formatMD(Date date) {
		return MMdd.format(date);
	}

	public static String formatY(Date date) {
		return yyyy.format(date);
	}

	public static String formatMD(Calendar c) {
		return formatMD(c.getTime());
	}

	public static String formatY(Calendar c) {
		return formatY(c.getTime());
	}

	/**
	 * Splits a duration in seconds into units joined by dashes, then drops the last dash. For
	 * example, 3725 gives 1h-2mins-5s: 3725/3600 is 1 with 125 left, and 125/60 is 2 with 5 left.
	 * A unit appears only when the remainder is strictly larger than that unit, and zero gives an
	 * empty string.
	 */
	public static String formatTime(long time) {
		StringBuffer sb = new StringBuffer();
		long formatTarget = time;
		if (formatTarget > YEAR) {
			sb.append(formatTarget / YEAR);
			sb.append("y-");
			formatTarget %= YEAR;
		}
		if (formatTarget > DAY) {
			sb.append(formatTarget / DAY);
			sb.append("d-");
			formatTarget %= DAY;
		}
		if (formatTarget > HOUR) {
			sb.append(formatTarget / HOUR);
			sb.append("h-");
			formatTarget %= HOUR;
		}
		if (formatTarget > MINUTE) {
			sb.append(formatTarget / MINUTE);
			sb.append("mins-");
			formatTarget %= MINUTE;
		}
		if (formatTarget > 0) {
			sb.append(formatTarget);
			sb.append("s-");
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}

	public static String formatTime(Context context, long time) {
		long target = time;

		// Rounds up to whole minutes, and anything under a minute counts as one. For example, 3661
		// s becomes 62 minutes, which is 1 hour and 2 minutes, while exactly 120 s stays 2
		// minutes.
		long minute = target / 60;
		long second = target % 60;
		if (minute == 0 || second != 0) {
			minute++;
		}
		long sum = minute;
		minute = sum % 60;
		sum /= 60;
		long hour = sum % 24;
		long day = sum / 24;

		StringBuilder sb = new StringBuilder();
		if (day > 0) {
			sb.append(context.getString(R.string.unit_day, day));
		}
		if (hour > 0) {
			sb.append(context.getString(R.string.unit_hour, hour));
		}
		if (minute > 0) {
			sb.append(context.getString(R.string.unit_minutes, minute));
		}
		return sb.toString();
	}

	public static boolean isToday(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Calendar now = Calendar.getInstance();
		long nowTime = now.getTimeInMillis();
		// Compares yy-MM-dd strings, so only the calendar day counts, not the time of day.
		return formatYMD(nowTime).equals(formatYMD(calendar));
	}

	public static boolean isSameWeek(long time) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// 得到本周的第一天，以周一为第一天
		int n = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so n is the number of days since Monday:
		// Monday gives 0 and Sunday gives 6. The window runs from that Monday's midnight up to the
		// next Monday's midnight.
		long first = today.getTimeInMillis() - n * MILLIS_OF_DAY;
		long last = first + 7 * MILLIS_OF_DAY;
		return first <= time && time < last;
	}

	/**
	 * Only methods read this field, so it can sit after isSameWeek; static initialization finishes
	 * before any call.
	 */
	private static long MILLIS_OF_DAY = 24 * 60 * 60 * 1000;

	public static String getDateDetail(Context context, long date) {
		// 得到本日的凌晨0点
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long first = today.getTimeInMillis();
		// Here last is yesterday's midnight, so the checks below pick yesterday or today; tomorrow
		// and later days fall through to the weekday test.
		long last = first - MILLIS_OF_DAY;
		long tomorrow = first + MILLIS_OF_DAY;
		if (last <= date) {
			if (date < first) {
				return context.getResources().getString(R.string.yesterday);
			}
			if (date < tomorrow) {
				return context.getResources().getString(R.string.today);
			}
		}

		// 得到本周的第一天，以周一为第一天
		int n = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		first = today.getTimeInMillis() - n * MILLIS_OF_DAY;
		last = first + 7 * MILLIS_OF_DAY;
		// Any other day in the current Monday-to-Sunday week, earlier or later, gets its weekday
		// name; every other date gets MM-dd.
		if (first <= date && date < last) {
			today.setTimeInMillis(date);
			switch (today.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				return context.getResources().getString(R.string.monday);
			case Calendar.TUESDAY:
				return context.getResources().getString(R.string.tuesday);
			case Calendar.WEDNESDAY:
				return context.getResources().getString(R.string.wednesday);
			case Calendar.THURSDAY:
				return context.getResources().getString(R.string.thursday);
			case Calendar.FRIDAY:
				return context.getResources().getString(R.string.friday);
			case Calendar.SATURDAY:
				return context.getResources().getString(R.string.saturday);
			case Calendar.SUNDAY:
				return context.getResources().getString(R.string.sunday);
			}
		}
		return formatMD(date);
	}

	/**
	 * Locale.US keeps the digits and separators fixed whatever the device locale is.
	 */
	public final static SimpleDateFormat yyyyMMddHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	public final static SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public final static SimpleDateFormat yyMMdd = new SimpleDateFormat("yy-MM-dd", Locale.US);
	public final static SimpleDateFormat Hmm = new SimpleDateFormat("H:mm", Locale.US);
	public final static SimpleDateFormat MMdd = new SimpleDateFormat("MM-dd", Locale.US);
	public final static SimpleDateFormat yyyy = new SimpleDateFormat("yyyy", Locale.US);

}
