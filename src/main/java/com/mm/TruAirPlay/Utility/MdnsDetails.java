/*
 * Builds the fixed TXT pairs published with the RAOP service once, when the class loads, and
 * exposes them read-only.
 */
package com.mm.TruAirPlay.Utility;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The TXT records the receiver advertises by mDNS.
 */
public class MdnsDetails {
	/**
	 * RAOP: stereo 44100 Hz 16-bit ALAC (cn=1), RSA-encrypted AES (et=1), metadata as text,
	 * artwork and progress (md=0,1,2), UDP transport, no password.
	 */
	public static final Map<String, String> AirtunesServiceProperties;

	static {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("txtvers", "1");
		properties.put("ch", "2");
		properties.put("sr", "44100");
		properties.put("ss", "16");
		properties.put("cn", "1");
		properties.put("et", "1");
		properties.put("md", "0,1,2");
		properties.put("tp", "UDP");
		properties.put("pw", "false");
		properties.put("sv", "false");
		properties.put("da", "true");
		properties.put("vn", "3");
		// Wrapped read-only so no caller can change what later advertisements publish; put on it
		// throws UnsupportedOperationException.
		AirtunesServiceProperties = Collections.unmodifiableMap(properties);
	}
}
