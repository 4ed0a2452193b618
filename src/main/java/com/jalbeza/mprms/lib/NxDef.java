/*
 * Converts between seconds and calendar fields with whole-day integer arithmetic over 400-year
 * cycles of 146097 days, so both directions also work for times before 1970.
 */
package com.jalbeza.mprms.lib;

/**
 * Recorder time. Devices count seconds from 1970-01-01 00:00:00 of their own wall clock (no time
 * zone), so to_tm and mktime2 work in that clock alone and are each the other's inverse.
 */
public class NxDef {

	/** A broken-down time: full year, month 1..12, day 1..31, hour, minute, second. */
	public static class tm_t {
		public int tm_year, tm_mon, tm_mday, tm_hour, tm_min, tm_sec;
	}

	/** Seconds of the given wall-clock time (month 1..12). */
	public static long mktime2(int year, int mon, int mday, int hour, int min, int sec) {
		// days from 1970-01-01 of a proleptic Gregorian date, year starting in March
		long y = (mon <= 2) ? year - 1 : year;
		long era = Math.floorDiv(y, 400);
		long yoe = y - era * 400;
		long mp = (mon + 9) % 12;
		long doy = (153 * mp + 2) / 5 + mday - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		// 719468 moves the count from the March-based epoch to 1970-01-01; for 2000-03-01, y is
		// 2000, era 5, yoe 0 and doy 0, so days = 730485 - 719468 = 11017.
		long days = era * 146097 + doe - 719468;
		return days * 86400 + hour * 3600L + min * 60L + sec;
	}

	/** Breaks seconds t into tm. */
	public static void to_tm(long t, tm_t tm) {
		// floorDiv keeps negative times on the previous day: t = -1 gives days -1 and rem 86399,
		// which the code turns into 1969-12-31 23:59:59.
		long days = Math.floorDiv(t, 86400);
		long rem = t - days * 86400;
		tm.tm_hour = (int) (rem / 3600);
		tm.tm_min = (int) (rem % 3600 / 60);
		tm.tm_sec = (int) (rem % 60);

		long z = days + 719468;
		long era = Math.floorDiv(z, 146097);
		long doe = z - era * 146097;
		long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
		long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
		long mp = (5 * doy + 2) / 153;
		tm.tm_mday = (int) (doy - (153 * mp + 2) / 5 + 1);
		tm.tm_mon = (int) (mp < 10 ? mp + 3 : mp - 9);
		tm.tm_year = (int) (yoe + era * 400 + (tm.tm_mon <= 2 ? 1 : 0));
	}
}
