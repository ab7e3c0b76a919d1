/*
 * Drives the receiver end to end under Robolectric. Each test builds HomeActivity through its full
 * setup, talks RTSP to AirTuneService through RaopSender, and checks the response statuses and
 * headers, the broadcasts, the PCM written to AudioTrack and the info binder's state. The session
 * test keeps the order a sender uses: OPTIONS, then start, whose response carries the Session
 * header, then audio, SET_PARAMETER, FLUSH and TEARDOWN. The other tests cover error statuses,
 * call muting and the mDNS advertisement.
 */
package com.mm.TruAirPlay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.mm.TruAirPlay.Activity.HomeActivity;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Service.AudioInfoService;
import com.mm.TruAirPlayOld.Utility;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AirTunesTest {
	private AndroidHost host;
	private ActivityController<HomeActivity> home;
	private RaopSender sender;
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Called for every buffer any AudioTrack writes, possibly from a thread other than the test's,
	 * so the writes and the final comparison share the played lock.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	@Before
	public void launch() throws Exception {
		host = new AndroidHost();
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		host.pump();
		ShadowAudioTrack.addAudioDataListener(listener);
		sender = new RaopSender();
	}

	@After
	public void tearDown() throws Exception {
		ShadowAudioTrack.removeAudioDataListener(listener);
		sender.close();
		home.destroy();
		host.stopAll();
	}

	private List<String> broadcasts() {
		// Idling the main looper first runs posted work, so broadcasts sent through it get
		// recorded; the list holds every action sent so far in the test, not only new ones.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	private static byte[] tag(String name, byte[] data) {
		// A DMAP item is the four-character ASCII name, a four-byte big-endian length, then the
		// data, and Arrays.copyOf pads the array to the full size; for minm with Song it is minm,
		// 0 0 0 4, Song.
		byte[] tagged = Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 8 + data.length);
		for (int i = 0; i < 4; i++) {
			tagged[4 + i] = (byte) (data.length >> (24 - 8 * i));
		}
		System.arraycopy(data, 0, tagged, 8, data.length);
		return tagged;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	@Test
	public void sessionFromOptionsToTeardown() throws Exception {
		byte[] challenge = new byte[16];
		new java.util.Random(7).nextBytes(challenge);
		RaopSender.Response options = sender.request("OPTIONS", null, null,
				"Apple-Challenge: " + Base64.getEncoder().withoutPadding().encodeToString(challenge));
		assertEquals(200, options.status);
		assertEquals("1", options.headers.get("CSeq"));
		assertTrue(options.headers.get("Public").contains("SET_PARAMETER"));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, RaopSender.AIRPORT_PUBLIC_KEY);
		byte[] signed = rsa.doFinal(Base64.getDecoder().decode(options.headers.get("Apple-Response")));
		// The signed block is the challenge, the loopback address bytes and the MAC's bytes,
		// zero-padded by Arrays.copyOf to 32 bytes; decrypting with the public key recovers it.
		byte[] expected = Arrays.copyOf(concat(challenge, new byte[] {127, 0, 0, 1},
				AirTuneService.macToBytes(AndroidHost.MAC)), 32);
		assertArrayEquals(expected, signed);

		RaopSender.Response setup = sender.start("ABCDEF0123456789");
		assertEquals("1", setup.headers.get("Session"));
		assertTrue(broadcasts().contains("airplay.audio.setup"));

		short[] first = new short[352 * 2], second = new short[352 * 2];
		for (int i = 0; i < first.length; i++) {
			first[i] = (short) (i * 37 - 9000);
			second[i] = (short) (20000 - i * 53);
		}
		sender.sendAudio(1, 88200, first);
		// The second packet's RTP time is 88200 + 352, straight after the first packet's 352
		// stereo frames.
		sender.sendAudio(2, 88552, second);
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (short sample : concat(first, second)) {
			// The expected PCM is 16-bit little-endian, low byte first.
			pcm.write(sample & 0xff);
			pcm.write((sample >> 8) & 0xff);
		}
		// Playback runs asynchronously, so the test waits up to ten seconds for all bytes before
		// comparing.
		long deadline = System.currentTimeMillis() + 10000;
		while (played.size() < pcm.size() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		synchronized (played) {
			assertArrayEquals(pcm.toByteArray(), played.toByteArray());
		}
		AudioInfoService info = (AudioInfoService) host.get(AirTuneService.class).onBind(null);
		// The progress now reported is the RTP time of the last packet played.
		assertEquals(88552, info.getPlaybackProgressNow());

		// A listing item holding name, artist, album and a one-byte rating of 80, each tagged the
		// way tag builds it.
		byte[] dmap = tag("mlit", concat(tag("minm", "Song".getBytes(StandardCharsets.UTF_8)),
				tag("asar", "Artist".getBytes(StandardCharsets.UTF_8)), tag("asal", "Album".getBytes(StandardCharsets.UTF_8)),
				tag("asur", new byte[] {80})));
		assertEquals(200, sender.request("SET_PARAMETER", "application/x-dmap-tagged", dmap).status);
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/market.png"));
		assertEquals(200, sender.request("SET_PARAMETER", "image/png", png).status);
		// Progress is start/current/end in RTP time at 44100 a second, so 88200/132300/529200 is
		// one second into a ten-second track.
		assertEquals(200, sender.request("SET_PARAMETER", "text/parameters",
				"progress: 88200/132300/529200\r\n".getBytes(StandardCharsets.US_ASCII)).status);
		assertEquals(200, sender.request("SET_PARAMETER", "text/parameters",
				"volume: -15.000000\r\n".getBytes(StandardCharsets.US_ASCII)).status);
		// Reading volume back checks that the value set just before round-trips in the same text
		// form.
		RaopSender.Response volume = sender.request("GET_PARAMETER", "text/parameters",
				"volume\r\n".getBytes(StandardCharsets.US_ASCII));
		assertEquals("volume: -15.000000", new String(volume.body, StandardCharsets.US_ASCII).trim());

		assertEquals("Song", info.getDaapMetadata().getItemName());
		assertEquals("Artist", info.getDaapMetadata().getSongArtist());
		assertEquals("Album", info.getDaapMetadata().getSongAlbum());
		assertEquals(80, info.getDaapMetadata().getSongUserrating());
		assertEquals(48, info.getCoverArtwork().getWidth());
		assertEquals("88200/132300/529200", info.getPlaybackProgress());
		assertTrue(broadcasts().containsAll(Arrays.asList("airplay.audio.metadata", "airplay.audio.artwork",
				"airplay.audio.progress")));

		// FLUSH must answer 200 and make the home pause; TEARDOWN then stops the session and
		// clears Utility's audio server.
		assertEquals(200, sender.request("FLUSH", null, null, "RTP-Info: seq=3;rtptime=89000").status);
		assertTrue(broadcasts().contains("airplay.audio.pause"));
		assertEquals(200, sender.request("TEARDOWN", null, null).status);
		assertTrue(broadcasts().contains("airplay.audio.stop"));
		assertEquals(null, Utility.getAudioServer());
	}

	private static short[] concat(short[] a, short[] b) {
		short[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	@Test
	public void wrongRequestsGetTheirErrorStatus() throws Exception {
		RaopSender.Response noKey = sender.announce(false);
		assertEquals(400, noKey.status);
		assertEquals("1", noKey.headers.get("CSeq"));
		// SETUP after a refused announce has no session to join; 455 is RTSP's Method Not Valid in
		// This State.
		assertEquals(455, sender.request("SETUP", null, null, "Transport: RTP/AVP/UDP;unicast;mode=record").status);
		// 501 Not Implemented for an unknown method, and 415 Unsupported Media Type for a body
		// type that SET_PARAMETER does not handle.
		assertEquals(501, sender.request("FOO", null, null).status);
		assertEquals(415, sender.request("SET_PARAMETER", "application/octet-stream", new byte[] {1}).status);
	}

	@Test
	public void callMutesTheOutputAndItsEndUnmutes() throws Exception {
		sender.start("0011");
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The shadow notifies its listeners, so PhoneStateHandler runs; the mute happens only
		// while AudioAdvancedSettingsActivity.muteOnPhoneCall() is true.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(Utility.getAudioServer().isMuted());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(Utility.getAudioServer().isMuted());
	}

	@Test
	public void advertisementIsFoundByMdnsLookup() throws Exception {
		JmDNS lookup = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		try {
			// Waits up to ten seconds for answers to _raop._tcp.local. on the loopback interface;
			// exactly one receiver must answer.
			ServiceInfo[] found = lookup.list("_raop._tcp.local.", 10000);
			assertEquals(1, found.length);
			ServiceInfo info = found[0];
			// The service name is the MAC without colons, an @, the device model and TruAirPlay.
			assertEquals(AndroidHost.MAC.replace(":", "") + "@" + Build.MODEL + " TruAirPlay", info.getName());
			assertEquals(5006, info.getPort());
			assertEquals("1", info.getPropertyString("et"));
		} finally {
			lookup.close();
		}
	}
}
