/*
 * Drives the video handler end to end over sockets on loopback ports 7007 and 7100, with the app's
 * services started through AndroidHost. Each test sends raw HTTP requests through Connection and
 * reduces each response to its three-digit code with status. It then checks the player activity
 * the handler opens, the values it reports and the state of its VideoView's shadow. The handler
 * keeps a session per connection, so the first test reuses one Connection throughout, while send
 * opens a fresh one for each request.
 */
package com.mm.TruAirPlay.Handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.mm.TruAirPlay.Activity.HomeActivity;
import com.mm.TruAirPlay.AndroidHost;
import com.mm.TruAirPlay.MediaPlayer.MediaPlayerActivity;
import com.mm.TruAirPlay.Service.AirPlayInfoService;
import com.mm.TruAirPlay.Service.AirPlayService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AirPlayVideoTest {
	private AndroidHost host;
	private ActivityController<HomeActivity> home;

	@Before
	public void launch() throws Exception {
		host = new AndroidHost();
		// pump creates the services the home activity asked for, which the tests then reach on
		// their ports.
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		host.pump();
	}

	@After
	public void tearDown() {
		home.destroy();
		// stopAll runs after the activity is destroyed, so the services are gone and their queued
		// work has finished before the next test.
		host.stopAll();
	}

	/** A sender's connection: the handler keeps a session per connection. */
	private static class Connection implements AutoCloseable {
		private final Socket socket;

		Connection(int port) throws Exception {
			socket = new Socket("127.0.0.1", port);
			socket.setSoTimeout(3000);
		}

		/** Sends one HTTP request; gives the response's head and body, or null when none comes. */
		String send(String head, byte[] body) throws Exception {
			// Content-Length is always written, 0 for an empty body, so every request states its
			// body length.
			socket.getOutputStream().write((head + "\r\nContent-Length: " + body.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().write(body);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			try {
				// Reads one byte at a time up to the head's blank line, so no body byte is taken
				// early; a read timing out means no response came.
				while (!response.toString("US-ASCII").endsWith("\r\n\r\n")) {
					response.write(in.read());
				}
			} catch (SocketTimeoutException e) {
				return null;
			}
			String text = response.toString("US-ASCII");
			// Example: a head with Content-Length: 42 gives 42, and exactly 42 more bytes are
			// read; with no such header nothing more is read.
			int length = text.contains("Content-Length: ") ? Integer.parseInt(text.replaceAll("(?s).*Content-Length: (\\d+).*", "$1")) : 0;
			return text + new String(in.readNBytes(length), StandardCharsets.US_ASCII);
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}

	private static String send(int port, String head, byte[] body) throws Exception {
		try (Connection connection = new Connection(port)) {
			return connection.send(head, body);
		}
	}

	private static String status(String response) {
		// Characters 9 to 11 of the status line: HTTP/1.1 200 OK gives 200; a null response passes
		// through as null.
		return response == null ? null : response.substring(9, 12);
	}

	private static byte[] plist(String uri, double start) throws Exception {
		NSDictionary play = new NSDictionary();
		play.put("Content-Location", uri);
		play.put("Start-Position", start);
		return BinaryPropertyListWriter.writeToArray(play);
	}

	@Test
	public void playOpensThePlayerWhichAnswersScrubAndClosesOnStop() throws Exception {
		Connection sender = new Connection(7007);
		// The sender's event port: the one after its connection's port.
		ServerSocket events = new ServerSocket(sender.socket.getLocalPort() + 1, 1, InetAddress.getByName("127.0.0.1"));
		// accept below fails after 5 s if no event connection arrives.
		events.setSoTimeout(5000);
		assertEquals("500", status(sender.send("GET /scrub HTTP/1.1", new byte[0])));
		// s1 ties this and the later requests to one session; reverse is answered 101, Switching
		// Protocols.
		assertEquals("101", status(sender.send("POST /reverse HTTP/1.1\r\nX-Apple-Session-ID: s1", new byte[0])));
		assertEquals("200", status(sender.send("POST /play HTTP/1.1\r\nX-Apple-Session-ID: s1\r\n"
				+ "Content-Type: application/x-apple-binary-plist", plist("http://127.0.0.1:8000/a.mp4", 0.25))));
		// Runs posted main-thread work, so the player's start is queued before
		// openStartedActivities reads it.
		shadowOf(Looper.getMainLooper()).idle();
		List<ActivityController<? extends Activity>> opened = host.openStartedActivities();
		assertEquals(1, opened.size());
		ActivityController<? extends Activity> player = opened.get(0);
		assertEquals(MediaPlayerActivity.class, player.get().getClass());
		VideoView video = (VideoView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
		ShadowVideoView shadowVideo = shadowOf(video);
		assertEquals("http://127.0.0.1:8000/a.mp4", shadowVideo.getVideoURIString());
		// Until the player is prepared, scrub still answers 500 even with the session.
		assertEquals("500", status(sender.send("GET /scrub HTTP/1.1\r\nX-Apple-Session-ID: s1", new byte[0])));

		// Duration 120000 ms is 120 s; calling onPrepared directly tells the player its media is
		// ready.
		shadowVideo.setDuration(120000);
		shadowVideo.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		// Starting playback makes a request arrive on the event port; only its request line is
		// checked.
		try (Socket event = events.accept()) {
			event.setSoTimeout(5000);
			assertEquals("POST event HTTP/1.1", new BufferedReader(new InputStreamReader(event.getInputStream(),
					StandardCharsets.US_ASCII)).readLine());
		}
		events.close();
		// Waits for the threads named New I/O, which carried the event, to end before the next
		// request.
		assertTrue("the event's I/O threads end", host.pumpUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getName().startsWith("New I/O"))));
		String scrub = sender.send("GET /scrub HTTP/1.1\r\nX-Apple-Session-ID: s1", new byte[0]);
		// Start-Position 0.25 of a 120 s duration gives position 30.0; the body ends with
		// duration, then position.
		assertTrue(scrub, scrub.endsWith("duration: 120.0\r\nposition: 30.0\r\n"));
		assertEquals("400", status(sender.send("GET /scrub HTTP/1.1\r\nX-Apple-Session-ID: other", new byte[0])));

		// On the same connection and without a session header, position 12.5 s reaches the
		// VideoView as 12500 ms.
		assertEquals("200", status(sender.send("POST /scrub?position=12.5 HTTP/1.1", new byte[0])));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12500, video.getCurrentPosition());
		assertEquals("400", status(sender.send("POST /scrub HTTP/1.1", new byte[0])));
		// Rate 0 pauses and rate 1 resumes; each change reaches the VideoView only after the main
		// looper runs.
		assertEquals("200", status(sender.send("POST /rate?value=0.000000 HTTP/1.1", new byte[0])));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
		assertEquals("200", status(sender.send("POST /rate?value=1.000000 HTTP/1.1", new byte[0])));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

		// stop makes the player finish; the test destroys it itself, since openStartedActivities
		// only creates.
		assertEquals("200", status(sender.send("POST /stop HTTP/1.1", new byte[0])));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.get().isFinishing());
		player.destroy();
		sender.close();
	}

	@Test
	public void otherPathsAndBodies() throws Exception {
		// Every request here uses a fresh connection, so no session exists; a body that is not a
		// plist, under the binary plist type, gets 400.
		assertEquals("400", status(send(7007, "POST /play HTTP/1.1\r\nContent-Type: application/x-apple-binary-plist",
				"not a plist".getBytes(StandardCharsets.US_ASCII))));
		// The text/parameters form carries one line per key; its Start-Position 4.5 is read as
		// seconds and shows below as 4500 ms.
		assertEquals("200", status(send(7007, "POST /play HTTP/1.1\r\nContent-Type: text/parameters",
				"Content-Location: http://127.0.0.1:8000/b.mp4\r\nStart-Position: 4.5\r\n".getBytes(StandardCharsets.US_ASCII))));
		shadowOf(Looper.getMainLooper()).idle();
		// The player start is taken straight off the queue, so the activity is never created in
		// this test.
		assertEquals(MediaPlayerActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		// AirPlayService's binder is an AirPlayInfoService, which holds the last play's URI and
		// its start position in ms.
		AirPlayInfoService info = (AirPlayInfoService) host.get(AirPlayService.class).onBind(null);
		assertEquals("http://127.0.0.1:8000/b.mp4", info.getVideoUri());
		assertEquals(4500L, (long) info.getSeekPosition());
		// Each of these is answered 501 on both the AirPlay port 7007 and the mirroring port 7100.
		for (String request : new String[] {"GET /playback-info", "GET /server-info", "GET /getProperty",
				"GET /slideshow-features", "PUT /setProperty", "PUT /photo"}) {
			assertEquals(request, "501", status(send(7007, request + " HTTP/1.1", new byte[0])));
			assertEquals(request, "501", status(send(7100, request + " HTTP/1.1", new byte[0])));
		}
		assertEquals("501", status(send(7007, "POST /server-info HTTP/1.1", new byte[0])));
		assertEquals("415", status(send(7007, "POST /play HTTP/1.1\r\nContent-Type: application/json", new byte[0])));
		assertEquals("501", status(send(7007, "POST /photo HTTP/1.1", new byte[0])));
		assertEquals("501", status(send(7100, "POST /play HTTP/1.1", new byte[0])));
		// fp-setup with this three-byte body is answered 200 on both ports.
		assertEquals("200", status(send(7007, "POST /fp-setup HTTP/1.1", new byte[] {1, 2, 3})));
		assertEquals("200", status(send(7100, "POST /fp-setup HTTP/1.1", new byte[] {1, 2, 3})));
		assertEquals("500", status(send(7100, "GET /scrub HTTP/1.1", new byte[0])));
	}
}
