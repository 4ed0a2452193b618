/*
 * Stores a device, then feeds push intents to GCMIntentService. It checks that only a message
 * naming a stored device's DDNS id posts a notification, what that notification shows and opens,
 * and that no more than ten stay active. The shared database helper is dropped before storing and
 * after the test, so each run starts from a fresh instance.
 */
package com.jalbeza.mprms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.NxDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void end() {
		NxDbHelper.exitInstance();
	}

	static Intent push(String msg) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", msg);
	}

	@Test
	public void pushForStoredDeviceNotifiesAndOpensMain() {
		NxDbHelper.exitInstance();
		NxDevice dev = new NxDevice();
		dev.name = "shop";
		dev.ddnsid = "G9FB0042";
		// Writes the device straight to the store, so the service can find it by its DDNS id.
		NxDbHelper.getHelperInstance(ctx).updateRow(dev);

		GCMIntentService svc = Robolectric.buildService(GCMIntentService.class).create().get();
		ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

		// The second @ field names the device; UNKNOWN1 matches nothing stored, so nothing is
		// posted.
		svc.onHandleIntent(push("S1@UNKNOWN1@0@Motion|Channel 1"));
		assertEquals(0, nm.size());

		svc.onHandleIntent(push("S1@G9FB0042@0@Motion|Channel 3"));
		assertEquals(1, nm.size());
		Notification n = nm.getAllNotifications().get(0);
		assertEquals(ctx.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The text after the last @ is expected as the body, with its | shown as a line break.
		assertEquals("Motion\nChannel 3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Main.class.getName(), open.getComponent().getClassName());
		// The notification opens Main with the device's DDNS id under Main_hiddenMsg.
		assertEquals("G9FB0042", open.getStringExtra("Main_hiddenMsg"));

		// Ten at most: the eleventh cancels the oldest.
		int first = ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()[0].getId();
		// Ten more posts make eleven in all; ten must remain and the first one's id must be gone.
		for (int i = 0; i < 10; i++) svc.onHandleIntent(push("S1@G9FB0042@0@Motion|Channel " + i));
		assertEquals(10, nm.size());
		assertNull(nm.getNotification(first));
	}
}
