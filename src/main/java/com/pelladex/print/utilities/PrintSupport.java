package com.pelladex.print.utilities;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PrintSupport {
	/**
	 * preparePrint
	 * This method is used to make an PDF file suitable for silent print with or without printer name
	 * @param input - Class - File
	 * @param output - Class - File 
	 * @param printer - Class - String
	 */	
	public void preparePrint(File input, File output, String printer) throws Exception{
		int pageOffset = 0;
		Document document = null;
		PdfCopy writer = null;	
		FileInputStream fis = new FileInputStream(input);
		FileOutputStream fos = null;
		try {
			PdfReader reader = new PdfReader(fis);
			document = new Document(reader.getPageSizeWithRotation(1));
			fos = new FileOutputStream(output);
			writer = new PdfCopy(document, fos);
			writer.setPdfVersion(PdfWriter.VERSION_1_5);
			reader.consolidateNamedDestinations();
			int n = reader.getNumberOfPages();
			pageOffset += n;
			document.open();
			// PdfReader numbers pages from 1, so i is incremented before use and runs from 1 to n.
			for (int i = 0; i < n; ) {
				++i;
				PdfImportedPage page = writer.getImportedPage(reader, i);
				writer.addPage(page);
			}
			if (printer == null) {
				// With no printer name the viewer's default printer is used; the script prints
				// without a dialog, shrinks pages to fit, then closes the document.
				writer.addJavaScript("var pp = this.getPrintParams();\r\n"
						+ "pp.interactive = pp.constants.interactionLevel.silent;\r\n"
						+ "pp.pageHandling = pp.constants.handling.shrink;\r\n"
						+ "this.print(pp);\r\n" + "this.closeDoc();");
		} else {
			// Escape the printer name so it stays a valid JavaScript string literal
			String escapedPrinter = printer.replace("\\", "\\\\").replace("\"", "\\\"");
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again: a"b becomes a\"b.
			writer.addJavaScript("var pp = this.getPrintParams();\r\n"
					+ "pp.interactive = pp.constants.interactionLevel.silent;\r\n"
					+ "pp.pageHandling = pp.constants.handling.shrink;\r\n"
					+ "pp.printerName = " + "\"" + escapedPrinter+ "\";" + "\r\n"
					+ "this.print(pp);" + "\r\n" + "this.closeDoc();");
		}

		// Closing the document finishes the PDF written to the output file.
		document.close();
		writer.close();				
		reader.close();
		} finally {
			// the files are closed on failure too
			fis.close();
			if (fos != null) {
				fos.close();
			}
		}
}
	/**
	* addSilentPrinting
	* This method is used to make an non-interactive PDF file
	* @param pdf - byte array 
	*
	* @return byte array ByteArrayOutputStream baos
	*/
		public static ByteArrayOutputStream addSilentPrinting(byte[] pdf) throws Exception{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int pageOffset = 0;
			ArrayList master = new ArrayList();
			Document document = null;
			PdfCopy writer = null;
			try{
				PdfReader reader = new PdfReader(pdf);
				document = new Document(reader.getPageSizeWithRotation(1));
				writer = new PdfCopy(document, baos);
				reader.consolidateNamedDestinations();
				int n = reader.getNumberOfPages();
				List bookmarks = SimpleBookmark.getBookmark(reader);
				if (bookmarks != null) {
					// pageOffset is still 0 here, so bookmarks keep their original page numbers.
					if (pageOffset != 0)
						SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
					master.addAll(bookmarks);
				}
				pageOffset += n;
				document.open();
				for (int i = 0; i < n; ) {
					++i;
					PdfImportedPage page = writer.getImportedPage(reader, i);
					writer.addPage(page);
				}

				PRAcroForm form = reader.getAcroForm();
				// Form fields are copied separately because importing pages does not carry the
				// AcroForm over.
				if (form != null)
					writer.copyAcroForm(reader); 

				writer.addJavaScript("this.print({bUI: false,bSilent: true,bShrinkToFit: true});\r\n"
					+ "this.closeDoc();");
 
				document.close();

			}	catch(Exception e){
				System.err.println("Error Catch: Inside addSilentPrinting(byte[] pdf)");
				e.printStackTrace();
				System.err.println(e.getMessage());
				// on failure the caller gets the error, not what was written so far
				throw e;
			}
			return baos;
		}


	/**
	* getBytesFromFile
	* This method reads the whole content of a file into a byte array
	* @param file - Class - File               
	*
	*
	* @return byte array with the content of the file
	*/
		public static byte[] getBytesFromFile(File file) throws IOException {
			InputStream is = new FileInputStream(file);
			
			// Get the size of the file
			long length = file.length();
			
			// Create the byte array to hold the data
			byte[] bytes = new byte[(int)length];
			
			// Read in the bytes
			int offset = 0;
			int numRead = 0;

			try {
			// read returns -1 at end of stream, which ends the loop early if the file holds fewer
			// bytes than length reported.
			while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}
			
			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				throw new IOException("Could not completely read file " + file.getName() );
			}
			
			} finally {
			// Close the input stream and return bytes
			is.close();
			}
			return bytes;
		}

	public static void main(String[] args) {
		String newPdfName = "";  // Name of the new PDF File to create
		File existingFile; // Reference to the existing PDF
		existingFile = new File("c:\\Temp\\test.pdf");// Name of an existing PDF File 
		newPdfName = "c:\\Temp\\MyNewPdf.pdf";
		

		try {
			byte[] ArrBytePdf = getBytesFromFile(existingFile); // Read Existing Pdf File from file system
			ByteArrayOutputStream __myNewPdf = addSilentPrinting(ArrBytePdf); // Add Silent Printing to Pdf
			FileOutputStream FOS_MyNewPdf = new FileOutputStream(newPdfName); // New Pdf File
			FOS_MyNewPdf.write(__myNewPdf.toByteArray());
			FOS_MyNewPdf.close();
		}
		catch(Exception e) {
			System.err.println("Error Catch: Inside main()");
			e.printStackTrace();
			System.err.println(e.getMessage());		
		}
	}
}
