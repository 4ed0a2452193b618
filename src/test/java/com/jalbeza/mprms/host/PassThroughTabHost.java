package com.jalbeza.mprms.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host part: lets the real TabHost run under Robolectric instead of its fake. */
@Implements(TabHost.class)
public class PassThroughTabHost extends ShadowViewGroup {
}
