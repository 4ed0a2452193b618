package com.galvofen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the pictures of an MJPEG stream (multipart/x-mixed-replace over HTTP) one by one.
 * Each part is a JPEG: its bytes run from the SOI marker (FF D8) for Content-Length bytes when
 * the part's header gives one, else up to the EOI marker (FF D9).
 */
public class MjpegInputStream extends DataInputStream {

	private static final String LOG_TAG = "MjpegInputStream";
	private static final int MAX_HEADER = 4096;

	public MjpegInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Opens url with HTTP basic authentication (id and pswd, when both are given; credentials
	 * written in the url itself are left out of the request). The caller reads the response code.
	 */
	public static HttpURLConnection open(String url, String id, String pswd, int timeout) throws IOException {
		URL u = new URL(url);
		if (u.getUserInfo() != null)
			u = new URL(u.getProtocol(), u.getHost(), u.getPort(), u.getFile());

		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		if (id != null && pswd != null && !id.isEmpty()) {
			String credentials = Base64.encodeToString((id + ":" + pswd).getBytes("US-ASCII"), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + credentials);
		}
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.connect();
		return conn;
	}

	/**
	 * Returns the stream of url, or null when it can't be opened or doesn't answer 200.
	 */
	public static MjpegInputStream read(String url, String id, String pswd) {
		try {
			HttpURLConnection conn = open(url, id, pswd, 10000);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK)
				return new MjpegInputStream(conn.getInputStream());
			Log.e(LOG_TAG, "HTTP " + code + " from " + conn.getURL());
			conn.disconnect();
		} catch (IOException e) {
			Log.e(LOG_TAG, "open failed: " + e);
		}
		return null;
	}

	/**
	 * Returns the next picture, or null when its bytes don't decode. Throws EOFException at the
	 * end of the stream.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		byte[] jpeg = readJpeg();
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/**
	 * Returns the bytes of the next JPEG in the stream.
	 */
	public byte[] readJpeg() throws IOException {
		// header: everything between the previous picture and this SOI marker
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = -1, b;
		while (true) {
			b = readByte() & 0xff;
			if (prev == 0xff && b == 0xd8) break;
			if (header.size() < MAX_HEADER) header.write(b);
			prev = b;
		}

		int length = contentLength(header.toString("US-ASCII"));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream(length > 0 ? length : 65536);
		jpeg.write(0xff);
		jpeg.write(0xd8);
		if (length > 2) {
			byte[] rest = new byte[length - 2];
			readFully(rest);
			jpeg.write(rest);
		} else {
			prev = 0xd8;
			do {
				b = readByte() & 0xff;
				jpeg.write(b);
				if (prev == 0xff && b == 0xd9) break;
				prev = b;
			} while (true);
		}
		return jpeg.toByteArray();
	}

	/**
	 * The Content-Length of a part's header, or -1 without one.
	 */
	private static int contentLength(String header) {
		for (String line : header.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals("content-length")) {
				try {
					return Integer.parseInt(line.substring(colon + 1).trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}
}
