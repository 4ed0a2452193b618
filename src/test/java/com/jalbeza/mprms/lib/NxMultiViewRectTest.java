/*
 * Calls NxMultiView.makeVideoRect for several sizes and split counts and compares chosen window
 * rectangles.
 */
package com.jalbeza.mprms.lib;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NxMultiView.makeVideoRect: the windows of the split layouts. */
@RunWith(RobolectricTestRunner.class)
public class NxMultiViewRectTest {

	static Rect[] layout(int w, int h, int split) {
		// Seventeen slots filled with empty rects, since the layouts checked here write up to slot
		// 16.
		Rect[] r = new Rect[17];
		for (int i = 0; i < r.length; i++) r[i] = new Rect();
		NxMultiView.makeVideoRect(w, h, split, r);
		return r;
	}

	@Test
	public void splitLayouts() {
		// 4: a 2x2 grid; slot 16 is the whole view
		Rect[] r = layout(1281, 721, 4);
		// The odd size shows the cells dividing width - 1 and height - 1: 1281 by 721 gives 640 by
		// 360 cells and a whole view of 1280 by 720.
		assertEquals(new Rect(0, 0, 640, 360), r[0]);
		assertEquals(new Rect(640, 360, 1280, 720), r[3]);
		assertEquals(new Rect(0, 0, 1280, 720), r[16]);

		// 9: the last column's right edge is pulled out to the full width
		r = layout(1280, 720, 9);
		// 1280 split in three puts the third column at 852, and its right edge ends at width - 1,
		// which is 1279.
		assertEquals(new Rect(852, 0, 1279, 239), r[2]);
		assertEquals(new Rect(426, 479, 852, 718), r[7]);

		// 5: one wide window over a row of four
		r = layout(801, 401, 5);
		assertEquals(new Rect(0, 0, 800, 300), r[0]);
		assertEquals(new Rect(600, 300, 800, 400), r[4]);

		// 13: the centre block first, then the ring around it
		r = layout(801, 401, 13);
		assertEquals(new Rect(200, 100, 600, 300), r[0]);
		assertEquals(new Rect(600, 100, 800, 200), r[6]);
		assertEquals(new Rect(600, 300, 800, 400), r[12]);

		// 1: one window over all
		r = layout(801, 401, 1);
		assertEquals(new Rect(0, 0, 800, 400), r[0]);
	}
}
