/*
 * Starts the recorder and DDNS servers that devices runs, then opens the viewer with an NxNet
 * subclass that records every code passed to OnCmd. The screen is driven by taps, tab clicks and
 * dialogs, and both the recorder's log lines and the viewer's state are checked. Each control is
 * tapped through the window only after it is scrolled fully into view above the tab bar, so a
 * control that can't be reached fails the test. The viewer, the database helper and the servers
 * are static or shared, so tearDown closes all three.
 */
package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbeza.mprms.Main;
import com.jalbeza.mprms.NxAList;
import com.jalbeza.mprms.NxDbHelper;
import com.jalbeza.mprms.host.Devices;
import com.jalbeza.mprms.viewer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The viewer connecting to the recorder and DDNS stand-ins (stubs/devices) through NxNet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NxNetTest {
	Devices devices = new Devices();
	/**
	 * The servers' log, which grows as requests arrive. reach and waitLog read it.
	 */
	List<String> mLog = devices.log;
	/**
	 * Synchronized because codes are added from OnCmd while waitFor polls the list.
	 */
	List<Integer> mCodes = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Passed to openViewer by open; only the controls test sets it.
	 */
	boolean mAdmin = false;

	@After
	public void tearDown() {
		NxAViewTab.closeInstance();
		NxDbHelper.exitInstance();
		devices.stop();
	}

	static NxDevice recorder(int port, String pw) {
		return Devices.device("DVR", 0, port, pw);
	}

	/**
	 * Opens the viewer as the device list does, with an NxNet that notes each code it hands the
	 * screen, and announces the video surface.
	 */
	NxNet open(NxDevice dev) {
		mCodes.clear();
		NxNet net = new NxNet() {
			@Override
			public void OnCmd(int nCmd, ByteBuffer cmd, int size) {
				// Recorded before super handles the code, so the list holds codes in the order
				// they arrived.
				mCodes.add(nCmd);
				super.OnCmd(nCmd, cmd, size);
			}
		};
		net.InitDevice(dev);
		// Put in NxAViewTab's static field before the viewer opens, so the viewer can take up this
		// instance.
		NxAViewTab.iNetObj = net;
		Devices.openViewer(dev, mAdmin);
		Devices.announceSurface();
		return net;
	}

	/** Waits until the connection has handed the screen code, and lets the screen show it. */
	void waitCode(int code) throws Exception {
		Devices.waitFor("code " + code, () -> mCodes.contains(code));
		// Runs the handling posted to the main looper before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps (x, y) on v at the time at. */
	static void tap(View v, long at, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 10 ms after the down at the same point, so it registers as a tap on v.
		v.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the viewer's tab bar at position. */
	void tab(int position) {
		((ViewGroup) NxAViewTab.mViewTab.findViewById(R.id.bottomMenu)).getChildAt(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	View screen(int id) {
		return NxAViewScreen.mViewMain.findViewById(id);
	}

	@Test
	public void listTapOpensViewerAndBackReturnsToList() throws Exception {
		int port = devices.start("NxRecorder");
		Main main = listing(recorder(port, "1234"));
		ShadowActivity shadowMain = shadowOf((Activity) main);

		ShadowActivity.IntentForResult next = tapFirstRow(main);
		assertEquals(1, next.requestCode);
		NxAViewTab tab = Robolectric.buildActivity(NxAViewTab.class, next.intent).setup().get();
		devices.waitLog("LIVE mask=0x000f");
		assertTrue(NxAViewTab.getNet().isLogined());

		// back asks first; "yes" disconnects and ends the viewer, and Main shows the list again
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// The back key asks first, with a message that starts with "[ DVR ]", the name the device
		// was made with.
		assertTrue(shadowOf(dlg).getMessage().toString().startsWith("[ DVR ]"));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tab.isFinishing());
		devices.waitLog("LOGOUT");
		// Main gets the viewer's result code and intent by hand, because the viewer was built
		// apart from Main.
		shadowMain.receiveResult(next.intent, shadowOf(tab).getResultCode(), shadowOf(tab).getResultIntent());
		// Main is expected to show tab 0, the list, again.
		assertEquals(0, Main.itabHost.getCurrentTab());
		assertFalse(main.isFinishing());
	}

	/** Turns Main's security login on with pin, or off when pin is null. */
	static void securityLogin(Main main, String pin) throws Exception {
		// Written with commit so the setting is stored before the viewer opens. The PIN is kept
		// encrypted, and is an empty string when security login is off.
		main.getSharedPreferences(main.getPackageName() + Main.prefName, 0).edit().putBoolean("cfgk_login", pin != null)
				.putString("cfgk_mpw", pin == null ? "" : AxStrCrypto.AES128_4N_ENCRYPT(pin)).commit();
	}

	/** Main started with dev as the only saved device. */
	static Main listing(NxDevice dev) {
		// Drops the database helper so that the next getHelperInstance opens a fresh one, which
		// then stores dev.
		NxDbHelper.exitInstance();
		NxDbHelper.getHelperInstance(RuntimeEnvironment.getApplication()).updateRow(dev);
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** Taps the list's first row; hands back the viewer request that Main was asked to start. */
	static ShadowActivity.IntentForResult tapFirstRow(Main main) {
		ListView lv = (ListView) NxAList.mList.findViewById(com.jalbeza.mprms.co_ktnc.R.id.lv_dev);
		// Clicks the first row. Main answers by starting the viewer for a result, and the shadow
		// hands that request back.
		lv.performItemClick(lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		return shadowOf((Activity) main).getNextStartedActivityForResult();
	}

	/** The device that a tap on the list's first row hands the viewer. */
	static NxDevice fromList(Main main) {
		Intent it = tapFirstRow(main).intent;
		// The device is serialized in a bundle under "bundle_dev", and that bundle is stored under
		// the same key.
		return (NxDevice) it.getBundleExtra("bundle_dev").getSerializable("bundle_dev");
	}

	int id(String name) {
		// Looks ids up by name for ids built in loops, such as ch01 or btn_p16. getIdentifier
		// gives 0 when no such id exists.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
	}

	/**
	 * Scrolls the control id into view, checks that it shows whole above the tab bar, taps it there
	 * through the viewer's window and, unless line is null, waits for the recorder to log a line
	 * that starts with line.
	 */
	void reach(int id, String line) throws Exception {
		View v = screen(id);
		// Immediate scrolling (true), so the position read after idle is final.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		Rect shown = new Rect();
		int[] bar = new int[2];
		NxAViewTab.mViewTab.findViewById(R.id.bottomBar).getLocationOnScreen(bar);
		// bar[1] is the top edge of the tab bar on screen. The control must show whole and end at
		// or above that edge.
		assertTrue(v.getGlobalVisibleRect(shown) && shown.width() == v.getWidth() && shown.height() == v.getHeight()
				&& shown.bottom <= bar[1]);
		// The search for the log line starts at this index, so lines logged before the tap are
		// ignored.
		int before = mLog.size();
		// Tapped through the decor view at the visible centre, so whatever lies on top at that
		// point receives the tap.
		tap(NxAViewTab.mViewTab.getWindow().getDecorView(), android.os.SystemClock.uptimeMillis(), shown.exactCenterX(), shown.exactCenterY());
		shadowOf(Looper.getMainLooper()).idle();
		// The new lines are copied before scanning, since the servers may append while the scan
		// runs.
		if (line != null) Devices.waitFor(line, () -> new ArrayList<>(mLog.subList(before, mLog.size())).stream().anyMatch(l -> l.startsWith(line)));
	}

	/** Arm or disarm (id) answered OK, then pin when a PIN is asked; hands back the closing message. */
	String arm(int id, String pin) throws Exception {
		reach(id, null);
		// Neutral answers the confirmation with OK. The next dialog is then either the PIN prompt
		// or the closing message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The PIN goes into the first child of the dialog's custom view and is confirmed with the
		// positive button.
		if (pin != null) {
			((EditText) ((ViewGroup) dlg.findViewById(android.R.id.custom)).getChildAt(0)).setText(pin);
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		return shadowOf(dlg).getMessage().toString();
	}

	@Test
	public void controlsReachTheRecorderLog() throws Exception {
		int port = devices.start("NxRecorder");
		mAdmin = true;
		// opened from the list with security login on: arm and disarm ask for its PIN
		Main main = listing(recorder(port, "1234"));
		securityLogin(main, "2580");
		open(fromList(main));
		// 3006 is the last code of the sequence connectsAndShowsLiveVideo checks, so waiting for
		// it waits until the screen is live.
		waitCode(3006);
		// a tap selects channel 2 in the second window
		int w = NxAViewScreen.mMultiView.getWidth(), h = NxAViewScreen.mMultiView.getHeight();
		long t = android.os.SystemClock.uptimeMillis();
		// In the 4 split, (3w/4, h/4) falls in the top-right window, the second one. The recorder
		// logs that channel as ch=1 below.
		tap(NxAViewScreen.mMultiView, t, w * 3 / 4, h / 4);

		tab(2);	// PTZ: every key, each held and released
		// Each row holds the key's id, then the cmd and dir its press is expected to log.
		int[][] ptz = { { R.id.btnptz_ok, 24, 0 }, { R.id.btnptz_cancel, 25, 0 }, { R.id.btnptz_menu, 22, 0 },
				{ R.id.btnptz_af, 15, 0 }, { R.id.btnptz_touron, 26, 0 }, { R.id.btnptz_touroff, 27, 0 },
				{ R.id.btnptz_1, 28, 1 }, { R.id.btnptz_up, 2, 0 }, { R.id.btnptz_2, 28, 2 }, { R.id.btnptz_left, 0, 0 },
				{ R.id.btnptz_home, 23, 0 }, { R.id.btnptz_right, 1, 0 }, { R.id.btnptz_3, 28, 3 },
				{ R.id.btnptz_down, 3, 0 }, { R.id.btnptz_4, 28, 4 }, { R.id.btnptz_zp, 8, 0 }, { R.id.btnptz_zm, 7, 0 },
				{ R.id.btnptz_fp, 9, 0 }, { R.id.btnptz_fm, 10, 0 }, { R.id.btnptz_iris_open, 11, 0 },
				{ R.id.btnptz_iris_close, 12, 0 } };
		// For example, btnptz_2 must log "PTZ ch=1 cmd=28 speed=1 dir=2".
		for (int[] k : ptz) reach(k[0], "PTZ ch=1 cmd=" + k[1] + " speed=1 dir=" + k[2]);
		tab(3);	// every preset, moved to
		for (int i = 1; i <= 16; i++) reach(id("btn_p" + i), "PRESET ch=1 op=move preset=" + i);
		// Spinner selection 2 is logged as relay=2, and selection 1 as autooff=5s.
		tab(5);	// relay 3 on for 5 seconds, then arm and disarm
		((Spinner) screen(R.id.v_relaynum)).setSelection(2);
		((Spinner) screen(R.id.v_relaytime)).setSelection(1);
		screen(R.id.v_relayonoff).performClick();
		assertEquals(View.VISIBLE, screen(R.id.tbl_arm).getVisibility());
		// A wrong PIN gets the wrong-password message, and the frequency check below shows it
		// sends no arm to the recorder.
		assertEquals(main.getString(R.string.mpr_arm_wrong_pw), arm(R.id.v_arm, "1111"));
		assertEquals(main.getString(R.string.mpr_arm_done), arm(R.id.v_arm, "2580"));
		assertEquals(main.getString(R.string.mpr_disarm_done), arm(R.id.v_disarm, "2580"));

		// All these lines must be in the log, including the cmd=5 PTZ line that no row of the
		// table names.
		for (String line : new String[] { "PTZ ch=1 cmd=5 speed=1 dir=0", "RELAY relay=2 on=1 autooff=5s type=1",
				"ARM mode=arm", "ARM mode=disarm" }) devices.waitLog(line);
		// Exactly one arm is logged, because the attempt with 1111 logged none.
		assertEquals(1, Collections.frequency(mLog, "ARM mode=arm"));

		tab(1);	// each channel alone, then the buttons below them
		// The mask is 1 << i: ch01 logs 0x0001, ch03 logs 0x0004 and ch16 logs 0x8000.
		for (int i = 0; i < 16; i++) reach(id(String.format("ch%02d", i + 1)), String.format("LIVE mask=0x%04x", 1 << i));
		// After ch16 alone, prev logs 0x4000 and next logs 0x8000 again, while switch asks for
		// 0xf000.
		reach(R.id.btn_prev, "LIVE mask=0x4000");
		reach(R.id.btn_next, "LIVE mask=0x8000");
		reach(R.id.btn_switch, "LIVE mask=0xf000");
		reach(R.id.btn_iframe, "KEYFRAME on=1");
		// The same button is pressed twice: the first press starts talking and the second ends it,
		// logging the bytes sent.
		reach(R.id.btn_2way_audio, "TALK_START ch=-1");
		reach(R.id.btn_2way_audio, "TALK_END bytes=");
		reach(R.id.btn_osd_onoff, null);
		assertFalse(NxAViewScreen.mbShowOSD);
		// Each popup is dismissed so it doesn't cover the next control reached.
		for (int id : new int[] { R.id.btn_multimode, R.id.btn_audio }) {
			reach(id, null);
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(menu.isShowing());
			menu.dismiss();
		}

		// with security login off, OK arms
		NxAViewTab.closeInstance();
		// The viewer has just been closed, so reopening it from the list picks up the new setting.
		securityLogin(main, null);
		open(fromList(main));
		waitCode(3006);
		tab(5);
		assertEquals(main.getString(R.string.mpr_arm_done), arm(R.id.v_arm, null));
		// The second arm comes from this viewer, so a count of 2 confirms that OK alone armed it.
		Devices.waitFor("second arm", () -> Collections.frequency(mLog, "ARM mode=arm") == 2);
	}

	@Test
	public void searchPlaysFromTheChosenTimeAndReturnsToLive() throws Exception {
		int port = devices.start("NxRecorder");
		NxNet net = open(recorder(port, "1234"));
		waitCode(3006);
		tab(4);
		// Time search starts NxASearch for a result, and the test builds that activity by hand
		// from the request.
		reach(R.id.v_search_tsearch, null);
		ShadowActivity.IntentForResult req = shadowOf(NxAViewScreen.mViewMain).getNextStartedActivityForResult();
		NxASearch search = Robolectric.buildActivity(NxASearch.class, req.intent).setup().get();

		// the picker shows the recorded range of the recorder
		Devices.waitFor("search range", () -> search.mbInitInfo);
		String[] range = null;
		// "SEARCH_INFO_REQ -> " is 19 characters long. The rest splits on ".." into start and end
		// epoch seconds, and the last matching line wins.
		for (String l : mLog) if (l.startsWith("SEARCH_INFO_REQ -> ")) range = l.substring(19).split("\\.\\.");
		for (int i = 0; i < 2; i++) {
			String shown = ((TextView) search.findViewById(i == 0 ? R.id.v_starttime : R.id.v_endtime)).getText().toString();
			// Both ends are shown in UTC with this pattern, one picker field each.
			assertEquals(LocalDateTime.ofEpochSecond(Long.parseLong(range[i]), 0, ZoneOffset.UTC)
					.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")), shown);
		}

		// yesterday 12:00 is chosen and played
		LocalDate day = LocalDate.now().minusDays(1);
		// DatePicker months count from 0, hence the - 1.
		search.mDatePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		search.mTimePicker.setCurrentHour(12);
		search.mTimePicker.setCurrentMinute(0);
		search.findViewById(R.id.v_startsearch).performClick();
		shadowOf(NxAViewScreen.mViewMain).receiveResult(req.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		// The chosen time is sent as UTC epoch seconds together with mask 0x000f, channels 1 to 4.
		long chosen = day.atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
		devices.waitLog("SEARCH_START time=" + chosen + " mask=0x000f");
		// Packet 0 shows now_type 1 while a search plays, and 0 once back in live below.
		Devices.waitFor("search play", () -> net.GetPacket(0).now_type == 1);
		assertEquals(1, net.GetPacket(0).search_spd);
		// Playback may have moved on a little, so the time is checked within 5 seconds.
		assertTrue(Math.abs(net.GetPacket(0).time - chosen) < 5);

		reach(R.id.v_search_forward, "SEARCH_SPEED speed=2");
		Devices.waitFor("speed 2", () -> net.GetPacket(0).search_spd == 2);
		assertEquals(1, net.GetPacket(0).now_type);
		reach(R.id.v_search_rew_x2, "SEARCH_SPEED speed=-2");
		reach(R.id.v_search_rew, "SEARCH_SPEED speed=-1");
		reach(R.id.v_search_pause, "SEARCH_SPEED speed=0");
		reach(R.id.v_search_play, "SEARCH_SPEED speed=1");

		reach(R.id.v_search_live, "LIVE mask=0x000f");
		Devices.waitFor("live", () -> net.GetPacket(0).now_type == 0);
	}

	@Test
	public void audioChannelPlaysAndInfoShowsAddressAndFirmware() throws Exception {
		AtomicInteger played = new AtomicInteger();
		// Counts the bytes written to any AudioTrack. The listener is static, so the finally block
		// removes it before other tests run.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> played.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			int port = devices.start("NxRecorder");
			open(recorder(port, "1234"));
			waitCode(3006);
			screen(R.id.btn_audio).performClick();
			// The children of tracks are OFF, 1 and 2, so index 2 chooses channel 2, which the
			// recorder logs as ch=1.
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			((ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(2).performClick();	// OFF, 1, 2
			devices.waitLog("AUDIO_CH ch=1");
			Devices.waitFor("audio played", () -> played.get() > 0);

			tab(7);
			String info = ((TextView) screen(R.id.info_txt)).getText().toString();
			assertTrue(info, info.contains("IP : 127.0.0.1:" + port + "\n") && info.contains("F/W : 1.02.3, N/W : 8"));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}
	}

	@Test
	public void connectsAndShowsLiveVideo() throws Exception {
		int port = devices.start("NxRecorder");
		NxNet net = open(recorder(port, "1234"));

		// connecting, WAITING DATA once the device information is in, then the first frame
		waitCode(3006);
		// The whole sequence is compared in order: 7006, 4, then 3006.
		assertEquals("[7006, 4, 3006]", mCodes.toString());
		assertEquals("", NxAViewScreen.mStatus);
		assertFalse(NxAViewScreen.mShowProgbar);
		assertTrue(net.isLogined());
		assertEquals(16, net.GetMaxCh());
		assertEquals("Camera 1", net.GetDvrInfo().chTitle[0]);

		// 4 split: channels 1 to 4 are asked for live and reach their windows as RGB565 frames
		Devices.waitFor("frame in window 4", () -> net.GetPacket(3).outbuff != null);
		NxPacket pk = net.GetPacket(3);
		// Window 4 is packet 3, holding channel index 3, live (now_type 0).
		assertEquals(3, pk.ch);
		assertEquals(3, pk.windowid);
		assertEquals(0, pk.now_type);
		// 360 by 240 pixels at 2 bytes each in RGB565 makes 172800 bytes.
		assertEquals(360 * 240 * 2, pk.outbuff.limit());
		assertTrue(mLog.toString(), mLog.contains("LIVE mask=0x000f"));
	}

	@Test
	public void wrongPasswordAndNothingListening() throws Exception {
		int port = devices.start("NxRecorder");
		NxNet net = open(recorder(port, "nope"));
		waitCode(5);
		assertEquals("PASSWORD IS WRONG", NxAViewScreen.mStatus);
		assertFalse(net.isLogined());
		NxAViewTab.closeInstance();

		// Nothing listens on the free port, which leads to code 7008.
		open(recorder(Devices.freePort(), "1234"));
		waitCode(7008);
		assertEquals("NETWORK CONNECT FAIL", NxAViewScreen.mStatus);
	}

	@Test
	public void ddnsWebCodeLeadsToTheRecorder() throws Exception {
		int rport = devices.start("NxRecorder");
		int dport = devices.start("NxDdns", "WEB1=127.0.0.1:" + rport);
		NxDevice dev = Devices.throughDdns(recorder(0, "1234"), dport, "WEB1");
		open(dev);
		waitCode(4);
		// Only the first three codes are fixed; later ones may follow.
		assertEquals("[7001, 98, 4]", mCodes.subList(0, 3).toString());
		// After the lookup, the device object itself carries the recorder's address instead of
		// port 0.
		assertEquals("127.0.0.1:" + rport, dev.ip + ":" + dev.port);
		NxAViewTab.closeInstance();

		// The same device object is reused with a name the DDNS server has no entry for.
		dev.ddnsid = "NOPE";
		open(dev);
		waitCode(3000);
		assertEquals("DDNS INFO FAIL", NxAViewScreen.mStatus);
	}

	@Test
	public void vendor12InfoShowsAShortWebCode() throws Exception {
		int port = devices.start("NxRecorder");
		NxNet net = open(recorder(port, "1234"));
		waitCode(3006);
		NxAViewTab.mCfg.vendor = 12;
		// Set after the connection is up, so the info page reads these values.
		net.GetDvrInfo().webcode = "WEB1";	// as a recorder with a four-character web code reports it
		tab(7);
		assertEquals("IP : 127.0.0.1:" + port + "\nWebCode : WEB1\n", ((TextView) screen(R.id.info_txt)).getText().toString());
	}

	@Test
	public void viewerEndedRightAfterASearchFindsNothing() throws Exception {
		int port = devices.start("NxRecorder");
		NxNet net = open(recorder(port, "1234"));
		waitCode(3006);
		// Time 1 lies before anything recorded, and code 21 is then awaited as the answer.
		net.startSearch(1);	// 1970, before the record
		waitCode(21);
		// Ends the child screens through HostLocalActivityManager.dispatchDestroy right after the
		// empty answer.
		NxAViewTab.mViewTab.getLocalActivityManager().removeAllActivities();
		// Two seconds of main-looper time let delayed posts run, and the ended screen must not
		// raise a dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Two taps 100 ms apart at (x, y) on the video area. */
	void doubleTap(float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		// Two down-up taps at the same point, the second 100 ms after the first.
		for (long at : new long[] { t, t + 100 }) tap(NxAViewScreen.mMultiView, at, x, y);
	}

	@Test
	public void singleViewCaptureAndBack() throws Exception {
		int port = devices.start("NxRecorder");
		open(recorder(port, "1234"));
		waitCode(3006);

		// a double tap on the second window shows its channel alone
		int w = NxAViewScreen.mMultiView.getWidth(), h = NxAViewScreen.mMultiView.getHeight();
		// The top-right window in the 4 split, whose channel then plays alone with mask 0x0002.
		doubleTap(w * 3 / 4, h / 4);
		devices.waitLog("LIVE mask=0x0002");

		// capture writes that channel's picture under mview/
		File dir = new File(Environment.getExternalStorageDirectory(), "mview");
		Devices.waitFor("capture", () -> {
			// The screenshot is retried only while nothing has been written, so exactly one file
			// results.
			if (dir.list() == null || dir.list().length == 0) NxAViewScreen.mMultiView.takeScreenshot();
			return dir.list() != null && dir.list().length > 0;
		});
		assertEquals(1, dir.list().length);

		// a second double tap returns to the 4 split
		doubleTap(w / 2, h / 2);
		// After the tap at the centre, lastIndexOf past the indexOf of 0x0002 means a 4-split
		// request was logged after single view, not just the first one.
		Devices.waitFor("4 split again", () -> mLog.lastIndexOf("LIVE mask=0x000f") > mLog.indexOf("LIVE mask=0x0002"));
	}
}
