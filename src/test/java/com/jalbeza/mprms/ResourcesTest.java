/*
 * Checks that a string id from the viewer package's R resolves to the expected text in the app's
 * context.
 */
package com.jalbeza.mprms;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void viewerNumbersReachTheirResources() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("Viewer", ctx.getString(com.jalbeza.mprms.viewer.R.string.mpr_app_name));
	}
}
