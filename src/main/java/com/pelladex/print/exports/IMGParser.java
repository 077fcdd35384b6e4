/*
 * Turns every page of a spooled file into a GIF or TIFF image file and returns the files written.
 * getTIF selects each page through the page stream, reads its bytes and writes them to a per-page
 * file. Pages of a multi-page TIFF go to the temporary directory. Those pages are patched with
 * FixTiff and merged by pasteTiff into filePC, and the page files are then deleted, so the caller
 * gets that single file.
 */
package com.pelladex.print.exports;

import com.ibm.as400.access.PrintObjectPageInputStream;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.pelladex.pdf.enumerations.PrintImageType;

import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

public class IMGParser
{
	//attributi
	private static final long serialVersionUID = 1L;
	
	public static File[] getTIF(SpooledFile trans,File filePC,PrintImageType type) throws Exception
	{
		Vector<File> files = new Vector<File>();
		PrintParameterList printParms = new PrintParameterList();
		
		if( type == PrintImageType.GIF )
			printParms.setParameter(-8,"/QSYS.LIB/QWPGIF.WSCST");
		if( type == PrintImageType.TIFF )
			printParms.setParameter(-8,"/QSYS.LIB/QWPTIFFG4.WSCST");
		printParms.setParameter(65,"*WSCST");
		printParms.setParameter(216,  "*ABSOLUTE");
		printParms.setParameter(212,"*A4");
		PrintObjectPageInputStream spooledFileIS_ = trans.getPageInputStream(printParms);
		try
		{
			String pattern = null;	
			// Multi-page TIFF pages get temporary names built from the current time in
			// milliseconds. Otherwise the base name is filePC's path minus its last four
			// characters, which assumes a four-character extension such as ".gif".
			if ( type == PrintImageType.TIFF && spooledFileIS_.getNumberOfPages() > 1 )
				pattern = System.getProperty("java.io.tmpdir") + File.separator + new Long((new Date()).getTime()) + "velaPDFTIFF";
			else
				pattern = filePC.toString().substring(0,filePC.toString().length()-4);
		
			// Pages are numbered from 1. A page that can't be selected or reports no bytes aborts
			// with IOException after the stream is closed, and files already written stay on disk.
			for(int i = 1; i<=spooledFileIS_.getNumberOfPages(); i++)
			{
				boolean pageSelected = spooledFileIS_.selectPage(i);
				if ( !pageSelected )
					throw new IOException();
				// The selected page is taken as whatever available() reports.
				int bytesAvailable = spooledFileIS_.available();
				if ( bytesAvailable == 0 )
					throw new IOException();
				byte [] imageData = new byte [bytesAvailable];
				// read may give back fewer bytes than asked: readNBytes repeats it until the page is read
				int letti = spooledFileIS_.readNBytes(imageData, 0, bytesAvailable);
				// Page 1 takes the bare base name and page i the base plus i-1. For base
				// "out\doc", three GIF pages become doc.gif, doc1.gif and doc2.gif.
				File pageFile = null;
				//creo i file di appoggio x la suddivisione per pagina
				if(type == PrintImageType.GIF && i > 1 )
					pageFile = new File(new StringBuffer(pattern).append(Integer.toString(i-1)).append(".gif").toString());
				else if (type == PrintImageType.TIFF && i > 1 )
					pageFile = new File(new StringBuffer(pattern).append(Integer.toString(i-1)).append(".tif").toString());		
				else if (type == PrintImageType.GIF && i == 1 )
					pageFile = new File(new StringBuffer(pattern).append(".gif").toString());
				else if (type == PrintImageType.TIFF && i == 1 )
					pageFile = new File(new StringBuffer(pattern).append(".tif").toString());
				files.add(pageFile);
			
				// A file already at that name is removed and replaced.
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
		// Only multi-page TIFF output is merged. A FixTiff failure on one page is printed, and the
		// merge still runs.
		if ( type == PrintImageType.TIFF && ft.length > 1 )
		{
			FixTiff fx = new FixTiff();
			for ( int j = 0; j < ft.length; j++)
			{
				try
				{
					fx.fixFile(ft[j]);
				}
				catch ( Exception e)
				{
					e.printStackTrace();
				}
			}
			pasteTiff(ft,filePC);
			File[] f = new File[1];
			f[0] = filePC;
			return f;
		}
	    return ft;
	}

	/**
	 * Loads the first file as the source image and the others as extra pages, and stores them as
	 * one Group 4 compressed TIFF at dest. It then releases every operation and deletes all input
	 * files. fileNames must hold at least one file.
	 */
	private static void pasteTiff(File[] fileNames,File dest)
	{
		ParameterBlock pb = new ParameterBlock();
		pb.add(fileNames[0].getPath());
		RenderedOp op = JAI.create("fileload", pb);
		ArrayList<RenderedOp> list = new ArrayList<RenderedOp>(fileNames.length - 1);
		for ( int i = 1; i < fileNames.length; i++ ) 
		{
	        pb = new ParameterBlock();
	        pb.add(fileNames[i].getPath());
	        list.add(JAI.create("fileload", pb));
	    }
	    // prepare encoding parameters
	    TIFFEncodeParam param = new TIFFEncodeParam();
	    param.setCompression(TIFFEncodeParam.COMPRESSION_GROUP4);
	    param.setExtraImages(list.iterator());
	    // save the multi-page TIFF image
	    pb = new ParameterBlock();
	    pb.addSource(op); // The source image
	    pb.add(dest.getPath()).add("tiff").add(param);
	    RenderedOp ro = JAI.create("filestore", pb);
	    ro.dispose(); // dispose renderedOp
	    op.dispose();
	    for ( int i = 0; i < list.size(); i++ )
	    	list.get(i).dispose();
	    // delete files
		for(int i = 0; i < fileNames.length; i++)
			fileNames[i].delete();
		return;
	}
}
