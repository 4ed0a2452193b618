/*
 * Turns stored credentials to and from text: encrypt UTF-8 encodes, AES-encrypts and
 * Base64-encodes without line breaks, and decrypt reverses those steps with the caller's charset.
 */
package com.jalbeza.mprms.lib;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Credentials at rest: text goes through AES-128 (CBC, PKCS#5 padding) and is stored as Base64.
 */
public class AxStrCrypto {
	private static final byte[] KEY = "mprms-store-key1".getBytes();
	private static final byte[] IV = "mprms-store-iv01".getBytes();

	/**
	 * Builds a fresh Cipher on every call, so the two static methods share no cipher state.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return c;
	}

	public static String AES128_4N_ENCRYPT(String text) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Throws on text that is not Base64 or whose padding fails to check, such as a value stored
	 * unencrypted; NxDevice.decrypt turns that into an empty string.
	 */
	public static String AES128_4N_DECRYPT(String stored, String charset) throws Exception {
		byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, Base64.NO_WRAP));
		return new String(out, charset);
	}
}
