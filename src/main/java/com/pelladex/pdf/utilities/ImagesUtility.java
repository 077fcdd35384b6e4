/*
 * Turns SWT image data a quarter turn by building a new ImageData with width and height swapped,
 * then copying each source row pixel by pixel.
 */
package com.pelladex.pdf.utilities;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;

public class ImagesUtility {

	/**
	 * The image turned a quarter: SWT.RIGHT clockwise, otherwise (SWT.LEFT) anticlockwise. Pixels,
	 * alpha and the transparent pixel are kept.
	 */
	public static ImageData rotate(ImageData src, int direction) {
		int w = src.width;
		int h = src.height;
		ImageData dest = new ImageData(h, w, src.depth, src.palette);
		dest.transparentPixel = src.transparentPixel;
		dest.alpha = src.alpha;
		boolean alpha = src.alphaData != null;
		int[] pixels = new int[w];
		byte[] alphas = new byte[w];
		for (int y = 0; y < h; y++) {
			src.getPixels(0, y, w, pixels, 0);
			if (alpha) {
				src.getAlphas(0, y, w, alphas, 0);
			}
			for (int x = 0; x < w; x++) {
				// With w=3 and h=2, source pixel (0,0) goes to (1,0) for SWT.RIGHT and to (0,2)
				// for any other direction.
				int dx = (direction == SWT.RIGHT) ? h - 1 - y : y;
				int dy = (direction == SWT.RIGHT) ? x : w - 1 - x;
				dest.setPixel(dx, dy, pixels[x]);
				if (alpha) {
					// The mask turns the signed byte back into 0-255.
					dest.setAlpha(dx, dy, alphas[x] & 0xFF);
				}
			}
		}
		return dest;
	}
}
