/*
 * Encodes a RaopRtpPacket into a 12-byte RTP header followed by its payload, the reverse of
 * RaopRtpDecodeHandler. Other message types pass unchanged.
 */
package com.mm.TruAirPlay.AirPlayLib.raop;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Writes a RaopRtpPacket as a datagram: the RTP header (version 2) and its payload.
 */
public class RaopRtpEncodeHandler extends OneToOneEncoder {
	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		if (!(msg instanceof RaopRtpPacket)) {
			return msg;
		}
		RaopRtpPacket packet = (RaopRtpPacket) msg;
		ChannelBuffer header = ChannelBuffers.buffer(12);
		// 0x80 means version 2, with no padding, no extension and no CSRC entries.
		header.writeByte(0x80);
		// Packs the marker and type back into one byte, as the decoder splits them.
		header.writeByte((packet.marker ? 0x80 : 0) | packet.payloadType);
		header.writeShort(packet.sequence);
		// The cast keeps the low 32 bits of the unsigned timestamp.
		header.writeInt((int) packet.timestamp);
		// The SSRC is always written as zero.
		header.writeInt(0);
		// The header and payload are joined without copying the payload.
		return ChannelBuffers.wrappedBuffer(header, packet.payload);
	}
}
