/*
 * Rewrites a file in place. It reads the whole file into memory and appends four zero bytes unless
 * the file already ends with four. It then stores, in bytes 4 to 7, an offset computed from the
 * new length and writes the bytes back to the same path.
 */
package com.pelladex.print.exports;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

public class FixTiff 
{
	public void fixFile(File f) throws Exception
	{
		fixAll(f);
	}
	
	private void fixAll(File f) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i;
		byte[] b = new byte[256];
		FileInputStream fis = new FileInputStream(f);
		while ((i = fis.read(b)) != -1)
			baos.write(b,0,i);
		
		fis.close();
		baos.flush();
		b = baos.toByteArray();
		baos.close();
		
		//verifico che l'immagine termini con 0
		boolean okeof = true;
		// Only the last four bytes are checked, and the loop stops at the first non-zero one.
		for(int j = (b.length-4); j < b.length && okeof; j++)
		{
			okeof = (b[j] == 0);
		}
		if (!okeof)
		{
			byte[] padded = Arrays.copyOf(b,(b.length+4));
			padded[padded.length-4] = 0;
			padded[padded.length-3] = 0;
			padded[padded.length-2] = 0;
			padded[padded.length-1] = 0;
			b = padded;
		}
		
		//modifico l'offset che mi dice la posizione dell'inizio in tag
		int offset = (b.length - 4 - 2 - 14 * 12 );
		b[4] = (byte) ((offset & 0xFF000000) >> 24);
		b[5] = (byte) ((offset & 0x00FF0000) >> 16);
		b[6] = (byte) ((offset & 0x0000FF00) >>  8);
		b[7] = (byte) ((offset & 0x000000FF));
		
		f.delete();
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(b);
		fos.flush();
		fos.close();
	}
}
