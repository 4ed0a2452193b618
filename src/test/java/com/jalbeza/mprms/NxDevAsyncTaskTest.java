package com.jalbeza.mprms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.jalbeza.mprms.co_ktnc.R;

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
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Imports through the list's option from the DevListServer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NxDevAsyncTaskTest {
	static Process server;
	static File listFile;
	static String url;
	NxAList list;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		listFile = File.createTempFile("devlist", ".txt");
		server = new ProcessBuilder("java", "stubs/devices/DevListServer.java", "" + port, "boss", "secret", listFile.getPath())
				.inheritIO().start();
		url = "http://127.0.0.1:" + port + "/list";
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) { return; } catch (Exception e) { Thread.sleep(100); }
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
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
		Files.writeString(listFile.toPath(), lines);
		shadowOf(list).clickMenuItem(NxAList.MENU_IMPORT);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_import_url)).setText(url);
		((EditText) d.findViewById(R.id.et_import_id)).setText(id);
		((EditText) d.findViewById(R.id.et_import_pw)).setText(pw);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 200 && list.mTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void importAddsThenUpdatesByDdnsId() throws Exception {
		String two = "Shop,127.0.0.1,9000,admin,1234,127.0.0.1,H4F4006100000097,9100,1,0\n"
				+ "Store,127.0.0.2,9001,admin,5678,127.0.0.1,G9FB000000000055,9100,1,500\n";
		assertEquals(list.getString(R.string.import_done), importList(two, "boss", "secret"));
		assertEquals(2, list.GetListAdapter().getCount());
		assertEquals("Shop", list.GetListAdapter().getDevice(0).name);
		assertEquals("5678", list.GetListAdapter().getDevice(1).pw);
		assertEquals(1, list.GetListAdapter().getDevice(1).model);

		assertEquals(list.getString(R.string.import_done), importList(two.replace("Shop", "Shop 2"), "boss", "secret"));
		assertEquals(2, list.GetListAdapter().getCount());
		assertEquals("Shop 2", list.GetListAdapter().getDevice(0).name);
	}

	@Test
	public void wrongLoginAndEmptyListAlert() throws Exception {
		String one = "Shop,127.0.0.1,9000,admin,1234,127.0.0.1,H4F4006100000097,9100,1,0\n";
		assertEquals(list.getString(R.string.login_fail), importList(one, "boss", "wrong"));
		assertEquals(list.getString(R.string.empty_list), importList("", "boss", "secret"));
		assertEquals(0, list.GetListAdapter().getCount());
	}

	@Test
	public void importLoginShowsUnreachableServer() throws Exception {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
		list.getSharedPreferences(list.getPackageName() + Main.prefName, 0).edit()
				.putString(NxAImportLogin.CFG_LOGIN_URL, "http://127.0.0.1:" + closed + "/").commit();
		Main.mCfg.vendor = 12;
		NxAImportLogin login = Robolectric.buildActivity(NxAImportLogin.class).setup().get();
		((EditText) login.findViewById(R.id.et_login_id)).setText("boss");
		login.findViewById(R.id.btn_login).performClick();
		for (int i = 0; i < 200 && !(ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& ShadowAlertDialog.getLatestAlertDialog().getClass() == AlertDialog.class); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(login.getString(R.string.login_conn_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
