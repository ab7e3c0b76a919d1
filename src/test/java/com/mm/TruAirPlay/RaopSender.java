/*
 * Plays the sender side of an RTSP/RTP audio session against a receiver on loopback. request
 * writes one RTSP request and read parses the reply. start chains OPTIONS, ANNOUNCE, SETUP and
 * RECORD and keeps the UDP audio port from SETUP's Transport header, so sendAudio works only after
 * start. The random AES key and IV made in the constructor are shared state: ANNOUNCE carries
 * them, with the key RSA-encrypted, and sendAudio encrypts every packet with them. A receiver can
 * therefore decrypt only when ANNOUNCE sent the key.
 */
package com.mm.TruAirPlay;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in AirTunes sender on loopback: RTSP to port 5006, RTP audio (ALAC frames in their
 * uncompressed form, AES-CBC encrypted) to the port SETUP answers with.
 */
public class RaopSender implements Closeable {
	/** The public half of the AirPort key that senders encrypt to. */
	public static final PublicKey AIRPORT_PUBLIC_KEY;
	static {
		try {
			// The key is parsed once, at class load. A parse or algorithm failure aborts class
			// initialization, so every use of the class then fails.
			AIRPORT_PUBLIC_KEY = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA59dE8qLieItsH1WgjrcFRKj6eUWqi+bGLOX1HL3U3GhC/j0Qg90u3sG/1CUtwC5vOYvfDmFI6oSFXi5ELabWJmT2dKHzBJKa3k9ok+8t9ucRqMd6DZHJ2YCCLlDRKSKv6kDqnw4UwPdpOMXziC/AMj3Z/lUVX1G7WSHCAWKf1zNS1eLvqr+boEjXuBOitnZ/bDzPHrTOZz0Dew0uowxf/+sG+NCK3eQJVxqcaJ/vEHKIVd2M+5qL71yJQ+87X6oV3eaYvt3zWZYD6z5vYTcrtij2VZ9Zmni/UAaHqn9JdsBWLUEpVviYnhimNVvYFZeCXg/IdTQ+x4IRdiXNv5hEewIDAQAB")));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static class Response {
		public int status;
		public final Map<String, String> headers = new HashMap<>();
		public byte[] body = new byte[0];
	}

	private final Socket socket;
	private final DatagramSocket udp = new DatagramSocket();
	private final byte[] aesKey = new byte[16];
	private final byte[] aesIv = new byte[16];
	private int cseq = 0;
	/**
	 * Stays 0 until start reads SETUP's server_port; sendAudio sends there.
	 */
	private int audioPort;

	public RaopSender() throws Exception {
		socket = new Socket("127.0.0.1", 5006);
		// Bounds each blocking read to ten seconds, which read turns into a null reply instead of
		// a hang.
		socket.setSoTimeout(10000);
		new SecureRandom().nextBytes(aesKey);
		new SecureRandom().nextBytes(aesIv);
	}

	/** Sends a request; header lines are "Name: value". */
	public Response request(String method, String contentType, byte[] body, String... headers) throws IOException {
		// CSeq is pre-incremented, so the first request carries 1 and each later one counts up.
		// All requests name the same URI.
		StringBuilder text = new StringBuilder(method + " rtsp://127.0.0.1/1 RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
		for (String header : headers) {
			text.append(header).append("\r\n");
		}
		// Content headers go only with a body, so contentType may be null when body is null.
		if (body != null) {
			text.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(body.length).append("\r\n");
		}
		socket.getOutputStream().write(text.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
		if (body != null) {
			socket.getOutputStream().write(body);
		}
		return read();
	}

	/** Reads the response, or null when the receiver sends none before the time-out. */
	private Response read() throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		try {
			// Reads one byte at a time until the blank line, so no body byte is taken off the
			// stream before readNBytes.
			while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
				int b = in.read();
				if (b < 0) {
					return null;
				}
				head.write(b);
			}
		} catch (java.net.SocketTimeoutException e) {
			return null;
		}
		Response response = new Response();
		String[] lines = head.toString("US-ASCII").split("\r\n");
		// Status is the second space-separated token, e.g. "RTSP/1.0 200 OK" gives 200. A header
		// line without a colon throws, and a repeated name keeps its last value. Lookups are
		// case-sensitive, and with no Content-Length the body is zero bytes.
		response.status = Integer.parseInt(lines[0].split(" ")[1]);
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			response.headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
		}
		response.body = in.readNBytes(Integer.parseInt(response.headers.getOrDefault("Content-Length", "0")));
		return response;
	}

	public Response announce(boolean withKey) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, AIRPORT_PUBLIC_KEY);
		// The fmtp numbers are what the receiver's decoder takes: 352 samples per frame at index
		// 0, sample size 16 at index 2, and 2 channels at index 6. Without the key, only the IV
		// line is sent.
		String sdp = "v=0\r\no=iTunes 1 0 IN IP4 127.0.0.1\r\ns=iTunes\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n"
				+ (withKey ? "a=rsaaeskey:" + Base64.getEncoder().withoutPadding().encodeToString(rsa.doFinal(aesKey)) + "\r\n" : "")
				+ "a=aesiv:" + Base64.getEncoder().withoutPadding().encodeToString(aesIv) + "\r\n";
		return request("ANNOUNCE", "application/sdp", sdp.getBytes(StandardCharsets.US_ASCII));
	}

	/** OPTIONS, ANNOUNCE, SETUP and RECORD, as a sender starts a session with DACP-ID dacpId. */
	public Response start(String dacpId) throws Exception {
		// Replies to OPTIONS, ANNOUNCE and RECORD are not checked; only SETUP's reply is used.
		request("OPTIONS", null, null, "DACP-ID: " + dacpId, "Active-Remote: 1234");
		announce(true);
		Response setup = request("SETUP", null, null,
				"Transport: RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port=6001;timing_port=6002");
		// A null SETUP reply or a missing Transport header throws here. A Transport without
		// server_port makes group throw, because find matched nothing.
		Matcher port = Pattern.compile("server_port=(\\d+)").matcher(setup.headers.get("Transport"));
		port.find();
		audioPort = Integer.parseInt(port.group(1));
		request("RECORD", null, null, "Range: npt=0-", "RTP-Info: seq=1;rtptime=0");
		return setup;
	}

	/** Sends stereo 16-bit samples (L, R, L, R, ...) as one RTP audio packet. */
	public void sendAudio(int sequence, long timestamp, short[] samples) throws Exception {
		Bits frame = new Bits();
		// Frame header, most significant bit first: channels minus one (1, so stereo), 16 zero
		// bits, a has-size flag, 2 zero bits, the uncompressed flag, then the per-channel sample
		// count in 32 bits. The 16-bit samples follow, then a 3-bit end tag of 7.
		frame.write(1, 3).write(0, 4).write(0, 12).write(1, 1).write(0, 2).write(1, 1).write(samples.length / 2, 32);
		for (short sample : samples) {
			frame.write(sample & 0xffff, 16);
		}
		byte[] payload = frame.write(7, 3).toByteArray();
		Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
		// NoPadding accepts only whole 16-byte blocks, so they are encrypted in place and the tail
		// goes out in clear. E.g. 704 samples: 55 + 11264 + 3 bits round up to 1416 bytes, of
		// which 1408 are encrypted and 8 are left in clear.
		int blocks = payload.length / 16 * 16;
		aes.doFinal(payload, 0, blocks, payload, 0);
		byte[] packet = new byte[12 + payload.length];
		// 0x80 is RTP version 2, and 0xe0 sets the marker bit and payload type 96, matching the
		// SDP's rtpmap. Sequence and timestamp go big-endian, keeping their low 16 and 32 bits,
		// and the SSRC bytes stay zero.
		packet[0] = (byte) 0x80;
		packet[1] = (byte) 0xe0;
		packet[2] = (byte) (sequence >> 8);
		packet[3] = (byte) sequence;
		for (int i = 0; i < 4; i++) {
			packet[4 + i] = (byte) (timestamp >> (24 - 8 * i));
		}
		System.arraycopy(payload, 0, packet, 12, payload.length);
		udp.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), audioPort));
	}

	private static class Bits extends ByteArrayOutputStream {
		private int current, used;

		Bits write(long value, int count) {
			for (int i = count - 1; i >= 0; i--) {
				current = (current << 1) | (int) ((value >> i) & 1);
				if (++used == 8) {
					write(current);
					current = used = 0;
				}
			}
			return this;
		}

		@Override
		public synchronized byte[] toByteArray() {
			if (used > 0) {
				// Pads a partial last byte with zero bits on the right, e.g. three used bits 101
				// become 10100000.
				write(current << (8 - used));
				current = used = 0;
			}
			return super.toByteArray();
		}
	}

	@Override
	public void close() throws IOException {
		udp.close();
		socket.close();
	}
}
