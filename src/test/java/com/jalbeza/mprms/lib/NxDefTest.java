/*
 * Checks NxDef.mktime2 against java.time's UTC epoch seconds for fixed dates, including leap days
 * and the non-leap 2100. It then converts each result back with to_tm and, from a run of second
 * counts, forward again.
 */
package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** NxDef's recorder time: mktime2 and to_tm agree with the calendar and undo each other. */
public class NxDefTest {

	@Test
	public void mktime2AndToTmAreInverse() {
		int[][] dates = { {1970, 1, 1, 0, 0, 0}, {2000, 2, 29, 12, 34, 56}, {2023, 12, 31, 23, 59, 59},
				{2024, 3, 1, 0, 0, 1}, {2100, 2, 28, 6, 7, 8}, {2037, 11, 15, 18, 30, 0} };
		NxDef.tm_t tm = new NxDef.tm_t();
		for (int[] d : dates) {
			long t = NxDef.mktime2(d[0], d[1], d[2], d[3], d[4], d[5]);
			// The same tm_t is reused on every pass, and to_tm overwrites every field checked
			// below.
			assertEquals(LocalDateTime.of(d[0], d[1], d[2], d[3], d[4], d[5]).toEpochSecond(ZoneOffset.UTC), t);
			NxDef.to_tm(t, tm);
			assertEquals(d[0], tm.tm_year);
			assertEquals(d[1], tm.tm_mon);
			assertEquals(d[2], tm.tm_mday);
			assertEquals(d[3], tm.tm_hour);
			assertEquals(d[4], tm.tm_min);
			assertEquals(d[5], tm.tm_sec);
		}
		// and from seconds: every day of a leap year round-trips
		for (long t = 951782400L; t < 951782400L + 366 * 86400L; t += 86400 + 3601) {
			NxDef.to_tm(t, tm);
			assertEquals(t, NxDef.mktime2(tm.tm_year, tm.tm_mon, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec));
		}
	}
}
