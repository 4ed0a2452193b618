// Stand-in for the GCM client library's registrar (GCM cannot be had here). It is not the real
// library: registration makes no network call; it makes a local id and hands it to the app's
// GCMIntentService as a registration answer, the way the push service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This stub's checkDevice never throws and register ignores sender ids, making a local id; the GCM
 * library throws UnsupportedOperationException on unsupported devices and registers with Google's
 * servers.
 */
public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	/** The app's service that gets the push intents. */
	private static final String SERVICE = "com.jalbeza.mprms.GCMIntentService";

	private GCMRegistrar() {}

	/** Push needs no Google services in this stand-in, so every device qualifies. */
	public static void checkDevice(Context context) {
	}

	/** The service this stand-in talks to must be declared in the manifest. */
	public static void checkManifest(Context context) {
		Intent it = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setClassName(context, SERVICE);
		if (context.getPackageManager().resolveService(it, 0) == null)
			throw new IllegalStateException("No GCMIntentService declared in the manifest");
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = "local-" + UUID.randomUUID();
		Intent it = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setClassName(context, SERVICE);
		it.putExtra("registration_id", regId);
		context.startService(it);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(KEY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
