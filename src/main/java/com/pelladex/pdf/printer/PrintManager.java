/*
 * Drives one SWT print job, with calls made in the order init, then printPage per page, then
 * close. init picks the printer, builds a PageImageGenerator from the page grid and the printer's
 * height/width ratio, and starts the job. printPage renders the contents to an image, rotates it
 * when its orientation differs from the printer's, scales it to fit, and prints it as one page,
 * cancelling the job on failure. close ends the job and then releases the printer and the
 * generator.
 */
package com.pelladex.pdf.printer;

import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.printer.exceptions.GenericPrintException;
import com.pelladex.pdf.printer.exceptions.PrintCloseException;
import com.pelladex.pdf.printer.exceptions.PrintPageException;
import com.pelladex.pdf.printer.exceptions.PrintStartException;
import com.pelladex.pdf.utilities.ImagesUtility;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

public class PrintManager {

	private Printer printer = null;
	private PageImageGenerator imageGen = null;

	public static final int SCALING_FACTOR = 2;

	/**
	 * A named printer is matched without regard to case, and the first match wins. A null name
	 * uses the default printer. No match raises PrintStartException. Print exceptions pass through
	 * unchanged; anything else is wrapped.
	 */
	public boolean init(PrinterParameters parms) throws GenericPrintException {

		try {
				
			if(parms.getPrinterName() != null) {
				PrinterData[] pds = Printer.getPrinterList();
				for(PrinterData pd : pds) {
					if(pd.name.equalsIgnoreCase(parms.getPrinterName())) {
						printer = new Printer(pd);
						break;
					}
				}
			} else {
				printer = new Printer(Printer.getDefaultPrinterData());
			}
			
			if(printer == null) {
				throw new PrintStartException("La stampante indicata per la stampa non esiste");				
			}

			String jobName = (parms.getPrintJobName() == null) ? "Orbis Print" : parms.getPrintJobName();
			Rectangle r = printer.getClientArea();
			// Height over width, e.g. 4800x6800 gives 1.417. This lets the generator stretch rows.
			double coeff = (double) r.height / (double) r.width;
			
			imageGen = new PageImageGenerator(printer, parms.getPageRows(), parms.getPageCols(), coeff);
			printer.startJob(jobName);

			return true;
		} catch (GenericPrintException e) {
			throw e;
		} catch (Exception e) {
			throw new PrintStartException("Errore in fase di avvio della stampa; " + e.toString());
		}
	}

	public boolean printPage(Vector<PageContent> content) throws GenericPrintException {

		Image pageImage = null;
		Image imgS = null;
		GC gc = null;
		try {

			pageImage = imageGen.getPageImage(content);
			Rectangle r = printer.getClientArea();
			Rectangle r1 = pageImage.getBounds();
			ImageData id = pageImage.getImageData();

			double clientRatio = (double)r.width/(double)r.height;
			double imageRatio = (double)r1.width/(double)r1.height;

			// Rotates only when one side is landscape and the other portrait. A ratio of exactly 1
			// never triggers it.
			if ((clientRatio > 1 && imageRatio < 1) || (clientRatio < 1 && imageRatio > 1)) {
				id = ImagesUtility.rotate(id, SWT.RIGHT);
				r1.width = id.width;
				r1.height = id.height;
			}

			double scaleW = (double)r.width/(double)r1.width;
			double scaleH = (double)r.height/(double)r1.height;
			// Fits the whole image. Example: client 4800x6800 and image 1640x2720 give scales 2.93
			// and 2.5, so it is drawn at 4100x6800.
			double scale = Math.min(scaleW, scaleH);
			// Rebuilt from the possibly rotated data, on the printer device.
			imgS = new Image(imageGen.getDevice(), id);
			printer.startPage();

			gc = new GC(printer);
			gc.drawImage(imgS, 0, 0,
					imgS.getBounds ().width, imgS.getBounds ().height,
					r.x, r.y, (int)(imgS.getBounds().width * scale), (int)(imgS.getBounds().height * scale)
					);

			printer.endPage();

			return true;
		} catch (GenericPrintException e) {
			// Errors from cancelling are ignored so the original failure is the one that
			// propagates.
			try {
				printer.cancelJob();
			} catch (Exception e1) {}
			
			throw e;
		} catch (Exception e) {
			try {
				printer.cancelJob();	
			} catch (Exception e1) {}
			
			throw new PrintPageException("Errore in fase di stampa della pagina: " + e.toString());
		} finally {
			// Disposed when the page fails too.
			if (imgS != null) {
				imgS.dispose();
			}
			if (pageImage != null) {
				pageImage.dispose();
			}
			if (gc != null) {
				gc.dispose();
			}
		}
	}

	/**
	 * Returns false if init never created a printer. The printer is disposed even when endJob
	 * fails, and that failure becomes a PrintCloseException.
	 */
	public boolean close() throws GenericPrintException {
		
		if(printer == null) {
			return false;
		}

		try {
			printer.endJob();
		} catch (Exception e) {
			throw new PrintCloseException("Errore in fase di chiusura lavoro di stampa: " + e.toString());
		} finally {
			try {
				printer.dispose();
			} catch (Exception e) {}
			// The page images' Display goes after the job: on GTK the job is sent while it runs.
			if(imageGen != null) {
				imageGen.close();
			}

		}

		return true;
	}

}
