/*
 * Lays out the lines of a text file as pages of an RTF document in 10-point Courier. Each line's
 * four-character prefix gives its row, and its text from position 4 overlays a blank rowLen by
 * lenFile character grid. When a row number falls below the previous one, the grid becomes a page
 * and a new blank grid starts.
 */
package com.pelladex.print.exports;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.rtf.RtfWriter2;
import com.lowagie.text.rtf.style.RtfFont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class WordParser 
{
	private boolean primaPag =  true;
	
	public void parse(File input,File output,boolean rtvPattern,int rowLen,int lenFile) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(output);
		Document document = new Document();
		RtfWriter2.getInstance(document, fos);
		document.open();
		try (RandomAccessFile raf = new RandomAccessFile(input,"r"))
		{
			String linea = null;
			int rown = 0;
			// The first parsed row is at most 99, so it always opens a page.
			int rowp = 9999;
			//suppongo che il font sia un Courier
			RtfFont corpoFont = new RtfFont("Courier", 10);
			char[][] riga = null;
			while( (linea = raf.readLine()) != null )
			{
				if (linea.length() < 5 )
					continue;
				// For example, "0050ABC" sets row 5 directly, while "   2XYZ" moves two rows past
				// the previous one.
				if ( linea.startsWith("0"))
					rown = new Integer(linea.substring(0,3)).intValue();
				else
					rown += new Integer(linea.substring(3,4)).intValue();
				if(rown < rowp )
				{
					//aggiungo la pagina al documento
					staPage(document,corpoFont,riga);
					//creo la matrice che conterrà i valori della nuova pagina 
					riga = new char[rowLen][lenFile];
					for(int i = 0; i < riga.length; i++)
					{
						for ( int j = 0; j < riga[i].length;j++)
							riga[i][j] = ' ';
					}
				}
				riga = addRiga(linea.substring(4),riga,rown);
				rowp = rown;
			}
			staPage(document,corpoFont,riga);
			document.close();
			fos.close();
		}
	}
	
	private void staPage(Document document,RtfFont font,char[][] riga) throws Exception
	{
		if ( riga == null )
			return;
		// Every page except the first is preceded by a page break.
		if( primaPag )
			primaPag = false;
		else
			document.add(new Chunk("").setNewPage());
		for(int i = 0; i < riga.length; i++)
			document.add(new Paragraph(new String(riga[i]),font));
		return;
	}
	
	private char[][] addRiga(String string,char[][] riga,int rown)
	{
		char[] temp = string.toCharArray();
		// Only non-space characters are copied, so later lines can fill gaps. Text past lenFile is
		// dropped, and rown must lie between 1 and rowLen.
		for ( int i = 0; i < temp.length && i < riga[rown-1].length; i++)
			if ( temp[i] != ' ')
				riga[rown-1][i] = temp[i];
		return riga;
	}
}
