/*
 * Exercises the older settings screen under Robolectric. Before each test the activity is built
 * and the host pumped. Tests read preference summaries, fire preference listeners and drive a
 * session with RaopSender over loopback. Afterwards the activity is destroyed and the host's
 * services stopped, so each test starts fresh.
 */
package com.mm.TruAirPlayOld.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.webkit.WebView;

import com.jenzz.materialpreference.CheckBoxPreference;
import com.mm.TruAirPlay.AndroidHost;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.RaopSender;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.BonjourService;
import com.mm.TruAirPlayOld.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AudioSettingsActivityTest {
	private AndroidHost host;
	private ActivityController<AudioSettingsActivity> controller;
	private AudioSettingsActivity screen;

	@Before
	public void launch() throws Exception {
		host = new AndroidHost();
		controller = Robolectric.buildActivity(AudioSettingsActivity.class).setup();
		screen = controller.get();
		host.pump();
	}

	@After
	public void tearDown() {
		controller.destroy();
		host.stopAll();
	}

	/**
	 * Calls the listener directly rather than performClick, so a preference without a listener
	 * throws. Idling the main looper then runs the work the listener posted.
	 */
	private void click(String key) {
		Preference preference = screen.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String webPage(Dialog dialog) {
		return shadowOf((WebView) dialog.findViewById(R.id.homeWebView)).getLastLoadedUrl();
	}

	@Test
	public void opensInTheTrialWithIdleStatusVersionAndTrialTime() {
		assertEquals("Idle", screen.findPreference("status").getSummary().toString());
		assertEquals("1.0", screen.findPreference("version").getSummary().toString());
		assertEquals("Trial: 6 days 23 hours left", screen.findPreference("download").getSummary().toString());
		// A help dialog is expected to be open right after launch.
		assertEquals("file:///android_asset/flashhelp.html", webPage(ShadowDialog.getLatestDialog()));
		assertTrue(AirTuneService.isAirTuneServiceRunning());
		assertTrue(BonjourService.isBonjourServiceRunning());
	}

	@Test
	public void sessionChangesTheStatusAndMuteMutesTheRunningOutput() throws Exception {
		try (RaopSender sender = new RaopSender()) {
			sender.start("0011");
			// Lets the status change reach the screen before its summary is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Connected to 127.0.0.1", screen.findPreference("status").getSummary().toString());
			assertFalse(Utility.getAudioServer().isMuted());
			CheckBoxPreference mute = (CheckBoxPreference) screen.findPreference("mute");
			// The checkbox is set first because click goes straight to the listener without
			// toggling it.
			mute.setChecked(true);
			click("mute");
			assertTrue(Utility.getAudioServer().isMuted());
			// TEARDOWN's reply is not checked; closing the sender then drops both sockets.
			sender.request("TEARDOWN", null, null);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Idle", screen.findPreference("status").getSummary().toString());
		// A new session with another DACP-ID is expected to start muted, so mute outlasts the
		// session.
		try (RaopSender sender = new RaopSender()) {
			sender.start("0022");
			assertTrue(Utility.getAudioServer().isMuted());
		}
	}

	@Test
	public void advancedScreenSavesANetworkNameAndAnEmptyOneFallsBack() {
		click("advanced");
		Intent advanced = shadowOf(screen).getNextStartedActivity();
		AudioAdvancedSettingsActivity settings = Robolectric.buildActivity(AudioAdvancedSettingsActivity.class, advanced)
				.setup().get();
		EditTextPreference name = (EditTextPreference) settings.findPreference("network_name");
		assertEquals(Build.MODEL, name.getSummary().toString());
		// The listener is called directly, so the summary and advertised name come only from its
		// own handling. An empty name is expected to fall back to Build.MODEL.
		name.getOnPreferenceChangeListener().onPreferenceChange(name, "Kitchen");
		assertEquals("Kitchen", name.getSummary().toString());
		assertEquals("Kitchen", AudioAdvancedSettingsActivity.getAdvertisedName());
		name.getOnPreferenceChangeListener().onPreferenceChange(name, "");
		assertEquals(Build.MODEL, AudioAdvancedSettingsActivity.getAdvertisedName());
		assertTrue(AudioAdvancedSettingsActivity.muteOnPhoneCall());
	}

	@Test
	public void helpAndAboutOpenTheirPages() {
		// Clears the help dialog shown at launch, so the latest dialog is the one how_to_use
		// opens.
		ShadowDialog.reset();
		click("how_to_use");
		assertEquals("file:///android_asset/flashhelp.html", webPage(ShadowDialog.getLatestDialog()));
		click("about");
		Intent about = shadowOf(screen).getNextStartedActivity();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, about).setup().get();
		assertEquals("file:///android_asset/help.html",
				shadowOf((WebView) page.findViewById(R.id.web_engine)).getLastLoadedUrl());
	}

	@Test
	public void exitStopsTheReceiver() throws Exception {
		click("exit_app");
		// Pumps the host so the exit's stop requests run before the running flags are read.
		host.pump();
		assertFalse(AirTuneService.isAirTuneServiceRunning());
		assertFalse(BonjourService.isBonjourServiceRunning());
	}
}
