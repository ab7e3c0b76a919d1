/*
 * Serves the HTTP side of an AirPlay video session on a Netty channel. messageReceived checks the
 * licence and then passes each request, by method, to a GET, POST or PUT routine that matches on
 * the URI. These routines store the session and device headers, the video URI, the start position
 * and the seek position in fields. They then send a broadcast intent, and receivers read the
 * values back through the public getters. sendVideoUpdateEvent opens a separate client connection
 * to the sender's port plus one, using the address stored by the latest messageReceived, so at
 * least one request must have arrived first. Closing the channel runs reset, which closes the
 * channel group and clears the audio-side handlers and channels.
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
import java.util.Map;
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

// Handles messages received on TCP port.
public class AirPlayHandler extends SimpleChannelUpstreamHandler {	
	private Context context = null;
	/**
	 * Set on every received request and never cleared; closeConnection only checks whether it is
	 * non-null.
	 */
	private ChannelHandlerContext cachedChannelHandlerContext = null;
	private AudioOutputQueue audioOutputQueue;
	/**
	 * Written on a Netty worker thread and read by sendVideoUpdateEvent on another thread, so it
	 * is volatile to make the latest value visible there.
	 */
	private volatile String remoteAddress;
	private ActivityBroadcastReceiver activityBroadcastReceiver = ActivityBroadcastReceiver.getInstance();
	LicensingService licensingService = LicensingService.getInstance();
	ClientBootstrap clientBootstrap = null;
	
	public ChannelHandler exceptionLoggingHandler = new ExceptionLoggingHandler();
	
	public ChannelHandler raopRtpDecodeHandler = new RaopRtpDecodeHandler();
	public ChannelHandler raopRtpEncodeHandler = new RaopRtpEncodeHandler();
	public ChannelHandler raopLoggingHandler = new RaopLoggingHandler();

	public ChannelHandler channelHandler;
	public ChannelHandler raopRetransmitHandler;
	public ChannelHandler raopTimingHandler;

	public ExecutionHandler executionHandler;

	public Channel channelAudio;
	public Channel channelControl;
	public Channel channelTiming;

	private ExecutorService executorService;

	/**
	 * Closed by every reset, including the one in the constructor.
	 */
	private final ChannelGroup channelGroup = new DefaultChannelGroup();

	private Cipher cipher;
	
	private boolean isMuted = false;
	private String videoUri = "";
	/**
	 * Written by POST /reverse, even with null when the header is absent, and by /play only when
	 * the header is present. GET /scrub compares against it.
	 */
	private String X_Apple_Session_ID;
	private String X_Apple_Device_ID;
	/**
	 * Seconds, taken from Start-Position of a binary-plist /play only; 0 when absent or
	 * unparseable.
	 */
	private float startPosition = 0f;
	/**
	 * Milliseconds. Written only by setSeekPositionFromString, which leaves the previous value in
	 * place on bad input.
	 */
	private long seekPosition;


	public AirPlayHandler(ExecutorService executorService, ExecutionHandler executionHandler, Context context) {

		try {
			// If the algorithm or padding is unavailable the exception is only printed and cipher
			// stays null.
			this.cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
		} catch (NoSuchAlgorithmException e) {
			// shouldn't happen, but nonetheless...
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			// shouldn't happen, but nonetheless...
			e.printStackTrace();
		}

		this.executorService = executorService;
		this.executionHandler = executionHandler;
		this.context = context;

		// Starts from the same cleared state that channelClosed restores.
		reset();
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	private void reset() {
		// The queue is closed before its reference is dropped, so its output stops rather than
		// being left open.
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
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
			throws Exception {

		// Uses the same monitor as the synchronized request routines, so a reset cannot interleave
		// with a request being handled.
		synchronized (this) {
			reset();
		}

		super.channelClosed(ctx, e);
	}

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {

		cachedChannelHandlerContext = ctx;
		// This connection's sender; sendVideoUpdateEvent derives the feedback host and port from it.
		remoteAddress = e.getRemoteAddress().toString();
		HttpRequest request = (HttpRequest) e.getMessage();
		HttpMethod method = request.getMethod();
		Log.i("Handler Airplay", method.getName());
		// When the check fails no HTTP response is written at all; the app only gets a
		// license.expired broadcast.
		if(licensingService.shouldLaunch(context.getApplicationContext(), licensingService.get_FULL_LICENSE_URI())) {
			if (HttpMethod.POST.equals(method)) 
			{
				httpPostReceived(ctx, request);
			} 
			else if (HttpMethod.GET.equals(method))
			{
				httpGetReceived(ctx, request);
			}
			else if (HttpMethod.PUT.equals(method))
			{
				httpPutReceived(ctx, request);
			}
			else {
				// Methods other than POST, GET and PUT are forwarded to the next upstream handler
				// unanswered here.
				super.messageReceived(ctx, e);
			}
		} else {
			context.sendBroadcast(new Intent("license.expired"));
		}
	}

	// Handle GET requests
	private synchronized void httpGetReceived(ChannelHandlerContext ctx, HttpRequest request)
	{
		Log.i("AirPlayHandler Get", request.getUri());
		// Exact match, so a GET /scrub carrying a query string falls through to the final 501.
		if(request.getUri().equals("/scrub")) { // Respond to scrub
			// Scrub is answered only when the session header matches the stored one.
			// TextUtils.equals treats two nulls as equal. A mismatch is answered 400.
			if(TextUtils.equals(X_Apple_Session_ID, request.getHeader("X-Apple-Session-ID"))) {
				HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
				if(activityBroadcastReceiver != null && activityBroadcastReceiver.getGenericMediaPlayerActivity() != null) {
					String gDuration = getSecondsStringFromMs(activityBroadcastReceiver.getGenericMediaPlayerActivity().getDuration());
					String gPosition = getSecondsStringFromMs(activityBroadcastReceiver.getGenericMediaPlayerActivity().getCurrentPosition());
					// Answered only when both values are known.
					if( gDuration != null && gPosition != null) {					
						response.setHeader("Content-Type", "text/parameters");
						// Times come from getSecondsStringFromMs; a duration of 125500 ms and a
						// position of 3000 ms give the body "duration: 125.5\r\nposition:
						// 3.0\r\n".
						ChannelBuffer buffer = ChannelBuffers.copiedBuffer("duration: "+ gDuration + "\r\nposition: " + gPosition + "\r\n", Charset.defaultCharset());
						// Content-Length is the byte count after encoding with the default
						// charset, not the character count.
						response.addHeader("Content-Length", buffer.readableBytes());
						response.setContent(buffer);
						// Written directly rather than through NetworkUtility because this
						// response carries a body.
						ctx.getChannel().write(response);
					}
					else {
						NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
					}
				} else {
					NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
				}
			} else {
				NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.BAD_REQUEST);
			}
		} else if(request.getUri().equals("/playback-info")) { // Send a 501 status for play-back info;
			// Every other GET URI is also answered 501 with no body.
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		} else if(request.getUri().equals("/getProperty")) {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		} else if(request.getUri().equals("/server-info")) {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}
		else
		{
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}
	}
	
	// Handle POST requests
	private synchronized void httpPostReceived(ChannelHandlerContext ctx, HttpRequest request)
	{
		Log.i("AirPlayHandler Post", request.getUri());
		// Stores both headers, overwriting earlier values even with null, then answers 101
		// Switching Protocols.
		if(request.getUri().equals("/reverse")) {
			X_Apple_Session_ID = request.getHeader("X-Apple-Session-ID");
			X_Apple_Device_ID  = request.getHeader("X-Apple-Device-ID");
			context.sendBroadcast(new Intent("airplay.airplay.received.reverse"));
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.SWITCHING_PROTOCOLS);	
		} else if(request.getUri().equals("/server-info")) {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		} else if(request.getUri().equals("/fp-setup")) {
			// Answered 200 with no body and nothing parsed from the request.
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
		} else if(request.getUri().equals("/play")) {
			postPlay(ctx, request);
		} else if(request.getUri().equals("/stop")) {
			context.sendBroadcast(new Intent("airplay.video.received.stop"));
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
		} else if(request.getUri().contains("/scrub")) { 
			String scrubPosition[] = request.getUri().split("\\?");
			if(scrubPosition.length > 1) {
				scrubPosition = scrubPosition[1].split("=");
				if(scrubPosition.length == 2) {				
					setSeekPositionFromString(scrubPosition[1]);
					context.sendBroadcast(new Intent("airplay.video.received.scrub"));
					NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
				}
				else {
					NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.BAD_REQUEST); 
				} 
			}
			else
			{
				NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.BAD_REQUEST);
			}
		} else if(request.getUri().contains("/rate")) { 
			String rateSeconds[] = request.getUri().split("\\?");
			if(rateSeconds.length > 1) {
				rateSeconds = rateSeconds[1].split("=");
				if(rateSeconds.length == 2) {
					setSeekPositionFromString(rateSeconds[1]);
				}
			}
			context.sendBroadcast(new Intent("airplay.video.received.rateChange"));
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
		} else {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}
	}
	
	private synchronized void httpPutReceived(ChannelHandlerContext ctx, HttpRequest request)
	{
		Log.i("AirPlayHandler Put", request.getUri());
		// Every PUT, /setProperty included, is answered 501.
		if(request.getUri().equals("/setProperty")) {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}
		else
		{
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.NOT_IMPLEMENTED);
		}
	}

	// Convert milliseconds to a string of seconds; null for an unknown time.
	private String getSecondsStringFromMs(long ms) {
		if(-9223372036854775807L == ms)
			return null;
		// Whole seconds plus the millisecond remainder as a fraction: 125500 gives 125 + 0.5, i.e.
		// "125.5", and -1500 gives -1 + -0.5, i.e. "-1.5".
		return String.valueOf((int)(ms/1000L) +(int)(ms%1000L)/1000.0f);
	}
	
	// Handle HTTP POST for AirPlay VIDEO
	private void postPlay(ChannelHandlerContext ctx, HttpRequest request) {
		// Compared for exact equality, so a Content-Type with an added parameter such as a charset
		// ends in 415.
		if("application/x-apple-binary-plist".equals(request.getHeader("Content-Type"))) {
			if(request.getHeader("X-Apple-Session-ID") != null) {
				X_Apple_Session_ID = request.getHeader("X-Apple-Session-ID");	
			}
			if(request.getHeader("X-Apple-Device-ID") != null) {
				X_Apple_Device_ID = request.getHeader("X-Apple-Device-ID");	
			}		
			
			// A null dictionary is answered 400 and no fields are changed.
			NSDictionary rootDict = NetworkUtility.parseBinaryPlistData(request);
			/* If no dictionary, then send a bad request response */
			if(rootDict == null) {
				NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.BAD_REQUEST);
			}
			else
			{
				// If the entry is absent and get returns null, String.valueOf stores the text
				// "null" rather than a null reference.
				videoUri = String.valueOf(rootDict.get("Content-Location"));
	 
				try {
					// A missing or unparseable Start-Position starts the video from its beginning.
					startPosition = Float.parseFloat(String.valueOf(rootDict.get("Start-Position")));
				} catch (Exception e) {
					startPosition = 0f;
				}
								
				context.sendBroadcast(new Intent("airplay.video.received.uri"));
				NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
			}
		} else if("text/parameters".equals(request.getHeader("Content-Type"))) {
			// In this branch Start-Position goes to seekPosition in milliseconds, not to
			// startPosition, which keeps whatever an earlier /play left. A missing
			// Content-Location makes videoUri null.
			Map<String, String> parameters = NetworkUtility.parseTextParameters(request);
			videoUri = parameters.get("Content-Location");
			setSeekPositionFromString(parameters.get("Start-Position"));
			context.sendBroadcast(new Intent("airplay.video.received.uri"));
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.OK);
		} else {
			NetworkUtility.sendHttpResponse(ctx, HttpResponseStatus.UNSUPPORTED_MEDIA_TYPE);
		}
		
	}

	private void setSeekPositionFromString(String rate)
	{
		if(rate != null) {
			try {
				// "12.5" gives 12500. Null input or a parse failure leaves seekPosition unchanged,
				// and the exception is dropped.
				seekPosition = (long) (Float.parseFloat(rate)*1000f);
			} catch(Exception e) {}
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
	
	/**
	 * The long field is autoboxed, so the result is never null.
	 */
	public Long getSeekPosition() {
		return seekPosition;
	}
	
	public void closeConnection() {
		// Because the cached context is never cleared, this broadcasts airplay.stop and clears the
		// notification whenever any request has been received since construction.
		if(cachedChannelHandlerContext != null) {
			context.sendBroadcast(new Intent("airplay.stop"));
			AirTunesHandler.clearNotification(context.getApplicationContext());
		}
	}

	public float getStartPosition() {
		return startPosition;
	}
	
	/**
	 * Accepts and discards any response to the feedback POST, so replies are consumed without
	 * being acted on.
	 */
	private static class EventResponseHandler extends SimpleChannelUpstreamHandler {		 
        public EventResponseHandler() {
            super();
        }
 
        @Override
        public void messageReceived(ChannelHandlerContext ctx,
                MessageEvent e) throws Exception {
          
        }
    }
	
	 private static class ClientPipelineFactory implements ChannelPipelineFactory {
	        @Override
	        public ChannelPipeline getPipeline() throws Exception {
	            ChannelPipeline pipeline = Channels.pipeline();
	 
	            pipeline.addLast("codec", new HttpClientCodec());
	            // Joins a chunked response into one message of at most 1048576 bytes before it
	            // reaches the handler.
	            pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
	            pipeline.addLast("handler", new EventResponseHandler());
	            return pipeline;
	        }
	    }
	 
	 /**
	  * Sends feedback event to the port after the remote client's port.
	  */
	 public void sendVideoUpdateEvent(int duration, String host) {
		 // Each call builds a new bootstrap with its own thread pools, released below once the
		 // event is sent.
		 clientBootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
		 clientBootstrap.setPipelineFactory(new ClientPipelineFactory());
		 clientBootstrap.setOption("reuseAddress", true);
		 clientBootstrap.setOption("child.tcpNoDelay", true);

		 String remoteAddress = getRemoteAddress();
		 // remoteAddress is in InetSocketAddress.toString form: the first character is dropped and
		 // the text is split at the last colon. A sender on port 51234 gives a feedback port of
		 // 51235.
		 String host_ip = remoteAddress.substring(1, remoteAddress.lastIndexOf(":"));
		 int feedback_port = (Integer.parseInt(remoteAddress.substring(remoteAddress.lastIndexOf(":")+1)))+1;
		 // Called off the UI thread, so the connect is awaited before the request is written.
		 ChannelFuture future = clientBootstrap.connect(new InetSocketAddress(host_ip, feedback_port)).awaitUninterruptibly();
		 Channel channel = future.getChannel();
		 // If the connect failed nothing is sent, but the channel is still closed and the
		 // resources are still released below.
		 if(channel.isConnected()) {
			HttpRequest request = new DefaultHttpRequest(
					HttpVersion.HTTP_1_1, HttpMethod.POST, "event");
			Log.i("Testing...", request.getUri());
			// The body is the text form of the plist built by NetworkUtility, encoded with the
			// default charset.
			ChannelBuffer buffer = ChannelBuffers.copiedBuffer(NetworkUtility.createApplePlist().toString(), Charset.defaultCharset());
			request.addHeader("Content-Length", buffer.readableBytes());
			request.setContent(buffer);
			channel.write(request).awaitUninterruptibly();
		 }
		 channel.close().awaitUninterruptibly();
		 // Shuts down the two cached thread pools created for this call's bootstrap; the channel's
		 // factory is the one passed to that bootstrap.
		 channel.getFactory().releaseExternalResources();
	 }
}
