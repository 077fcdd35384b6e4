/*
 * STAND-IN of the IBM i host (jt400, com.ibm.as400.access): splits a spooled file's text into pages
 * and rows and draws a page as the host's image transforms would give it: a plain black on white
 * A4 page at 100 dpi, as GIF or as a single-page TIFF with Group 4 (CCITT T.6) compression laid
 * out like the host's (strips first, then a 14-entry directory at the end of the file).
 */
package com.ibm.as400.access;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Turns a spooled file's text into page images. pages splits the text on form feeds and skips an
 * empty first or last piece. Rows are numbered from 1, and a lone carriage return keeps the same
 * row number so that the next text overprints that row. render lays the non-blank characters on a
 * grid of pageLength rows by pageWidth columns in a bilevel image. The page is landscape when the
 * columns exceed 1.5 times the rows, so 132 columns by 66 rows stays portrait. GIF comes straight
 * from ImageIO. TIFF is written by ImageIO with CCITT T.6, then hostTiff lays it out again with
 * the strips first and the directory last.
 */
class PageRenderer {

	/** Pages of {row number, text}; an overprinted row repeats the number of the row before. */
	static List<List<String[]>> pages(String text) {
		List<List<String[]>> pages = new ArrayList<List<String[]>>();
		String[] pp = text.split("\f", -1);
		for (int i = 0; i < pp.length; i++) {
			String p = pp[i];
			if (p.isEmpty() && (i == 0 || i == pp.length - 1))
				continue;
			List<String[]> rows = new ArrayList<String[]>();
			StringBuilder cur = new StringBuilder();
			int row = 1;
			for (int j = 0; j < p.length(); j++) {
				char c = p.charAt(j);
				if (c == '\r' || c == '\n') {
					rows.add(new String[] { "" + row, cur.toString() });
					cur.setLength(0);
					if (c == '\r' && j + 1 < p.length() && p.charAt(j + 1) == '\n')
						j++;
					else if (c == '\r')
						continue;
					row++;
				} else
					cur.append(c);
			}
			if (cur.length() > 0)
				rows.add(new String[] { "" + row, cur.toString() });
			pages.add(rows);
		}
		return pages;
	}

	static byte[] render(List<String[]> page, int rows, int cols, boolean gif) throws IOException {
		boolean landscape = cols > rows * 1.5;
		int w = landscape ? 1169 : 827, h = landscape ? 827 : 1169, margin = 20;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		float cellW = (w - 2f * margin) / Math.max(cols, 1), cellH = (h - 2f * margin) / Math.max(rows, 1);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(4, (int) Math.min(cellH, cellW / 0.6f))));
		for (String[] r : page) {
			String t = r[1];
			for (int c = 0; c < t.length(); c++)
				if (t.charAt(c) != ' ')
					g.drawString(t.substring(c, c + 1), margin + c * cellW, margin + Integer.parseInt(r[0]) * cellH - cellH / 5);
		}
		g.dispose();
		if (gif) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "gif", out);
			return out.toByteArray();
		}
		return hostTiff(g4(img));
	}

	private static byte[] g4(BufferedImage img) throws IOException {
		ImageWriter wr = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam p = wr.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionType("CCITT T.6");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			wr.setOutput(ios);
			wr.write(null, new IIOImage(img, null, null), p);
		}
		wr.dispose();
		return out.toByteArray();
	}

	/** Lays the TIFF written by ImageIO out again: header, strips, arrays, then the directory. */
	private static byte[] hostTiff(byte[] src) {
		ByteBuffer in = ByteBuffer.wrap(src).order(src[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		int ifd = in.getInt(4), n = in.getShort(ifd) & 0xFFFF;
		long[] width = null, height = null, offsets = null, counts = null, rps = null, photo = null;
		for (int i = 0; i < n; i++) {
			int e = ifd + 2 + i * 12, tag = in.getShort(e) & 0xFFFF, type = in.getShort(e + 2), count = in.getInt(e + 4);
			int size = type == 3 ? 2 : 4, at = count * size > 4 ? in.getInt(e + 8) : e + 8;
			long[] v = new long[count];
			for (int j = 0; j < count; j++)
				v[j] = type == 3 ? in.getShort(at + j * 2) & 0xFFFF : in.getInt(at + j * 4) & 0xFFFFFFFFL;
			if (tag == 256) width = v;
			if (tag == 257) height = v;
			if (tag == 262) photo = v;
			if (tag == 273) offsets = v;
			if (tag == 278) rps = v;
			if (tag == 279) counts = v;
		}
		int strips = offsets.length;
		ByteBuffer out = ByteBuffer.allocate(src.length + 400 + strips * 8).order(ByteOrder.BIG_ENDIAN);
		out.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(0);
		long[] newOffsets = new long[strips];
		for (int i = 0; i < strips; i++) {
			newOffsets[i] = out.position();
			out.put(src, (int) offsets[i], (int) counts[i]);
		}
		if (out.position() % 2 != 0)
			out.put((byte) 0);
		int offAt = out.position();
		if (strips > 1) {
			for (long o : newOffsets) out.putInt((int) o);
			for (long c : counts) out.putInt((int) c);
		}
		int resAt = out.position();
		out.putInt(100).putInt(1).putInt(100).putInt(1);
		int dir = out.position();
		out.putInt(4, dir);
		out.putShort((short) 14);
		entry(out, 254, 4, 1, 0);
		entry(out, 256, 4, 1, width[0]);
		entry(out, 257, 4, 1, height[0]);
		entry(out, 258, 3, 1, 1);
		entry(out, 259, 3, 1, 4);
		entry(out, 262, 3, 1, photo == null ? 0 : photo[0]);
		entry(out, 266, 3, 1, 1);
		entry(out, 273, 4, strips, strips > 1 ? offAt : newOffsets[0]);
		entry(out, 277, 3, 1, 1);
		entry(out, 278, 4, 1, rps == null ? height[0] : rps[0]);
		entry(out, 279, 4, strips, strips > 1 ? offAt + strips * 4 : counts[0]);
		entry(out, 282, 5, 1, resAt);
		entry(out, 283, 5, 1, resAt + 8);
		entry(out, 296, 3, 1, 2);
		out.putInt(0);
		byte[] b = new byte[out.position()];
		out.flip();
		out.get(b);
		return b;
	}

	private static void entry(ByteBuffer out, int tag, int type, int count, long value) {
		out.putShort((short) tag).putShort((short) type).putInt(count);
		if (type == 3)
			out.putShort((short) value).putShort((short) 0);
		else
			out.putInt((int) value);
	}
}
