/*
 * Checks NetworkUtility.parseBinaryPlistData on a Netty POST /play request whose content is set to
 * given bytes. A binary plist dictionary comes back with its values, while a plist array or plain
 * text gives null rather than an exception.
 */
package com.mm.TruAirPlay.Handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.junit.Test;

public class NetworkUtilityTest {

	private static HttpRequest post(byte[] body) {
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/play");
		request.setContent(ChannelBuffers.wrappedBuffer(body));
		return request;
	}

	@Test
	public void parsesBinaryPlistDictionaryBody() throws Exception {
		NSDictionary sent = new NSDictionary();
		sent.put("Content-Location", "http://127.0.0.1:8000/movie.mp4");
		sent.put("Start-Position", 0.25);

		NSDictionary parsed = NetworkUtility.parseBinaryPlistData(post(BinaryPropertyListWriter.writeToArray(sent)));

		assertEquals("http://127.0.0.1:8000/movie.mp4", parsed.get("Content-Location").toString());
		// The real 0.25 prints as 0.25, and the string keeps its exact text.
		assertEquals("0.25", parsed.get("Start-Position").toString());
	}

	@Test
	public void bodyThatIsNotADictionaryGivesNull() throws Exception {
		NSArray array = new NSArray(new NSString("not a dictionary"));
		assertNull(NetworkUtility.parseBinaryPlistData(post(BinaryPropertyListWriter.writeToArray(array))));
		// Bytes that are not a plist at all also give null.
		assertNull(NetworkUtility.parseBinaryPlistData(post("plain text".getBytes("UTF-8"))));
	}
}
