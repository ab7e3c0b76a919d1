/*
 * An immutable value carrying one RTP packet between the decode, logging and audio handlers.
 */
package com.mm.TruAirPlay.AirPlayLib.raop;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * An RTP packet of a RAOP stream: the marker and payload type, sequence number, timestamp and
 * the payload that follows the 12-byte header.
 */
public class RaopRtpPacket {
	/**
	 * Only packets of this type are decrypted and played by AudioHandler; others are dropped
	 * there.
	 */
	public static final int PAYLOAD_TYPE_AUDIO = 0x60;

	public final boolean marker;
	public final int payloadType;
	/**
	 * Unsigned 16 bits, from 0 to 65535.
	 */
	public final int sequence;
	/**
	 * Unsigned 32 bits, held in a long so it stays non-negative.
	 */
	public final long timestamp;
	/**
	 * A slice that shares the received datagram's memory.
	 */
	public final ChannelBuffer payload;

	public RaopRtpPacket(boolean marker, int payloadType, int sequence, long timestamp, ChannelBuffer payload) {
		this.marker = marker;
		this.payloadType = payloadType;
		this.sequence = sequence;
		this.timestamp = timestamp;
		this.payload = payload;
	}
}
