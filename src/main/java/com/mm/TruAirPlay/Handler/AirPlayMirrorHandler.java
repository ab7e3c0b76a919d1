/*
 * Serves HTTP requests on the mirroring connection as a Netty upstream handler, and can post a
 * playback event back to the sender. messageReceived caches the context and sender address, checks
 * the license on every request, then routes POST, GET and PUT to synchronized per-method handlers
 * and passes other methods upstream. Of the routes, only /scrub returns a body; it reads duration
 * and position from the media player activity held by the broadcast receiver. Closing the channel
 * runs reset, which closes the audio queue and channel group and clears the per-session handlers
 * and channels. sendVideoUpdateEvent depends on the address recorded by messageReceived, so it
 * needs at least one prior request.
 */
package com.mm.TruAirPlay.Handler;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.mm.TruAirPlay.AirPlayLib.audio.AudioOutputQueue;
import com.mm.TruAirPlay.AirPlayLib.raop.RaopLoggingHandler;
import com.mm.TruAirPlay.AirPlayLib.raop.RaopRtpDecodeHandler;
import com.mm.TruAirPlay.AirPlayLib.raop.RaopRtpEncodeHandler;
import com.mm.TruAirPlay.AirPlayLib.raop.rtsp.ExceptionLoggingHandler;
import com.mm.TruAirPlay.BroadcastReceiver.ActivityBroadcastReceiver;
import com.mm.TruAirPlay.Utility.LicensingService;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.execution.ExecutionHandler;

public class AirPlayMirrorHandler extends SimpleChannelUpstreamHandler {

	private AudioOutputQueue audioOutputQueue;
	public ChannelHandler exceptionLoggingHandler;
	public ChannelHandler raopRtpDecodeHandler;
	public ChannelHandler raopRtpEncodeHandler;
	/**
	 * reset sets this handler, raopRetransmitHandler and channelHandler to null on every channel
	 * close.
	 */
	public ChannelHandler raopTimingHandler;
	public ChannelHandler raopRetransmitHandler;
	public ChannelHandler raopLoggingHandler;

	private Cipher cipher;
	private ExecutorService executorService;
	/**
	 * The sender of this connection's most recent request.
	 */
	private volatile String remoteAddress;
	public  ExecutionHandler executionHandler;
	private Context context;
	/**
	 * Set on each request; closeConnection uses a non-null value as the sign that a request has
	 * arrived.
	 */
	private ChannelHandlerContext cachedChannelHandlerContext = null;
	private final ChannelGroup channelGroup;
	public ChannelHandler channelHandler;
	public Channel channelAudio;
	public Channel channelControl;
	public Channel channelTiming;
	LicensingService licensingService = LicensingService.getInstance();
	private boolean isMuted = false;
	private String videoUri = "";
	/**
	 * Seconds, parsed as a float from the binary plist Start-Position in postPlay.
	 */
	private float startPosition = 0.0f;
	private ClientBootstrap clientBootstrap = null;
	private ActivityBroadcastReceiver activityBroadcastReceiver = null;
	private String X_Apple_Session_ID;
	private String X_Apple_Device_ID;
	/**
	 * Milliseconds, converted from a text/parameters Start-Position in seconds, so "12.5" gives
	 * 12500.
	 */
	private long seekPosition;
	
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Builds the codec and logging handlers once per instance. If the cipher lookup fails, the
	 * error is printed and cipher stays null. The final reset runs on fresh fields, so it only
	 * closes the empty channel group.
	 */
	public AirPlayMirrorHandler(ExecutorService executorService, ExecutionHandler executionHandler,
			Context context) {
		activityBroadcastReceiver = ActivityBroadcastReceiver.getInstance();
		exceptionLoggingHandler = new ExceptionLoggingHandler();
		raopRtpDecodeHandler = new RaopRtpDecodeHandler();
		raopRtpEncodeHandler = new RaopRtpEncodeHandler();
		raopLoggingHandler = new RaopLoggingHandler();
		channelGroup = new DefaultChannelGroup();
		try {
			cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		this.executorService = executorService;
		this.executionHandler = executionHandler;
		this.context = context;
		reset();
	}

	/**
	 * Closes the audio queue before its reference is dropped, so the queue is not left open with
	 * nothing pointing at it; closing the group closes every channel it holds.
	 */
	private void reset() {
		if (audioOutputQueue != null) {
			audioOutputQueue.close();
		}

		channelGroup.close();

		channelHandler = null;
		raopRetransmitHandler = null;
		raopTimingHandler = null;
		audioOutputQueue = null;

		channelAudio = null;
		channelControl = null;
		channelTiming = null;
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// Locks the same monitor as the synchronized request handlers, so reset cannot interleave
		// with a request that is being handled.
		synchronized (this) {
			reset();
		}
		super.channelClosed(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		cachedChannelHandlerContext = ctx;
		// Overwritten on every request; sendVideoUpdateEvent parses this string to find where to
		// connect.
		remoteAddress = e.getRemoteAddress().toString();
		// The cast relies on an earlier pipeline stage having decoded the message into an
		// HttpRequest.
		HttpRequest request = (HttpRequest) e.getMessage();
		HttpMethod method = request.getMethod();
		Log.i("Handler Mirror", method.getName());
		// Runs on every request. When it fails, no HTTP response is written; only a
		// "license.expired" broadcast is sent.
		if (licensingService.shouldLaunch(context.getApplicationContext(), licensingService.get_FULL_LICENSE_URI())) {
			if (HttpMethod.POST.equals(method)) {
				this.httpPostReceived(ctx, request);
			} else if (HttpMethod.GET.equals(method)) {
				this.httpGetReceived(ctx, request);
			} else if (HttpMethod.PUT.equals(method)) {
				this.httpPutReceived(ctx, request);
			} else {
				// Methods with no handler here, such as OPTIONS, go on to the next upstream
				// handler.
				super.messageReceived(ctx, e);
			}
		} else {
			context.sendBroadcast(new Intent("license.expired"));
		}
	}

	private synchronized void httpGetReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i("AirPlayMirror Get", request.getUri());
		if (request.getUri().equals("/scrub")) {
			// TextUtils.equals treats two nulls as equal, so before any session ID is stored, a
			// request with no session header also matches.
			if (TextUtils.equals(X_Apple_Session_ID, request.getHeader("X-Apple-Session-ID"))) {
				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				if (activityBroadcastReceiver != null) {
					if (activityBroadcastReceiver.getGenericMediaPlayerActivity() != null) {
						// Both values are seconds strings; for example, a 125250 ms duration
						// becomes "125.25".
						String duration = getSecondsStringFromMs(activityBroadcastReceiver
								.getGenericMediaPlayerActivity().getDuration());
						String position = getSecondsStringFromMs(activityBroadcastReceiver
								.getGenericMediaPlayerActivity().getCurrentPosition());
						// A response is sent only when both values are known.
						if (duration == null || position == null) {
							NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
						} else {
							response.setHeader("Content-Type", "text/parameters");
							// For example, the body is "duration: 125.25\r\nposition: 3.0\r\n".
							// Content-Length is taken from the encoded byte count, not from the
							// string length.
							ChannelBuffer buffer = ChannelBuffers.copiedBuffer("duration: " + duration + "\r\n"
									+ "position: " + position + "\r\n", Charset.defaultCharset());
							response.addHeader("Content-Length", buffer.readableBytes());
							response.setContent(buffer);
							// Written directly, because sendHttpResponse can only send an empty
							// body.
							ctx.getChannel().write(response);
						}
					} else {
						NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
					}
				} else {
					NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
				}
			} else {
				// A session ID that differs from the stored one gets 400, even when the player is
				// available.
				NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.BAD_REQUEST);
			}
		} else if (request.getUri().equals("/playback-info")) {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		} else if (request.getUri().equals("/getProperty")) {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		} else if (request.getUri().equals("/server-info")) {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		} else {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}
	}

	/**
	 * Only /fp-setup is served; any other POST URI gets 501.
	 */
	private synchronized void httpPostReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i("AirPlayMirror Post", request.getUri());
		if (request.getUri().equals("/fp-setup")) {
			// The body is not read; an empty 200 is enough to move the handshake on.
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
		} else {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}

	}

	private synchronized void httpPutReceived(ChannelHandlerContext ctx, HttpRequest request) {
		Log.i("AirPlayHandler Put", request.getUri());
		if (request.getUri().equals("/setProperty")) {
			// Both branches return 501, so every PUT URI is refused the same way.
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		} else {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}

	}

	/**
	 * The sentinel value maps to null, which makes /scrub answer 500. Otherwise whole seconds and
	 * the millisecond remainder are joined; for example, 1500 gives sec 1 and ms 500, so 1 + 0.5
	 * returns "1.5".
	 */
	private String getSecondsStringFromMs(long milliSecond) {
		if (-9223372036854775807L == milliSecond) {
			return null;
		} else {
			long sec = (int) (milliSecond / 1000L);
			long ms = (int) (milliSecond % 1000L);
			return String.valueOf(sec + ms / 1000.0F);
		}
	}

	/**
	 * Takes the video URI and start position from either a binary plist body or text/parameters
	 * headers, chosen by Content-Type.
	 */
	private void postPlay(ChannelHandlerContext ctx, HttpRequest request) {
		if ("application/x-apple-binary-plist".equals(request.getHeader("Content-Type"))) {
			if (request.getHeader("X-Apple-Session-ID") != null) {
				// Stored so that later /scrub requests can be matched against this session.
				X_Apple_Session_ID = request.getHeader("X-Apple-Session-ID");
			}
			if (request.getHeader("X_Apple_Device_ID") != null) {
				X_Apple_Device_ID = request.getHeader("X_Apple_Device_ID");
			}
			NSDictionary dict = NetworkUtility.parseBinaryPlistData(request);
			// Null means the body could not be parsed as a dictionary, so the request gets 400.
			if (dict == null) {
				NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.BAD_REQUEST);
			} else {
				// A missing key gives the string "null", because String.valueOf of a null object
				// returns that text.
				videoUri = String.valueOf(dict.get("Content-Location"));
				try {
					// A missing or malformed Start-Position leaves the previous startPosition in
					// place.
					startPosition = Float.parseFloat(String.valueOf(dict.get("Start-Position")));
				} catch (Exception e) {

				}
				// The broadcast carries no extras; receivers read the URI and positions through
				// this handler's getters.
				context.sendBroadcast(new Intent("airplay.video.received.uri"));
				NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
			}
		} else if ("text/parameters".equals(request.getHeader("Content-Type"))) {
			videoUri = request.getHeader("Content-Location");
			// Converts seconds to milliseconds; here the URI comes from a header, not from the
			// body.
			setSeekPositionFromString(request.getHeader("Start-Position"));
		}
	}

	private void setSeekPositionFromString(String seconds) {
		// A null or unparsable value leaves seekPosition unchanged; "0.25" gives 250.
		if (seconds != null) {
			try {
				this.seekPosition = (long) (Float.parseFloat(seconds) * 1000);
			} catch (Exception e) {

			}
		}
	}

	public boolean isMuted() {
		return isMuted;
	}

	public String getVideoUri() {
		return videoUri;
	}

	public void setEmptyVideoUri() {
		videoUri = "";
	}

	public Long getSeekPosition() {
		// The primitive long is boxed on return.
		return seekPosition;
	}

	public void closeConnection() {
		// The stop broadcast and notification clearing happen only after a request has arrived;
		// the channel itself is not closed here.
		if (cachedChannelHandlerContext != null) {
			context.sendBroadcast(new Intent("airplay.stop"));
			AirTunesHandler.clearNotification(context.getApplicationContext());
		}
	}

	public float getStartPosition() {
		return startPosition;
	}

	/**
	 * Blocks the calling thread for the connect, the write and the close.
	 */
	public void sendVideoUpdateEvent(int event, String eventdata) {
		// Each call builds a fresh bootstrap with two new thread pools, released below once the
		// event is sent.
		clientBootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));

		clientBootstrap.setPipelineFactory(new ClientPipelineFactory());

		clientBootstrap.setOption("reuseAddress", true);
		clientBootstrap.setOption("child.tcpNoDelay", true);
		
		// remote address has the form "/host:port"; events go to the port after it
		String remoteAddressResp = getRemoteAddress();
		// The text between the leading slash and the last colon is the host, so an address ending
		// in ":7000" connects to port 7001.
		String ipAddress = remoteAddressResp.substring(1,remoteAddressResp.lastIndexOf(":"));
		int port = Integer.parseInt(remoteAddressResp.substring(remoteAddressResp.lastIndexOf(":")+1));
		// The connect is awaited, so the request is written once the channel is connected.
		ChannelFuture future = clientBootstrap.connect(new InetSocketAddress(ipAddress, port + 1)).awaitUninterruptibly();
		Channel channel = future.getChannel();

		// If the connect failed, nothing is sent, but the channel is still closed and its factory
		// released.
		if (channel.isConnected()) {
			// The body is the fixed XML plist from createApplePlist, sent as a POST to "event".
			HttpRequest httprequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "event");
			Log.i("Testing...", httprequest.getUri());
			ChannelBuffer buffer = ChannelBuffers.copiedBuffer(NetworkUtility.createApplePlist().toString(),
					Charset.defaultCharset());
			httprequest.addHeader("Content-Length", buffer.readableBytes());
			httprequest.setContent(buffer);
			// Waits for the write to finish so the close that follows cannot cut off the request.
			channel.write(httprequest).awaitUninterruptibly();
		}
		channel.close().awaitUninterruptibly();
		// Shuts down the two thread pools created for this call, so repeated calls do not pile up
		// threads.
		channel.getFactory().releaseExternalResources();
	}

	/**
	 * Final handler of the client pipeline; it discards the sender's reply.
	 */
	private static class EventResponseHandler extends SimpleChannelUpstreamHandler {

		public EventResponseHandler() {
			super();
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		}
	}

	private static class ClientPipelineFactory implements ChannelPipelineFactory {

		@Override
		public ChannelPipeline getPipeline() throws Exception {
			ChannelPipeline pipeline = Channels.pipeline();

			pipeline.addLast("codec", new HttpClientCodec());
			// Joins a chunked reply of up to 1048576 bytes into one message before the handler
			// sees it.
			pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
			pipeline.addLast("handler", new EventResponseHandler());

			return pipeline;
		}
	}

}
