package com.jalbeza.mprms.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Host part: lets the real TabActivity run under Robolectric instead of its fake. */
@Implements(TabActivity.class)
public class PassThroughTabActivity extends ShadowActivityGroup {
}
