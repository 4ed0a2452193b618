/*
 * Imports device lists through the list's import option. The list comes from a DevListServer
 * process that Devices starts once for the class; it serves listFile to user boss with password
 * secret. importList writes the file, fills and confirms the import dialog, waits for the list's
 * task to finish, and returns the message of the alert it ends with. The tests cover adding and
 * then updating by DDNS id, a wrong login, an empty list, and vendor 12's login screen pointed at
 * a port where nothing listens.
 */
package com.jalbeza.mprms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.host.Devices;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Imports through the list's option from the DevListServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NxDevAsyncTaskTest {
	static Devices devices = new Devices();
	static File listFile;
	static String url;
	NxAList list;

	@BeforeClass
	public static void startServer() throws Exception {
		listFile = File.createTempFile("devlist", ".txt");
		// The server gets the credentials and the file path as arguments, and url points at its
		// /list path.
		url = "http://127.0.0.1:" + devices.start("DevListServer", "boss", "secret", listFile.getPath()) + "/list";
	}

	@AfterClass
	public static void stopServer() {
		devices.stop();
		listFile.delete();
	}

	@Before
	public void start() {
		NxDbHelper.exitInstance();
		Robolectric.buildActivity(Main.class).setup();
		list = NxAList.mList;
	}

	@After
	public void end() {
		NxDbHelper.exitInstance();
	}

	/** Runs the import option and returns the alert it ends with. */
	String importList(String lines, String id, String pw) throws Exception {
		// Written before each import, so the server has this list to hand out.
		Files.writeString(listFile.toPath(), lines);
		shadowOf(list).clickMenuItem(NxAList.MENU_IMPORT);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_import_url)).setText(url);
		((EditText) d.findViewById(R.id.et_import_id)).setText(id);
		((EditText) d.findViewById(R.id.et_import_pw)).setText(pw);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's posted work run, which starts the import task.
		shadowOf(Looper.getMainLooper()).idle();
		// mTask is the list's import task; waitFor keeps the main looper turning while it runs.
		Devices.waitFor("import end", () -> list.mTask.getStatus() == AsyncTask.Status.FINISHED);
		// Runs what the finished task posted, such as the closing alert.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void importAddsThenUpdatesByDdnsId() throws Exception {
		// Two CSV lines; the checks read the first field as the name, the fifth as the password
		// and the ninth as the model.
		String two = "Shop,127.0.0.1,9000,admin,1234,127.0.0.1,H4F4006100000097,9100,1,0\n"
				+ "Store,127.0.0.2,9001,admin,5678,127.0.0.1,g9fb000000000055,9100,1,500\n";
		assertEquals(list.getString(R.string.import_done), importList(two, "boss", "secret"));
		assertEquals(2, list.GetListAdapter().getCount());
		assertEquals("Shop", list.GetListAdapter().getDevice(0).name);
		assertEquals("5678", list.GetListAdapter().getDevice(1).pw);
		assertEquals(1, list.GetListAdapter().getDevice(1).model);

		// The same ids under a new name: the count stays at two and the first row is renamed
		// rather than added.
		assertEquals(list.getString(R.string.import_done), importList(two.replace("Shop", "Shop 2"), "boss", "secret"));
		assertEquals(2, list.GetListAdapter().getCount());	// a DDNS id in lower case is matched too
		assertEquals("Shop 2", list.GetListAdapter().getDevice(0).name);
	}

	@Test
	public void wrongLoginAndEmptyListAlert() throws Exception {
		String one = "Shop,127.0.0.1,9000,admin,1234,127.0.0.1,H4F4006100000097,9100,1,0\n";
		// A wrong password ends in the login failure alert.
		assertEquals(list.getString(R.string.login_fail), importList(one, "boss", "wrong"));
		// An empty file ends in its own alert and adds nothing.
		assertEquals(list.getString(R.string.empty_list), importList("", "boss", "secret"));
		assertEquals(0, list.GetListAdapter().getCount());
	}

	@Test
	public void importLoginShowsUnreachableServer() throws Exception {
		list.getSharedPreferences(list.getPackageName() + Main.prefName, 0).edit()
				.putString(NxAImportLogin.CFG_LOGIN_URL, "http://127.0.0.1:" + Devices.freePort() + "/").commit();
		Main.mCfg.vendor = 12;	// vendor 12's import option opens its login screen
		shadowOf(list).clickMenuItem(NxAList.MENU_IMPORT);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(NxAImportLogin.class.getName(), next.getComponent().getClassName());
		NxAImportLogin login = Robolectric.buildActivity(NxAImportLogin.class, next).setup().get();
		((EditText) login.findViewById(R.id.et_login_id)).setText("boss");
		login.findViewById(R.id.btn_login).performClick();
		// Waits for an alert whose class is exactly AlertDialog, so a subclass such as a progress
		// dialog does not count.
		Devices.waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& ShadowAlertDialog.getLatestAlertDialog().getClass() == AlertDialog.class);
		assertEquals(login.getString(R.string.login_conn_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
