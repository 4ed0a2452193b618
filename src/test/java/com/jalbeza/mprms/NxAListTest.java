/*
 * Drives the device list inside a started Main. It opens the edit screen the list asks for, fills
 * it in and saves it, then hands the result back by hand as the tab host would, and checks the
 * list, the stored rows and the alerts. The tests cover add, edit and delete, the field checks,
 * vendor 1's rewrite of address and port when focus leaves those fields, and whether a chosen sort
 * order lasts across a restart. NxDbHelper's shared instance is dropped around each test, so each
 * one starts with an empty store.
 */
package com.jalbeza.mprms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.jalbeza.mprms.co_ktnc.R;
import com.jalbeza.mprms.lib.AxStrCrypto;
import com.jalbeza.mprms.lib.NxDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NxAListTest {
	ActivityController<Main> main;
	NxAList list;

	@Before
	public void start() {
		NxDbHelper.exitInstance();
		main = Robolectric.buildActivity(Main.class).setup();
		// The list activity is reached through the static NxAList.mList, which Main's setup leaves
		// set.
		list = NxAList.mList;
	}

	@After
	public void end() {
		NxDbHelper.exitInstance();
	}

	/** Opens NxAEdit the way the list asks for it. */
	ShadowActivity.IntentForResult next;
	/**
	 * Keeps the request in next, which save needs in order to route the result back, so openedEdit
	 * must run before save.
	 */
	NxAEdit openedEdit() {
		next = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(NxAEdit.class.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(NxAEdit.class, next.intent).setup().get();
	}

	/**
	 * Only sets the five fields as text; no check runs until save is clicked.
	 */
	void fill(NxAEdit edit, String name, String user, String pw, String ip, String port) {
		((EditText) edit.findViewById(R.id.iname)).setText(name);
		((EditText) edit.findViewById(R.id.iuser)).setText(user);
		((EditText) edit.findViewById(R.id.ipw)).setText(pw);
		((EditText) edit.findViewById(R.id.iip)).setText(ip);
		((EditText) edit.findViewById(R.id.iport)).setText(port);
	}

	/** Saves, and hands NxAEdit's result back to the list as the tab host would. */
	void save(NxAEdit edit) {
		edit.findViewById(R.id.btn_save).performClick();
		// Passes the request's intent, NxAEdit's result code and its data to the list, because
		// nothing delivers the result on its own here.
		shadowOf(list).receiveResult(next.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Lets posted work, such as a list refresh, run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String shownName(int row) {
		return list.GetListAdapter().getDevice(row).name;
	}

	void longPress(int row, int item) {
		ListView lv = (ListView) list.findViewById(R.id.lv_dev);
		// Calls the listener directly with a null view and row as the position.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
		// Picks the entry of the dialog the long press opened; this test uses 0 to edit and 1 to
		// delete.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void addEditDelete() throws Exception {
		shadowOf(list).clickMenuItem(NxAList.MENU_ADD);
		NxAEdit edit = openedEdit();
		fill(edit, "Gate", "admin", "1234", "127.0.0.1", "9000");
		save(edit);
		assertEquals(1, list.GetListAdapter().getCount());
		assertEquals("Gate", shownName(0));

		// user and password are stored encrypted
		Cursor c = NxDbHelper.getHelperInstance(list).fetchAllRows();
		c.moveToFirst();
		assertNotEquals("admin", c.getString(NxDbHelper.ID_COL_USER));
		// Decrypting the stored user column gives back the typed user, and an NxDevice built from
		// the row gives back the password in plain form.
		assertEquals("admin", AxStrCrypto.AES128_4N_DECRYPT(c.getString(NxDbHelper.ID_COL_USER), "UTF-8"));
		assertNotEquals("1234", c.getString(NxDbHelper.ID_COL_PASSWORD));
		assertEquals("1234", new NxDevice(c).pw);
		c.close();

		// Long press, first entry: the edit screen opens already filled with the stored name.
		longPress(0, 0);
		edit = openedEdit();
		assertEquals("Gate", ((EditText) edit.findViewById(R.id.iname)).getText().toString());
		((EditText) edit.findViewById(R.id.iname)).setText("Back door");
		save(edit);
		assertEquals(1, list.GetListAdapter().getCount());
		assertEquals("Back door", shownName(0));

		// Long press, second entry, then the positive button confirms the delete.
		longPress(0, 1);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.GetListAdapter().getCount());
	}

	@Test
	public void emptyNameShowsFieldErrorAndSavesNothing() {
		shadowOf(list).clickMenuItem(NxAList.MENU_ADD);
		NxAEdit edit = openedEdit();
		fill(edit, "", "admin", "1234", "127.0.0.1", "9000");
		// Clicked directly rather than through save, since no result should reach the list.
		edit.findViewById(R.id.btn_save).performClick();
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The alert must hold the input error text and the empty field's label in brackets.
		assertTrue(msg, msg.contains(edit.getString(R.string.err_input)) && msg.contains("[ " + edit.getString(R.string.name) + " ]"));
		assertFalse(edit.isFinishing());
		assertEquals(0, NxDbHelper.getHelperInstance(edit).getDeviceCount());

		// a port too long for a number is reported as a bad port
		fill(edit, "Gate", "admin", "1234", "127.0.0.1", "99999999999");
		edit.findViewById(R.id.btn_save).performClick();
		msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(msg, msg.contains("[ " + edit.getString(R.string.port) + " ]"));
		assertEquals(0, NxDbHelper.getHelperInstance(edit).getDeviceCount());
	}

	@Test
	public void vendor1RewritesAddressAndPortOnLeavingThem() {
		Main.mCfg.vendor = 1;
		shadowOf(list).clickMenuItem(NxAList.MENU_ADD);
		NxAEdit edit = openedEdit();
		fill(edit, "Gate", "admin", "1234", "010.0.0.1", "99999999999");
		// The rewrite happens in the focus listeners, so each field has to lose focus.
		leave(edit, R.id.iip);
		leave(edit, R.id.iport);
		// The leading zero of the first octet is dropped and the oversized port becomes 65535.
		assertEquals("10.0.0.1", ((EditText) edit.findViewById(R.id.iip)).getText().toString());
		assertEquals("65535", ((EditText) edit.findViewById(R.id.iport)).getText().toString());

		// an octet that is no number is kept as typed
		((EditText) edit.findViewById(R.id.iip)).setText("10.0.0.1\u00e9");
		leave(edit, R.id.iip);
		assertEquals("10.0.0.1\u00e9", ((EditText) edit.findViewById(R.id.iip)).getText().toString());
	}

	void leave(NxAEdit edit, int id) {
		EditText field = (EditText) edit.findViewById(id);
		// Calls the listener directly with hasFocus false, the same call that losing focus would
		// make.
		field.getOnFocusChangeListener().onFocusChange(field, false);
	}

	@Test
	public void chosenOrderSurvivesRestart() {
		NxDbHelper dbh = NxDbHelper.getHelperInstance(list);
		for (String name : new String[] { "b-dvr", "A-dvr" }) {
			NxDevice dev = new NxDevice();
			dev.name = name;
			// Rows written straight to the store skip the edit screen, so refresh is needed before
			// the list shows them.
			dbh.updateRow(dev);
		}
		list.refresh();
		// b-dvr was stored first and shows first before any order is chosen.
		assertEquals("b-dvr", shownName(0));

		shadowOf(list).clickMenuItem(NxAList.MENU_ORDER);
		// Entry 1 of the order dialog puts A-dvr ahead of b-dvr.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("A-dvr", shownName(0));

		// Destroys Main and runs start again, so the order has to come back from saved state.
		main.pause().stop().destroy();
		start();
		assertEquals("A-dvr", shownName(0));
		assertEquals("b-dvr", shownName(1));
	}
}
