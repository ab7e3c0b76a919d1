/*
 * Each helper is static and keeps no state between calls. parseBinaryPlistData reads the request
 * content to its end, while parseTextParameters decodes it without moving the reader index.
 * sendHttpResponse writes a status-only response with no headers or body. The two plist builders
 * are separate: createApplePlist returns XML text for sendVideoUpdateEvent, while
 * generateXmlToPost writes a binary dictionary to a caller's stream.
 */
package com.mm.TruAirPlay.Handler;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * Static helpers for the AirPlay handlers. They parse and write plists, read text/parameters
 * bodies and send empty HTTP responses.
 */
public class NetworkUtility {

	public static NSDictionary parseBinaryPlistData(HttpRequest httpRequest) {
		ChannelBuffer buffer = httpRequest.getContent();
		// readBytes advances the reader index, so a second call on the same request sees an empty
		// body.
		byte[] postData = buffer.readBytes(buffer.readableBytes()).array();
		NSDictionary dictionary = null;
		try {
			// A body whose root is not a dictionary fails the cast; the exception is caught here
			// like a parse error, and null is returned.
			dictionary = (NSDictionary) PropertyListParser.parse(postData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dictionary;
	}

	/**
	 * Reads a text/parameters body, one "name: value" a line, into a map of names to values.
	 */
	public static Map<String, String> parseTextParameters(HttpRequest httpRequest) {
		Map<String, String> parameters = new HashMap<String, String>();
		// Lines may end in CRLF or LF, and the body is decoded as UTF-8 whatever charset the
		// request declares.
		for (String line : httpRequest.getContent().toString(Charset.forName("UTF-8")).split("\r?\n")) {
			int colon = line.indexOf(':');
			// Lines with no colon or an empty name are skipped. Splitting at the first colon lets
			// values contain colons, and a repeated name keeps its last value.
			if (colon > 0) {
				parameters.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return parameters;
	}

	public static void createBinaryPlistData(NSDictionary nns, OutputStream out) throws IOException {  
        // The stream is written but left open for the caller to close.
        PropertyListParser.saveAsBinary(nns, out);  
    }
	
	public static void sendHttpResponse(ChannelHandlerContext ctx, HttpResponseStatus status) {

		DefaultHttpResponse httpResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
		// The write is not awaited, and no Content-Length header is set.
		ctx.getChannel().write(httpResponse);
	}
	
	/**
	 * Builds a fixed plist with session 0 and state "playing"; callers turn it into a string with
	 * toString.
	 */
	public static StringBuilder createApplePlist(){
		final StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\r\n");
		sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">").append("\r\n");
		sb.append("<plist version=\"1.0\">").append("\r\n");
		sb.append("<dict>").append("\r\n");
		sb.append("<key>category</key>").append("\r\n");
		sb.append("<string>video</string>").append("\r\n");
		sb.append("<key>sessionID</key>").append("\r\n");
		sb.append("<integer>0</integer>").append("\r\n");
		sb.append("<key>state</key>").append("\r\n");
		sb.append("<string>playing</string>").append("\r\n");
		sb.append(" </dict>").append("\r\n");
		sb.append("\r\n");
		sb.append("</plist>");
		return sb;
		
	}
	
	/**
	 * Writes a binary dictionary with sessionID 13 to out and always returns null; write errors
	 * are printed, not thrown.
	 */
	public static String generateXmlToPost(OutputStream out){
		NSDictionary nns = new NSDictionary();  
		   nns.put("category", "video");  
		   nns.put("sessionID", 13L);   
		   nns.put("state", "playing");   
		  
		  try {
			createBinaryPlistData(nns, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}
}
