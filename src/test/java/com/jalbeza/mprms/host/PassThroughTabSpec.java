package com.jalbeza.mprms.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host part: lets the real TabHost.TabSpec run under Robolectric instead of its fake. */
@Implements(TabHost.TabSpec.class)
public class PassThroughTabSpec {
}
