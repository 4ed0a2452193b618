/*
 * Decodes fixed-size text fields that end at the first NUL. The three public decoders differ only
 * in charset and unit width, and they share one scanner that finds the terminator and decodes the
 * bytes before it.
 */
package com.jalbeza.mprms.lib;

import java.nio.charset.Charset;

/**
 * Text fields of device messages: fixed-size byte fields that end at the first NUL.
 */
public class NxUtil {

	/** An ASCII field of len bytes at off. */
	public static String getArrayToString(byte[] b, int off, int len) {
		return decode(b, off, len, 1, Charset.forName("US-ASCII"));
	}

	/** A field of len bytes at off in the Korean multibyte code page (EUC-KR). */
	public static String get_Multibyte2String(byte[] b, int off, int len) {
		return decode(b, off, len, 1, Charset.forName("EUC-KR"));
	}

	/** A UTF-16LE field of len bytes at off. */
	public static String get_UTF_16LE_2_String(byte[] b, int off, int len) {
		return decode(b, off, len, 2, Charset.forName("UTF-16LE"));
	}

	private static String decode(byte[] b, int off, int len, int unit, Charset cs) {
		// Clamps len to the bytes left after off, and to zero when off is past the end. For
		// example, off 10 and len 32 in a 20-byte array gives 10.
		len = Math.max(0, Math.min(len, b.length - off));
		// Counts whole units up to the first NUL unit. For UTF-16LE both bytes of a unit must be
		// zero, so 'A' (41 00) does not end the text. An odd last byte is dropped.
		int n = 0;
		while (n + unit <= len && (b[off + n] != 0 || (unit == 2 && b[off + n + 1] != 0))) n += unit;
		return new String(b, off, n, cs);
	}
}
