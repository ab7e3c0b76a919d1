/*
 * A last-resort upstream handler that logs any pipeline exception and closes the channel it came
 * from.
 */
package com.mm.TruAirPlay.AirPlayLib.raop.rtsp;

import android.util.Log;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Logs an exception raised in the pipeline and closes the channel it came from.
 */
public class ExceptionLoggingHandler extends SimpleChannelUpstreamHandler {
	private static final String TAG = "AirPlayPipeline";

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Log.w(TAG, "Closing " + e.getChannel() + " after an error", e.getCause());
		// The exception is not passed upstream, and closing the channel stops further events from
		// it.
		e.getChannel().close();
	}
}
