/*
 * Inflates the viewer's page layouts under Robolectric and checks three things: that each control
 * id resolves to the widget type the assertions cast to, that it has a background, and that a few
 * controls start in a given state or size. The first test puts all pages into one NxViewFlipper,
 * so every id is searched across all of them at once. The second inflates the search layout on its
 * own.
 */
package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.jalbeza.mprms.viewer.R;

/** The viewer's pages, reached by viewer.R's fixed numbers, hold what the screens cast and dim. */
@RunWith(RobolectricTestRunner.class)
public class ViewerPagesTest {
	/**
	 * Order matters only for an id found on more than one page, because findViewById on the
	 * flipper returns the first match in this order.
	 */
	static final int[] PAGES = { R.layout.mpr_v_selch, R.layout.mpr_v_ptz, R.layout.mpr_v_preset,
			R.layout.mpr_v_search, R.layout.mpr_v_relay, R.layout.mpr_v_info, R.layout.mpr_v_capture };
	/**
	 * A cast to Button also passes for its subclasses, such as ToggleButton or RadioButton, so
	 * this only proves each view is some kind of Button.
	 */
	static final int[] BUTTONS = { R.id.ch01, R.id.ch16, R.id.btn_p1, R.id.btn_p16, R.id.v_search_tsearch,
			R.id.v_search_live, R.id.v_arm, R.id.v_disarm };
	static final int[] IMAGE_BUTTONS = { R.id.btn_prev, R.id.btn_next, R.id.btn_switch, R.id.btn_multimode,
			R.id.btn_audio, R.id.btnptz_ok, R.id.btnptz_cancel, R.id.btnptz_menu, R.id.btnptz_af, R.id.btnptz_home,
			R.id.btnptz_up, R.id.btnptz_down, R.id.btnptz_left, R.id.btnptz_right, R.id.btnptz_1, R.id.btnptz_4,
			R.id.btnptz_zp, R.id.btnptz_zm, R.id.btnptz_fp, R.id.btnptz_fm, R.id.btnptz_iris_open,
			R.id.btnptz_iris_close, R.id.btnptz_touron, R.id.btnptz_touroff, R.id.v_search_rew_x2,
			R.id.v_search_rew, R.id.v_search_pause, R.id.v_search_play, R.id.v_search_forward };

	@Test
	public void flipperPagesHoldTheControlsTheScreenUses() {
		Context ctx = RuntimeEnvironment.getApplication();
		LayoutInflater li = LayoutInflater.from(ctx);
		NxViewFlipper flipper = new NxViewFlipper(ctx);
		// With a null root, the layout_ attributes on each page's root view are not applied, so
		// only the views inside each page are checked.
		for (int p : PAGES) flipper.addView(li.inflate(p, null));

		// createUI casts these and setLandscapeMode dims every background.
		for (int id : BUTTONS) assertNotNull(((Button) flipper.findViewById(id)).getBackground());
		// In this loop and the Button loop above, an id missing from every page gives null. The
		// getBackground call then throws NullPointerException, which fails the test as an error
		// rather than as an assertion.
		for (int id : IMAGE_BUTTONS) assertNotNull(((ImageButton) flipper.findViewById(id)).getBackground());
		// null instanceof always gives false, so a missing id fails here as an assertion rather
		// than throwing.
		for (int id : new int[] { R.id.btn_iframe, R.id.btn_osd_onoff, R.id.btn_2way_audio })
			assertTrue(flipper.findViewById(id) instanceof CustomButton);
		assertNotNull(((ToggleButton) flipper.findViewById(R.id.v_relayonoff)).getBackground());
		assertNotNull(((Spinner) flipper.findViewById(R.id.v_relaynum)).getBackground());
		assertNotNull(((Spinner) flipper.findViewById(R.id.v_relaytime)).getBackground());
		// The arm row shows only for admin mode or model 6.
		assertEquals(View.GONE, flipper.findViewById(R.id.tbl_arm).getVisibility());
		// A preset tap moves unless "save" was chosen.
		assertTrue(((RadioButton) flipper.findViewById(R.id.ck_presetmove)).isChecked());
		// The info scroller gets LinearLayout.LayoutParams.
		assertTrue(flipper.findViewById(R.id.info_scroll).getParent() instanceof LinearLayout);
		// GetRelayValue knows positions 0 to 8.
		assertEquals(9, ArrayAdapter.createFromResource(ctx, R.array.mpr_relaytime,
				android.R.layout.simple_spinner_item).getCount());
	}

	@Test
	public void searchPageBarSpansMaxSeek() {
		Context ctx = RuntimeEnvironment.getApplication();
		// mpr_v_search_a is not among PAGES, so it is inflated alone with no flipper around it,
		// and only ids on this one layout are found.
		View v = LayoutInflater.from(ctx).inflate(R.layout.mpr_v_search_a, null);
		assertTrue(v.findViewById(R.id.v_datep) instanceof DatePicker);
		assertTrue(v.findViewById(R.id.v_timep) instanceof TimePicker);
		assertTrue(v.findViewById(R.id.ll_datetime) instanceof LinearLayout);
		// NxASearch.movingTime maps positions 0 to maxSeek (1000) onto the recorded range.
		assertEquals(1000, ((SeekBar) v.findViewById(R.id.v_seek)).getMax());
	}
}
