package com.jalbeza.mprms;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalbeza.mprms.co_ktnc.R;

/**
 * The "setting" tab: the keys Main.loadConfig reads, kept in the default preferences file (package
 * name plus Main.prefName). Each change is read back into Main.mCfg, and the last entry opens
 * NxAInfo.
 */
public class NxACfg extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cfg_pref);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		if (Main.mMain != null) Main.mMain.loadConfig();
	}
}
