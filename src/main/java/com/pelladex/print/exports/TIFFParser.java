/*
 * Writes each page of a spooled file as a separate TIFF file and returns the files in page order,
 * without merging them. Every page is selected and read whole. It is saved under filePC's path
 * minus its last four characters, followed by the page number.
 */
package com.pelladex.print.exports;

import com.ibm.as400.access.PrintObjectPageInputStream;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class TIFFParser
{
	//attributi
	private static final long serialVersionUID = 1L;
	
	public static File[] getTIF(SpooledFile trans,File filePC) throws Exception
	{
		Vector files = new Vector();
		PrintParameterList printParms = new PrintParameterList();
		
		printParms.setParameter(-8,
                "/QSYS.LIB/QWPTIFFG4.WSCST");
		printParms.setParameter(65,"*WSCST");
		printParms.setParameter(216,  "*ABSOLUTE");
		printParms.setParameter(212,"*A4");
		
		PrintObjectPageInputStream spooledFileIS_ = trans.getPageInputStream(printParms);
		try
		{
			for(int i = 1; i<=spooledFileIS_.getNumberOfPages(); i++)
			{
				boolean pageSelected = spooledFileIS_.selectPage(i);
				// A page that can't be selected or is empty stops the loop with IOException, and
				// files already written stay on disk.
				if ( !pageSelected )
					throw new IOException();
				int bytesAvailable = spooledFileIS_.available();
				if ( bytesAvailable == 0 )
					throw new IOException();
				byte [] imageData = new byte [bytesAvailable];
				// read may give back fewer bytes than asked: readNBytes repeats it until the page is read
				int letti = spooledFileIS_.readNBytes(imageData, 0, bytesAvailable);
				//creo i file di appoggio x la suddivisione per pagina
				String pattern = filePC.toString().substring(0,filePC.toString().length()-4);
				// Pages are numbered from 1, so "out.tif" yields out1.tif, out2.tif and so on. A
				// file already at that name is replaced.
				File pageFile = new File(new StringBuffer(pattern).append(Integer.toString(i)).append(".tif").toString());
				files.add(pageFile);
				if ( pageFile.exists() )
					pageFile.delete();
				FileOutputStream fos = new FileOutputStream(pageFile);
				fos.write(imageData, 0, letti);
				fos.flush();
				fos.close();	
			}
		}
		finally
		{
			spooledFileIS_.close();
		}
		File[] ft = new File[files.size()];
		files.copyInto(ft);
	    return ft;
	}
}
