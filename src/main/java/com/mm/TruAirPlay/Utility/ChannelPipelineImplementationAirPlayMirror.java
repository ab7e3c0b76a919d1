/*
 * Reuses the AirPlay pipeline stages and swaps in AirPlayMirrorHandler, storing each new handler
 * on the mirror service, so the service holds the latest connection's handler.
 */
package com.mm.TruAirPlay.Utility;

import com.mm.TruAirPlay.Handler.AirPlayMirrorHandler;
import com.mm.TruAirPlay.Service.AirPlayMirrorService;

import org.jboss.netty.channel.ChannelHandler;

/**
 * The AirPlay HTTP pipeline around a new AirPlayMirrorHandler, kept as the service's
 * airPlayMirrorHandler.
 */
public class ChannelPipelineImplementationAirPlayMirror extends ChannelPipelineImplementationAirPlay {
	private final AirPlayMirrorService service;

	public ChannelPipelineImplementationAirPlayMirror(AirPlayMirrorService service, String address) {
		// The parent's service field stays null on this path; createHandler below is overridden,
		// so that field is never read.
		super(service.executionHandler);
		this.service = service;
	}

	@Override
	protected ChannelHandler createHandler() {
		service.airPlayMirrorHandler = new AirPlayMirrorHandler(service.executorService, service.executionHandler,
				service);
		return service.airPlayMirrorHandler;
	}
}
