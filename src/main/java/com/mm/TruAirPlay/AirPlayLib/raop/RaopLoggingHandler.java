/*
 * An upstream pass-through that logs the payload type, sequence number and sender of each decoded
 * RTP packet.
 */
package com.mm.TruAirPlay.AirPlayLib.raop;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Logs each RTP packet that passes, then hands it on.
 */
public class RaopLoggingHandler extends SimpleChannelUpstreamHandler {
	private static final String TAG = "RaopRtp";

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// Other message types pass on without being logged.
		if (e.getMessage() instanceof RaopRtpPacket) {
			RaopRtpPacket packet = (RaopRtpPacket) e.getMessage();
			Log.d(TAG, "type " + packet.payloadType + " seq " + packet.sequence + " from " + e.getRemoteAddress());
		}
		// Every message goes on to the next handler, logged or not.
		super.messageReceived(ctx, e);
	}
}
