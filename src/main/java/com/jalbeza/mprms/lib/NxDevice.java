/*
 * Carries one device's settings between the database and the connection code. The cursor
 * constructor reads columns by NxDbHelper's fixed indexes, decrypts the user and password through
 * AxStrCrypto and turns null DDNS strings into empty ones. Serializable lets a whole device travel
 * as one value.
 */
package com.jalbeza.mprms.lib;

import android.database.Cursor;

import com.jalbeza.mprms.NxDbHelper;

import java.io.Serializable;

/**
 * One saved recorder or camera, a row of NxDbHelper's table. id -1 means a row not saved yet.
 */
public class NxDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id = -1;
	public String name = "";
	public int device_type = 0;
	public int model = 0;
	public String user = "";
	public String pw = "";
	public String ip = "";
	public int port = 0;
	public String ddnsip = "";
	public int ddnsport = 0;
	public String ddnsid = "";
	public int ddnsuse = 0;
	public int ch = 0;
	public int pushuse = 0;
	/** The numeric lock that relay and arm requests must match; null when none is set. */
	public String lockpass = null;

	public NxDevice() {
	}

	/** Reads the cursor's current row by column index; a null cursor gives a new device. */
	public NxDevice(Cursor c) {
		if (c == null) return;
		// The cursor must already be on a row; every column is read from its current position.
		id = c.getInt(NxDbHelper.ID_COL_ID);
		name = c.getString(NxDbHelper.ID_COL_NAME);
		device_type = c.getInt(NxDbHelper.ID_COL_DEVICE_TYPE);
		model = c.getInt(NxDbHelper.ID_COL_MODEL);
		// A value that does not decrypt becomes an empty string instead of failing the whole row.
		user = decrypt(c.getString(NxDbHelper.ID_COL_USER));
		pw = decrypt(c.getString(NxDbHelper.ID_COL_PASSWORD));
		ip = c.getString(NxDbHelper.ID_COL_IP);
		port = c.getInt(NxDbHelper.ID_COL_PORT);
		ddnsip = nz(c.getString(NxDbHelper.ID_COL_DDNSIP));
		ddnsport = c.getInt(NxDbHelper.ID_COL_DDNSPORT);
		ddnsid = nz(c.getString(NxDbHelper.ID_COL_DDNSID));
		ddnsuse = c.getInt(NxDbHelper.ID_COL_DDNSUSE);
		ch = c.getInt(NxDbHelper.ID_COL_CH);
		pushuse = c.getInt(NxDbHelper.ID_COL_PUSHUSE);
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	private static String decrypt(String s) {
		try {
			return AxStrCrypto.AES128_4N_DECRYPT(s, "UTF-8");
		} catch (Exception e) {
			NxLog.d("decrypt failed: " + e.getMessage());
			return "";
		}
	}

	/** The recorder port a new device starts with. */
	public static int getDefaultPort(int vendor) {
		// Gives the same port for every vendor.
		return 8000;
	}

	/** The channels to show: the device's own count when it has one within maxch, else maxch. */
	public int getTotalCh(int maxch) {
		// With maxch 16, ch 8 gives 8, ch 0 gives 16 and ch 20 gives 16.
		return (ch > 0 && ch < maxch) ? ch : maxch;
	}
}
