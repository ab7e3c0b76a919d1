/*
 * Decodes each UDP datagram's 12-byte RTP header into a RaopRtpPacket whose payload is the rest of
 * the datagram. It sits first in each UDP pipeline that AirTunesHandler builds.
 */
package com.mm.TruAirPlay.AirPlayLib.raop;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Turns each datagram into a RaopRtpPacket; a datagram shorter than an RTP header is dropped.
 */
public class RaopRtpDecodeHandler extends OneToOneDecoder {
	private static final int HEADER_LENGTH = 12;

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof ChannelBuffer)) {
			// Anything that is not a buffer passes through unchanged.
			return msg;
		}
		ChannelBuffer buffer = (ChannelBuffer) msg;
		if (buffer.readableBytes() < HEADER_LENGTH) {
			// Returning null from a OneToOneDecoder forwards nothing, so the datagram is dropped.
			return null;
		}
		int index = buffer.readerIndex();
		// Byte 1 holds the marker in its top bit and the payload type in its low seven bits; for
		// example, 0xE0 gives a marker of true and a type of 0x60.
		byte second = buffer.getByte(index + 1);
		// The sequence number (bytes 2-3) and timestamp (bytes 4-7) are read unsigned, and bytes
		// 8-11 are skipped; the payload is a slice sharing the datagram's memory.
		return new RaopRtpPacket((second & 0x80) != 0, second & 0x7f, buffer.getUnsignedShort(index + 2),
				buffer.getUnsignedInt(index + 4), buffer.slice(index + HEADER_LENGTH, buffer.readableBytes() - HEADER_LENGTH));
	}
}
