/*
 * A preference screen whose change listener turns each toggle of the two keys into a start or stop
 * broadcast. Static getters read the same keys from the default preferences without needing this
 * screen open.
 */
package com.mm.TruAirPlay.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlayOld.Utility;

/**
 * The home's settings: show the rating, show the visualization. A change tells the home through
 * "airplay.ui.rating.*" or "airplay.ui.visualization.*".
 */
public class SettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String SHOW_RATING = "show_rating";
	public static final String SHOW_VISUALIZATION = "show_visualization";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// The listener registered here is removed in onDestroy, so changes are broadcast only
		// while the screen exists.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// The value is read as a boolean before the key is checked, so every key changed while
		// this screen is open must hold a boolean.
		String state = preferences.getBoolean(key, false) ? "start" : "stop";
		if (SHOW_RATING.equals(key)) {
			sendBroadcast(new Intent("airplay.ui.rating." + state));
		} else if (SHOW_VISUALIZATION.equals(key)) {
			sendBroadcast(new Intent("airplay.ui.visualization." + state));
		}
	}

	/**
	 * Uses Utility.appContext, so both getters depend on that context having been set before they
	 * are called.
	 */
	private static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(Utility.appContext);
	}

	public static boolean shouldShowRating() {
		// The rating shows by default and the visualization does not, until the user changes them.
		return preferences().getBoolean(SHOW_RATING, true);
	}

	public static boolean shouldShowVisualization() {
		return preferences().getBoolean(SHOW_VISUALIZATION, false);
	}
}
