package com.mm.TruAirPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mm.TruAirPlay.Activity.HomeActivity;
import com.mm.TruAirPlay.Service.AirPlayMirrorService;
import com.mm.TruAirPlay.Service.AirPlayService;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.BonjourService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private AndroidHost host;
	private ActivityController<HomeActivity> controller;

	private HomeActivity launch() throws Exception {
		host = new AndroidHost();
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		host.pump();
		return controller.get();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		if (host != null) {
			host.stopAll();
		}
	}

	@Test
	public void startOpensIdleWithWebViewAndServicesRunning() throws Exception {
		HomeActivity home = launch();
		assertEquals(View.VISIBLE, home.homeWebView.getVisibility());
		assertEquals(View.GONE, home.controlsview.getVisibility());
		assertTrue(AirTuneService.isAirTuneServiceRunning());
		assertTrue(AirPlayService.isAirPlayServiceRunning());
		assertTrue(AirPlayMirrorService.isAirPlayMirroringServiceRunning());
		assertTrue(BonjourService.isBonjourServiceRunning());
		assertNotNull(host.get(AirTuneService.class).airtunesHandler == null ? "" : null);
	}
}
