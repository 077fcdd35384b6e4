// STAND-IN: replaces com.sun.media.jai.codec.TIFFEncodeParam of the JAI codec, which no reachable
// registry serves. Only what IMGParser calls (Group 4 compression, extra pages); JAI.create of
// the stand-in reads them back.
package com.sun.media.jai.codec;

import java.util.Iterator;

public class TIFFEncodeParam {
	public static final int COMPRESSION_NONE = 1;
	public static final int COMPRESSION_GROUP4 = 4;

	private int compression = COMPRESSION_NONE;
	private Iterator<?> extraImages;

	public void setCompression(int compression) {
		this.compression = compression;
	}

	public int getCompression() {
		return compression;
	}

	public void setExtraImages(Iterator<?> extraImages) {
		this.extraImages = extraImages;
	}

	public Iterator<?> getExtraImages() {
		return extraImages;
	}
}
