/*
 * Tests HomeActivity's screen and its handling of services against receivers on loopback.
 * AndroidHost starts the services and binds the activity's info connection to AirTuneService, and
 * RaopSender plays the sender's part over the network. Updates come from receiver threads through
 * the main looper, so the tests call settle or pumpUntil before asserting. tearDown closes the
 * sender first, then destroys the activity unless a test already did, then stops every service.
 */
package com.mm.TruAirPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.mm.TruAirPlay.Activity.HomeActivity;
import com.mm.TruAirPlay.Activity.SettingsActivity;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.Service.AirPlayMirrorService;
import com.mm.TruAirPlay.Service.AirPlayService;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.AudioInfoService;
import com.mm.TruAirPlay.Service.BonjourService;
import com.mm.TruAirPlay.Utility.Status;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private AndroidHost host;
	private ActivityController<HomeActivity> controller;
	private HomeActivity home;
	private RaopSender sender;

	@Before
	public void launch() throws Exception {
		host = new AndroidHost();
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		host.pump();
		// The activity was built directly rather than through openStartedActivities, so its info
		// connection is connected to AirTuneService by hand.
		host.bind(home.serviceController.infoServiceConnection, AirTuneService.class);
	}

	@After
	public void tearDown() throws Exception {
		if (sender != null) {
			sender.close();
		}
		// destroyStopsTheProgressTicks destroys the activity itself, so it is not destroyed a
		// second time here.
		if (!home.isDestroyed()) {
			controller.destroy();
		}
		host.stopAll();
	}

	/** Waits for the main looper to have run what the receiver threads posted to it. */
	private void settle(long millis) throws Exception {
		// At least one 20 ms sleep and idle always runs; settle(100) gives about five rounds.
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	@Test
	public void startOpensIdleWithWebViewAndServicesRunning() throws Exception {
		assertEquals(View.VISIBLE, home.homeWebView.getVisibility());
		assertEquals(View.GONE, home.controlsview.getVisibility());
		assertEquals("file:///android_asset/help.html", shadowOf(home.homeWebView).getLastLoadedUrl());
		assertTrue(AirTuneService.isAirTuneServiceRunning());
		assertTrue(AirPlayService.isAirPlayServiceRunning());
		assertTrue(AirPlayMirrorService.isAirPlayMirroringServiceRunning());
		assertTrue(BonjourService.isBonjourServiceRunning());
	}

	@Test
	public void sessionBringsTheControlsUpAndStopBringsTheWebViewBack() throws Exception {
		sender = new RaopSender();
		sender.start("0011");
		// A DMAP-tagged body: tag minm, a 4-byte big-endian length of 4, then the four bytes Song
		// that the track name then shows.
		sender.request("SET_PARAMETER", "application/x-dmap-tagged",
				new byte[] {'m', 'i', 'n', 'm', 0, 0, 0, 4, 'S', 'o', 'n', 'g'});
		// Three values separated by slashes; these put the bar at 1000, which HomeRun's division
		// by 100 would print as 10%.
		sender.request("SET_PARAMETER", "text/parameters",
				"progress: 88200/132300/529200\r\n".getBytes(StandardCharsets.US_ASCII));
		settle(100);
		assertEquals(View.VISIBLE, home.controlsview.getVisibility());
		assertEquals(View.GONE, home.homeWebView.getVisibility());
		assertEquals("Song", home.trackName.getText().toString());
		assertEquals(1000, home.seekBar.getProgress());

		// The session keeps advancing the bar as audio comes: 1000 becomes 2000, and the labels
		// show 0:02 played and 0:08 left.
		sender.sendAudio(1, 176400, new short[704]);
		settle(1500);
		assertEquals(2000, home.seekBar.getProgress());
		assertEquals("0:02", home.seekPosition.getText().toString());
		assertEquals("-0:08", home.seekRemain.getText().toString());

		sender.request("TEARDOWN", null, null);
		settle(100);
		assertEquals(View.GONE, home.controlsview.getVisibility());
		assertEquals(View.VISIBLE, home.homeWebView.getVisibility());
	}

	@Test
	public void destroyStopsTheProgressTicks() throws Exception {
		sender = new RaopSender();
		sender.start("0011");
		settle(100);
		// Destroyed before the info service is replaced, so only a tick still scheduled after
		// destroy would be counted.
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Each tick asks the info service for the frame now playing.
		AtomicInteger ticks = new AtomicInteger();
		// The proxy answers 0L to every method and counts the calls.
		home.audioInfoService = (AudioInfoService) Proxy.newProxyInstance(AudioInfoService.class.getClassLoader(),
				new Class<?>[] {AudioInfoService.class}, (proxy, method, args) -> {
					ticks.incrementAndGet();
					return 0L;
				});
		// Any call to the proxy during these 2.5 s fails the test.
		Thread.sleep(2500);
		assertEquals(0, ticks.get());
	}

	@Test
	public void startStopItemStopsAndStartsTheServices() throws Exception {
		// The system's part: the action bar's menu.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.menu_start_stop);
		assertEquals("Stop", item.getTitle().toString());
		// Stopping finishes on background threads, so the change of title to Start is awaited with
		// pumpUntil, which also destroys the stopped services.
		home.onOptionsItemSelected(item);
		assertTrue(host.pumpUntil(() -> "Start".equals(item.getTitle().toString())));
		assertFalse(AirTuneService.isAirTuneServiceRunning());
		assertFalse(BonjourService.isBonjourServiceRunning());
		assertFalse(AirPlayService.isAirPlayServiceRunning());

		// Selecting again starts the services; pump creates fresh instances, which need binding
		// again.
		home.onOptionsItemSelected(item);
		host.pump();
		host.bind(home.serviceController.infoServiceConnection, AirTuneService.class);
		assertTrue(AirTuneService.isAirTuneServiceRunning());
		assertTrue(AirPlayMirrorService.isAirPlayMirroringServiceRunning());
		assertEquals("Stop", item.getTitle().toString());
	}

	@Test
	public void controlButtonsReachTheSendersDacpService() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Port 0 takes a free port; each request records its URI and Active-Remote header and gets
		// 204 with no body.
		HttpServer dacp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		dacp.createContext("/", exchange -> {
			received.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Active-Remote"));
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		dacp.start();
		// The control service is registered on loopback under a name ending in the ID the sender
		// then starts with, on the local server's port.
		JmDNS mdns = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		try {
			mdns.registerService(ServiceInfo.create("_dacp._tcp.local.", "iTunes_Ctrl_ABCDEF0123456789",
					dacp.getAddress().getPort(), ""));
			sender = new RaopSender();
			sender.start("ABCDEF0123456789");
			settle(100);

			home.findViewById(R.id.controlPrev).performClick();
			// The first wait, 20 s, is longer than the rest because it includes finding the
			// control service.
			assertEquals("/ctrl-int/1/previtem 1234", received.poll(20, TimeUnit.SECONDS));
			home.findViewById(R.id.controlPlayPause).performClick();
			assertEquals("/ctrl-int/1/playpause 1234", received.poll(10, TimeUnit.SECONDS));
			home.onKeyUp(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
			assertEquals("/ctrl-int/1/nextitem 1234", received.poll(10, TimeUnit.SECONDS));
			home.findViewById(R.id.controlShuffle).performClick();
			// Shuffle sends state 1; after settle, the shared Status and the button's drawable
			// level show 1, and a second click sends 0.
			assertEquals("/ctrl-int/1/setproperty?dacp.shufflestate=1 1234", received.poll(10, TimeUnit.SECONDS));
			settle(200);
			assertEquals(1, Status.shuffleStatus);
			assertEquals(1, ((ImageButton) home.findViewById(R.id.controlShuffle)).getDrawable().getLevel());
			home.findViewById(R.id.controlShuffle).performClick();
			assertEquals("/ctrl-int/1/setproperty?dacp.shufflestate=0 1234", received.poll(10, TimeUnit.SECONDS));
		} finally {
			// Closed in finally, so a failed poll still frees the mDNS socket and the server port.
			mdns.close();
			dacp.stop(0);
		}
	}

	@Test
	public void lostAudioFocusRestartsTheAudioService() throws Exception {
		sender = new RaopSender();
		sender.start("0011");
		// Kept so a restarted service can be told apart by identity.
		AirTuneService first = host.get(AirTuneService.class);
		AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		// The loss is delivered through the listener of the app's last audio focus request.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// A restart shows as a different AirTuneService instance in the host; pumpUntil also
		// carries out the stop and the start.
		assertTrue(host.pumpUntil(() -> host.get(AirTuneService.class) != null && host.get(AirTuneService.class) != first));
		assertTrue(AirTuneService.isAirTuneServiceRunning());
	}

	@Test
	public void settingChangeHidesTheRating() throws Exception {
		sender = new RaopSender();
		sender.start("0011");
		settle(100);
		assertEquals(View.VISIBLE, home.ratingBox.getVisibility());
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
		((android.preference.CheckBoxPreference) settings.get().findPreference(SettingsActivity.SHOW_RATING)).setChecked(false);
		// Only the preference changed; after settle the open home screen has hidden the rating
		// without being reopened.
		settle(100);
		assertFalse(SettingsActivity.shouldShowRating());
		assertEquals(View.GONE, home.ratingBox.getVisibility());
		settings.destroy();
	}

	@Test
	public void calculateProgressOnTextNullAndShortText() {
		assertEquals(2500, home.calculateProgress("100/150/300"));
		assertEquals(0, home.calculateProgress(null));
		// The AssertionError is not caught by the catch below, so reaching it fails the test;
		// fewer than three values must throw.
		try {
			home.calculateProgress("100/150");
			throw new AssertionError("a short text must throw");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}
}
