/*
 * Builds the RTSP pipeline for each AirTunes connection. Requests are decoded and passed through
 * the service's shared execution handler and an exception logger to a handler created for that
 * connection, while responses go out through the encoder. The handler is stored on the service as
 * it is built, so the service holds the handler of the latest connection.
 */
package com.mm.TruAirPlay.Utility;

import com.mm.TruAirPlay.AirPlayLib.raop.rtsp.ExceptionLoggingHandler;
import com.mm.TruAirPlay.Handler.AirTunesHandler;
import com.mm.TruAirPlay.Service.AirTuneService;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.rtsp.RtspRequestDecoder;
import org.jboss.netty.handler.codec.rtsp.RtspResponseEncoder;

/**
 * The RTSP pipeline of each AirTunes connection, ending in a new AirTunesHandler that the service
 * keeps as its airtunesHandler.
 */
public class ChannelPipelineImplementationAirTune implements ChannelPipelineFactory {
	private static final int MAX_CONTENT_LENGTH = 4 * 1024 * 1024;
	private final AirTuneService service;
	private final String address;

	public ChannelPipelineImplementationAirTune(AirTuneService service, String address) {
		this.service = service;
		this.address = address;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		AirTunesHandler handler = new AirTunesHandler(service, address);
		service.airtunesHandler = handler;
		ChannelPipeline pipeline = Channels.pipeline();
		// The limits are 4096 bytes for the initial line, 8192 bytes for the headers and 4 MiB for
		// the body.
		pipeline.addLast("decoder", new RtspRequestDecoder(4096, 8192, MAX_CONTENT_LENGTH));
		pipeline.addLast("encoder", new RtspResponseEncoder());
		pipeline.addLast("executionHandler", service.executionHandler);
		pipeline.addLast("exceptionLogger", new ExceptionLoggingHandler());
		pipeline.addLast("handler", handler);
		return pipeline;
	}
}
