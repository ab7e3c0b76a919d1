/*
 * Parses a DMAP-tagged body once, in the constructor, recursing into containers within their own
 * bounds. Any field whose tag is absent stays null, or 0 for the rating.
 */
package com.mm.TruAirPlay.AirPlayLib.daap;

import java.nio.charset.Charset;

/**
 * The track described by a DMAP-tagged body: each tag is four letters, a 32-bit length and its
 * data. Containers ("mlit", "mlcl", ...) are walked into; minm, asar, asal and asur are kept.
 */
public class DAAPEntry {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String itemName;
	private String songArtist;
	private String songAlbum;
	private int songUserrating;

	public DAAPEntry(byte[] data) {
		parse(data, 0, data.length);
	}

	private void parse(byte[] data, int offset, int end) {
		// Stops once fewer than 8 bytes remain for a header, so trailing bytes are ignored.
		while (offset + 8 <= end) {
			String tag = new String(data, offset, 4, UTF8);
			// The length is big-endian; a top bit set makes it negative.
			int length = ((data[offset + 4] & 0xff) << 24) | ((data[offset + 5] & 0xff) << 16)
					| ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
			int start = offset + 8;
			// A negative length, or one running past the enclosing container, ends parsing at this
			// level while keeping the fields already found.
			if (length < 0 || start + length > end) {
				return;
			}
			if (tag.equals("minm")) {
				itemName = new String(data, start, length, UTF8);
			} else if (tag.equals("asar")) {
				songArtist = new String(data, start, length, UTF8);
			} else if (tag.equals("asal")) {
				songAlbum = new String(data, start, length, UTF8);
			} else if (tag.equals("asur") && length > 0) {
				// Only the last byte of asur is kept; for example, a one-byte value of 100 gives a
				// rating of 100.
				songUserrating = data[start + length - 1] & 0xff;
			} else if (tag.startsWith("ml")) {
				parse(data, start, start + length);
			}
			// Moves to the next sibling whether or not the tag was used.
			offset = start + length;
		}
	}

	public String getItemName() {
		return itemName;
	}

	public String getSongArtist() {
		return songArtist;
	}

	public String getSongAlbum() {
		return songAlbum;
	}

	public int getSongUserrating() {
		return songUserrating;
	}
}
