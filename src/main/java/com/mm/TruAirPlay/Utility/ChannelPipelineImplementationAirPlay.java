/*
 * Builds a fresh Netty pipeline for every accepted AirPlay connection. Requests are decoded,
 * reassembled into one message and passed through the shared execution handler to a handler made
 * by createHandler, while responses leave through the encoder. Subclasses change only
 * createHandler, so the codec stages stay the same for video and mirroring.
 */
package com.mm.TruAirPlay.Utility;

import com.mm.TruAirPlay.Handler.AirPlayHandler;
import com.mm.TruAirPlay.Service.AirPlayService;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;

/**
 * The HTTP pipeline of each AirPlay video connection, ending in a new AirPlayHandler that the
 * service keeps as its airPlayHandler. The mirroring pipeline is the same around its own handler.
 */
public class ChannelPipelineImplementationAirPlay implements ChannelPipelineFactory {
	/**
	 * 4 * 1024 * 1024 = 4194304 bytes; the aggregator refuses a request body larger than this.
	 */
	private static final int MAX_CONTENT_LENGTH = 4 * 1024 * 1024;
	private final ExecutionHandler executionHandler;
	private AirPlayService service;

	public ChannelPipelineImplementationAirPlay(AirPlayService service, String address) {
		this(service.executionHandler);
		this.service = service;
	}

	protected ChannelPipelineImplementationAirPlay(ExecutionHandler executionHandler) {
		this.executionHandler = executionHandler;
	}

	protected ChannelHandler createHandler() {
		// Each new connection replaces the service's airPlayHandler, so the service always refers
		// to the handler of the latest connection.
		service.airPlayHandler = new AirPlayHandler(service.executorService, service.executionHandler, service);
		return service.airPlayHandler;
	}

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("decoder", new HttpRequestDecoder());
		pipeline.addLast("aggregator", new HttpChunkAggregator(MAX_CONTENT_LENGTH));
		pipeline.addLast("encoder", new HttpResponseEncoder());
		pipeline.addLast("executionHandler", executionHandler);
		pipeline.addLast("handler", createHandler());
		return pipeline;
	}
}
