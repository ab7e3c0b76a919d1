/*
 * Handles each RTSP request on one connection from an AirTunes sender. OPTIONS signs the
 * Apple-Challenge with the AirPort key, ANNOUNCE unwraps the AES key with that RSA key and builds
 * the ALAC decoder, and SETUP opens three UDP channels and a fresh AudioOutputQueue. SET_PARAMETER
 * updates volume, progress, metadata and artwork, and TEARDOWN or a closed connection ends the
 * session. Audio datagrams pass through the RTP handlers to AudioHandler, which decrypts, decodes
 * and queues each frame; changes are announced by broadcasts. RTSP work holds this handler's lock,
 * but AudioHandler reads its fields without it; activeHandler is whichever handler last completed
 * SETUP.
 */
package com.mm.TruAirPlay.Handler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.mm.TruAirPlay.AirPlayLib.audio.AudioOutputQueue;
import com.mm.TruAirPlay.AirPlayLib.daap.DAAPEntry;
import com.mm.TruAirPlay.AirPlayLib.raop.RaopLoggingHandler;
import com.mm.TruAirPlay.AirPlayLib.raop.RaopRtpDecodeHandler;
import com.mm.TruAirPlay.AirPlayLib.raop.RaopRtpEncodeHandler;
import com.mm.TruAirPlay.AirPlayLib.raop.RaopRtpPacket;
import com.mm.TruAirPlay.Audio.R;
import com.mm.TruAirPlay.Service.AirTuneService;
import com.mm.TruAirPlay.Utility.LicensingService;
import com.mm.TruAirPlayOld.Audio.Data.AudioData;
import com.mm.TruAirPlayOld.Utility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.rtsp.RtspMethods;
import org.jboss.netty.handler.codec.rtsp.RtspResponseStatuses;
import org.jboss.netty.handler.codec.rtsp.RtspVersions;

/**
 * Answers the RTSP side of an AirTunes (RAOP) session on port 5006 and plays the RTP audio that
 * the sender streams to the UDP ports it opens at SETUP.
 */
public class AirTunesHandler extends SimpleChannelUpstreamHandler {
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final String CHANNEL_ID = "airplay";
	/**
	 * Parsed once and shared by all handlers; guarded by the class lock in getAirportKey.
	 */
	private static PrivateKey airportKey;
	/** The handler whose session is running, or null. */
	private static volatile AirTunesHandler activeHandler;

	private final AirTuneService service;
	/**
	 * Appended to the challenge in appleResponse.
	 */
	private final byte[] hardwareAddress;
	private final LicensingService licensingService = LicensingService.getInstance();
	/**
	 * Holds the current session's UDP channels so endSession can close them together.
	 */
	private final ChannelGroup channelGroup = new DefaultChannelGroup();
	/**
	 * Remembered so closeConnection can close the RTSP connection.
	 */
	private Channel rtspChannel;
	private AudioOutputQueue audioOutputQueue;
	/**
	 * Set by ANNOUNCE; SETUP is refused while decoder is null.
	 */
	private alac.AlacDecoder decoder;
	private SecretKeySpec aesKey;
	private byte[] aesIv;
	/**
	 * The last volume in dB from SET_PARAMETER, reported back by GET_PARAMETER; 0 until the sender
	 * sets one.
	 */
	private float volume = 0f;
	/**
	 * Volatile because the RTSP thread writes these while the UI reads them through the getters.
	 */
	private volatile DAAPEntry metadata;
	private volatile Bitmap artwork;
	private volatile String progress;
	/**
	 * Taken from the most recent request carrying DACP-ID; HomeActivity uses both values to send
	 * remote commands.
	 */
	private String dacpId;
	private String activeRemote;
	/**
	 * Updated on every request, so SETUP records the current peer's address.
	 */
	private String senderAddress;

	public AirTunesHandler(AirTuneService service, String address) {
		this.service = service;
		this.hardwareAddress = AirTuneService.macToBytes(address);
		AudioData.setSp(service.getApplicationContext());
	}

	public static AirTunesHandler getActiveHandler() {
		return activeHandler;
	}

	@Override
	public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Kept so closeConnection can close the RTSP connection later.
		rtspChannel = e.getChannel();
		super.channelOpen(ctx, e);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Takes the same lock as request handling, so a close cannot interleave with SETUP or
		// TEARDOWN.
		synchronized (this) {
			endSession(false);
		}
		super.channelClosed(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Every request is checked against the licence first; on failure no response is written,
		// and the broadcast makes GenericBroadcastReceiver stop the services.
		if (!licensingService.shouldLaunch(service.getApplicationContext(), licensingService.get_FULL_LICENSE_URI())) {
			service.sendBroadcast(new Intent("license.expired"));
			return;
		}
		HttpRequest request = (HttpRequest) e.getMessage();
		HttpResponse response = new DefaultHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.OK);
		// Every reply echoes CSeq, which RTSP uses to match replies to requests; a missing header
		// becomes "null".
		response.setHeader("CSeq", String.valueOf(request.getHeader("CSeq")));
		response.setHeader("Audio-Jack-Status", "connected; type=analog");
		synchronized (this) {
			// Dispatch runs under the lock, so it cannot overlap channelClosed or closeConnection.
			response.setStatus(answer(ctx, request, response));
		}
		// Content-Length is set after dispatch because GET_PARAMETER may have added a body.
		response.setHeader("Content-Length", response.getContent().readableBytes());
		ctx.getChannel().write(response);
	}

	private HttpResponseStatus answer(ChannelHandlerContext ctx, HttpRequest request, HttpResponse response)
			throws Exception {
		String method = request.getMethod().getName();
		// Only requests that carry DACP-ID replace the remote-control identity; others keep the
		// last values.
		if (request.getHeader("DACP-ID") != null) {
			dacpId = request.getHeader("DACP-ID");
			activeRemote = request.getHeader("Active-Remote");
		}
		senderAddress = ((InetSocketAddress) ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress();
		if (RtspMethods.OPTIONS.getName().equals(method)) {
			response.setHeader("Public", "ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, OPTIONS, GET_PARAMETER, SET_PARAMETER");
			String challenge = request.getHeader("Apple-Challenge");
			if (challenge != null) {
				// The local address adds 4 bytes for IPv4 or 16 for IPv6 to the signed message.
				response.setHeader("Apple-Response", appleResponse(challenge,
						((InetSocketAddress) ctx.getChannel().getLocalAddress()).getAddress().getAddress()));
			}
		} else if (RtspMethods.ANNOUNCE.getName().equals(method)) {
			return announce(request.getContent().toString(Charset.forName("UTF-8")));
		} else if (RtspMethods.SETUP.getName().equals(method)) {
			return setup(ctx, request, response);
		} else if (RtspMethods.RECORD.getName().equals(method)) {
			// 11025 samples is a quarter second at 44100 Hz.
			response.setHeader("Audio-Latency", "11025");
			service.sendBroadcast(new Intent("airplay.audio.setup"));
		} else if ("FLUSH".equals(method)) {
			if (audioOutputQueue != null) {
				// Drops the queued audio; the pause broadcast then shows the home as paused.
				audioOutputQueue.flush();
			}
			service.sendBroadcast(new Intent("airplay.audio.pause"));
		} else if (RtspMethods.TEARDOWN.getName().equals(method)) {
			response.setHeader("Connection", "close");
			// Passing true makes sure a stop broadcast goes out even if another handler holds the
			// active session.
			endSession(true);
		} else if (RtspMethods.SET_PARAMETER.getName().equals(method)) {
			return setParameter(request);
		} else if (RtspMethods.GET_PARAMETER.getName().equals(method)) {
			// Only a body of exactly "volume" is answered; for -15 dB the body is "volume:
			// -15.000000\r\n", and any other body gets an empty OK.
			if (request.getContent().toString(ASCII).trim().equals("volume")) {
				response.setHeader("Content-Type", "text/parameters");
				response.setContent(ChannelBuffers.copiedBuffer(
						String.format(Locale.US, "volume: %.6f\r\n", volume), ASCII));
			}
		} else {
			// Unlisted methods are answered with 501.
			return RtspResponseStatuses.NOT_IMPLEMENTED;
		}
		return RtspResponseStatuses.OK;
	}

	/** The challenge, this end's IP address and hardware address, padded to 32 bytes and signed. */
	private String appleResponse(String challenge, byte[] ipAddress) throws Exception {
		byte[] challengeBytes = Base64.decode(challenge, Base64.DEFAULT);
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(challengeBytes);
		message.write(ipAddress);
		message.write(hardwareAddress);
		// Short messages are zero-padded to 32 bytes; for example, a 16-byte challenge, a 4-byte
		// IPv4 address and a 6-byte hardware address make 26 bytes, padded to 32, while longer
		// messages stay as they are.
		byte[] padded = Arrays.copyOf(message.toByteArray(), Math.max(32, message.size()));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Encrypting with the private key rather than a public one makes this a raw RSA signature.
		cipher.init(Cipher.ENCRYPT_MODE, getAirportKey(service));
		// NO_PADDING leaves out the trailing '=' characters.
		return Base64.encodeToString(cipher.doFinal(padded), Base64.NO_WRAP | Base64.NO_PADDING);
	}

	private HttpResponseStatus announce(String sdp) throws Exception {
		String codec = null, fmtp = null, rsaAesKey = null, iv = null;
		// Lines may end in LF or CRLF; if an attribute repeats, its last value wins.
		for (String line : sdp.split("\r?\n")) {
			if (line.startsWith("a=rtpmap:")) {
				// Takes the text after the first space, so "a=rtpmap:96 AppleLossless" gives
				// "AppleLossless".
				codec = line.substring(line.indexOf(' ') + 1).trim();
			} else if (line.startsWith("a=fmtp:")) {
				// fmtp keeps the space-separated integers after the payload number, which are
				// passed to the decoder.
				fmtp = line.substring(line.indexOf(' ') + 1).trim();
			} else if (line.startsWith("a=rsaaeskey:")) {
				rsaAesKey = line.substring("a=rsaaeskey:".length()).trim();
			} else if (line.startsWith("a=aesiv:")) {
				iv = line.substring("a=aesiv:".length()).trim();
			}
		}
		// A missing key, IV or fmtp gives 400 before the codec is even checked.
		if (rsaAesKey == null || iv == null || fmtp == null) {
			return RtspResponseStatuses.BAD_REQUEST;
		}
		if (codec == null || !codec.startsWith("AppleLossless")) {
			return RtspResponseStatuses.UNSUPPORTED_MEDIA_TYPE;
		}
		String[] fields = fmtp.split(" ");
		int[] parameters = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// A non-numeric field throws NumberFormatException out of messageReceived, so no
			// response is written.
			parameters[i] = Integer.parseInt(fields[i]);
		}
		Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		rsa.init(Cipher.DECRYPT_MODE, getAirportKey(service));
		// The AES session key arrives wrapped with RSA-OAEP (SHA-1) under the AirPort key.
		aesKey = new SecretKeySpec(rsa.doFinal(Base64.decode(rsaAesKey, Base64.DEFAULT)), "AES");
		aesIv = Base64.decode(iv, Base64.DEFAULT);
		decoder = new alac.AlacDecoder(parameters);
		return RtspResponseStatuses.OK;
	}

	private HttpResponseStatus setup(ChannelHandlerContext ctx, HttpRequest request, HttpResponse response) {
		// SETUP before a successful ANNOUNCE, or without a Transport header, is refused with 455.
		if (decoder == null || request.getHeader("Transport") == null) {
			return RtspResponseStatuses.METHOD_NOT_VALID;
		}
		// Clears any previous session's channels and queue first; if this handler was active, a
		// stop broadcast goes out before the new setup broadcast.
		endSession(false);
		audioOutputQueue = new AudioOutputQueue(service);
		// Port 0 lets the system choose a free port on the same local interface as the RTSP
		// connection.
		InetSocketAddress local = new InetSocketAddress(
				((InetSocketAddress) ctx.getChannel().getLocalAddress()).getAddress(), 0);
		int audioPort = openUdp(local, new AudioHandler());
		// The control and timing channels only decode and log; they never reply.
		int controlPort = openUdp(local, new SimpleChannelUpstreamHandler());
		int timingPort = openUdp(local, new SimpleChannelUpstreamHandler());
		response.setHeader("Transport", "RTP/AVP/UDP;unicast;mode=record;server_port=" + audioPort
				+ ";control_port=" + controlPort + ";timing_port=" + timingPort);
		response.setHeader("Session", "1");
		// From here on, HomeActivity sends remote commands through this handler.
		activeHandler = this;
		Utility.setConnectionIpForSharedPreference(senderAddress, service.getString(R.string.status_connected), "");
		service.sendBroadcast(new Intent("airplay.audio.setup"));
		return RtspResponseStatuses.OK;
	}

	private int openUdp(InetSocketAddress local, final SimpleChannelUpstreamHandler handler) {
		ConnectionlessBootstrap bootstrap = new ConnectionlessBootstrap(
				new OioDatagramChannelFactory(service.executorService));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new RaopRtpDecodeHandler(), new RaopRtpEncodeHandler(),
						new RaopLoggingHandler(), handler);
			}
		});
		// Netty's datagram default of 768 bytes would cut an audio packet short.
		bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(65536));
		Channel channel = bootstrap.bind(local);
		channelGroup.add(channel);
		// Returns the port the system assigned, which is reported to the sender in the Transport
		// header.
		return ((InetSocketAddress) channel.getLocalAddress()).getPort();
	}

	private HttpResponseStatus setParameter(HttpRequest request) {
		String type = String.valueOf(request.getHeader("Content-Type"));
		byte[] body = new byte[request.getContent().readableBytes()];
		// Copies the body starting at readerIndex without moving the index.
		request.getContent().getBytes(request.getContent().readerIndex(), body);
		if (type.equals("text/parameters")) {
			for (String line : new String(body, ASCII).split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon < 0) {
					// A line without a colon fails the whole request with 400, but lines before it
					// are already applied; an empty body splits into one empty line and so also
					// gives 400.
					return RtspResponseStatuses.BAD_REQUEST;
				}
				String name = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
				if (name.equals("volume")) {
					// A non-numeric volume throws out of messageReceived, so no response is
					// written.
					volume = Float.parseFloat(value);
					if (audioOutputQueue != null) {
						audioOutputQueue.setVolume(volume);
					}
				} else if (name.equals("progress")) {
					// Kept exactly as received; parsing is left to callers of getProgress.
					progress = value;
					service.sendBroadcast(new Intent("airplay.audio.progress"));
				}
			}
		} else if (type.equals("application/x-dmap-tagged")) {
			metadata = new DAAPEntry(body);
			service.sendBroadcast(new Intent("airplay.audio.metadata"));
		} else if (type.startsWith("image/")) {
			// decodeByteArray returns null for data it cannot decode, which clears the artwork.
			artwork = BitmapFactory.decodeByteArray(body, 0, body.length);
			service.sendBroadcast(new Intent("airplay.audio.artwork"));
		} else {
			return RtspResponseStatuses.UNSUPPORTED_MEDIA_TYPE;
		}
		return RtspResponseStatuses.OK;
	}

	/** Closes the UDP channels and the output; after a running session, tells the app it stopped. */
	private void endSession(boolean teardown) {
		// Waits for the UDP channels to finish closing before the output is released.
		channelGroup.close().awaitUninterruptibly();
		channelGroup.clear();
		if (audioOutputQueue != null) {
			audioOutputQueue.close();
			audioOutputQueue = null;
		}
		// Only the active handler resets the shared status; a TEARDOWN on another handler still
		// broadcasts stop.
		if (activeHandler == this) {
			activeHandler = null;
			Utility.setConnectionIpForSharedPreference("", service.getString(R.string.idle), "");
			service.sendBroadcast(new Intent("airplay.audio.stop"));
		} else if (teardown) {
			service.sendBroadcast(new Intent("airplay.audio.stop"));
		}
	}

	/** Decrypts each audio packet's whole 16-byte blocks, decodes the frame and plays it. */
	private class AudioHandler extends SimpleChannelUpstreamHandler {
		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			// The cast holds because RaopRtpDecodeHandler has already turned the datagram into a
			// packet and dropped short ones.
			RaopRtpPacket packet = (RaopRtpPacket) e.getMessage();
			// Read once, because endSession can set the field to null at any time.
			AudioOutputQueue queue = audioOutputQueue;
			if (packet.payloadType != RaopRtpPacket.PAYLOAD_TYPE_AUDIO || queue == null) {
				return;
			}
			ChannelBuffer payload = packet.payload;
			byte[] frame = new byte[payload.readableBytes()];
			payload.getBytes(payload.readerIndex(), frame);
			// Only whole 16-byte blocks are decrypted, and the tail stays as sent; for example,
			// 1003 bytes gives 992 decrypted bytes and 11 left clear.
			int blocks = frame.length / 16 * 16;
			if (blocks > 0) {
				Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
				// Each packet restarts CBC from the session IV, so packets decrypt independently
				// of order or loss.
				aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(aesIv));
				// Decrypts in place, so frame then holds the compressed audio for the decoder.
				aes.doFinal(frame, 0, blocks, frame, 0);
			}
			queue.enqueue(packet.timestamp, decoder.decode(frame, frame.length));
		}
	}

	/** Ends the session and closes its RTSP connection. */
	public synchronized void closeConnection() {
		endSession(false);
		if (rtspChannel != null) {
			rtspChannel.close();
		}
	}

	public DAAPEntry getMetadata() {
		return metadata;
	}

	public Bitmap getArtwork() {
		return artwork;
	}

	public String getProgress() {
		return progress;
	}

	public long getNowFrameTime() {
		// Returns 0 when no session has an output queue.
		AudioOutputQueue queue = audioOutputQueue;
		return queue == null ? 0 : queue.getNowFrameTime();
	}

	public AudioOutputQueue getAudioOutputQueue() {
		return audioOutputQueue;
	}

	public String getDacpId() {
		return dacpId;
	}

	public String getActiveRemote() {
		return activeRemote;
	}

	/** The foreground notification of the receiver services, showing text. */
	public static Notification getNotification(String text, Context context) {
		Notification.Builder builder;
		// On Android O and later a notification needs a channel; creating one that already exists
		// does not duplicate it, so this runs on every call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, context.getString(R.string.advtrise_name),
							NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(context.getString(R.string.advtrise_name))
				.setContentText(text).setOngoing(true).build();
	}

	/**
	 * Cancels by NOTIFICATION_ID, so it only removes a notification posted under that id.
	 */
	public static void clearNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(AirTuneService.NOTIFICATION_ID);
	}

	/** The AirPort private key, read once from the PKCS#1 PEM in res/raw. */
	private static synchronized PrivateKey getAirportKey(Context context) throws Exception {
		if (airportKey == null) {
			InputStream in = context.getResources().openRawResource(R.raw.airport_key);
			ByteArrayOutputStream pem = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1, collecting the whole PEM file.
			for (int n; (n = in.read(buffer)) > 0; ) {
				pem.write(buffer, 0, n);
			}
			in.close();
			// Removes the BEGIN and END lines; the line breaks left in the text are skipped by the
			// Base64 decoder.
			String base64 = pem.toString("US-ASCII").replaceAll("-----[A-Z ]+-----", "");
			BigInteger[] values = new BigInteger[9];
			Der der = new Der(Base64.decode(base64, Base64.DEFAULT));
			// Reads the outer SEQUENCE header and ignores its length, leaving the position at the
			// first integer.
			der.header();
			// PKCS#1 lists nine integers: version, modulus, public exponent, private exponent, the
			// two primes, the two exponents and the coefficient; the version, values[0], is
			// unused.
			for (int i = 0; i < values.length; i++) {
				values[i] = der.integer();
			}
			airportKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(values[1], values[2],
					values[3], values[4], values[5], values[6], values[7], values[8]));
		}
		return airportKey;
	}

	/** Reads the DER of a PKCS#1 RSAPrivateKey: a sequence of integers. */
	private static class Der {
		private final byte[] data;
		private int position;

		Der(byte[] data) {
			this.data = data;
		}

		/**
		 * Skips the tag byte, then reads the length; for example, 0x30 is the tag and bytes 0x82
		 * 0x04 0xA4 give a length of 0x04A4 = 1188.
		 */
		int header() {
			position++;
			int length = data[position++] & 0xff;
			if (length > 0x80) {
				int bytes = length - 0x80;
				length = 0;
				for (int i = 0; i < bytes; i++) {
					length = (length << 8) | (data[position++] & 0xff);
				}
			}
			return length;
		}

		BigInteger integer() {
			int length = header();
			// DER integers are big-endian two's complement, as BigInteger(byte[]) expects, so a
			// leading zero byte keeps a large modulus positive.
			BigInteger value = new BigInteger(Arrays.copyOfRange(data, position, position + length));
			position += length;
			return value;
		}
	}
}
