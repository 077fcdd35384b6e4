/*
 * Renders a page's contents onto an SWT Image laid out as a grid of character cells. The
 * constructor fixes a Display and measures Courier to get the pixel size of one cell (colMult by
 * rowMult), stretching rows when the printer area is relatively taller. getPageImage then walks
 * the content list and sends each item to the text, image or square painter, all of which place
 * items by multiplying cell coordinates by those shared sizes. close must run after the last page,
 * because it disposes the Display that the images live on.
 */
package com.pelladex.pdf.printer;

import com.pelladex.pdf.PDFParms;
import com.pelladex.pdf.content.ImageContent;
import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.content.SquareContent;
import com.pelladex.pdf.content.TextContent;
import com.pelladex.pdf.printer.exceptions.GenericPrintException;
import com.pelladex.pdf.printer.exceptions.PrintPageException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

public class PageImageGenerator {

	/**
	 * Page size in cells; the image adds MARGIN cells on each side.
	 */
	private int imageCols = 0;
	private int imageRows = 0;
	/**
	 * Pixels per cell row and column, computed once in calculateMults and shared by every painter.
	 */
	private int rowMult = 0;
	private int colMult = 0;
	private Device device = null;
	
	/**
	 * Images without a ".print" companion are scaled by this factor and then doubled, for 1.6
	 * times overall.
	 */
	public static final double INT_IMAGES_SCALING_FACTOR = 0.8;
	public static final int MARGIN = 1;
	
	private Device intDisplay = null;
	/**
	 * True only when the constructor created the Display itself, so close disposes nothing it
	 * borrowed.
	 */
	private boolean ownDisplay = true;

	public PageImageGenerator(Device device, int imageRows, int imageCols, double coeff) {
		this.device = device;
		this.imageRows = imageRows;
		this.imageCols = imageCols;

		// Page images are built on a Display rather than on the printer device. GTK allows one
		// Display per process: this thread's is used when it has one, otherwise one is created
		// here and close() disposes it.
		ownDisplay = Display.getCurrent() == null;
		intDisplay = ownDisplay ? new Display() : Display.getCurrent();
		calculateMults(coeff);
	} 

	/**
	 * Cell size comes from Courier at twice the parsed PDFParms.FONTDIM, the same doubling addText
	 * applies to text sizes. Rows are stretched only for grids under 133 columns on a printer
	 * taller than wide. Example: 132x40 cells, colMult 10, rowMult 20 gives 1340 by 840 pixels,
	 * ratio 0.627. A printer ratio of 1.41 gives 1.41-0.627+1 = 1.78, which is capped at 1.5, so
	 * rowMult becomes 30.
	 */
	private void calculateMults(double coeff) {
		GC gc = new GC(intDisplay);
		Font font = new Font(intDisplay, "Courier", Integer.parseInt(PDFParms.FONTDIM) * 2, SWT.NORMAL);
		gc.setFont(font);
		FontMetrics fm = gc.getFontMetrics();
		
		rowMult = fm.getHeight();
		colMult = fm.getAverageCharWidth();
		// Allunga le righe (max 1.5x) se l'area di stampa e' piu' alta in proporzione della pagina
		if(imageCols < 133 && coeff > 1) {
			double width = (double) (imageCols + 2 * MARGIN) * (double)colMult;
			double height = (double) (imageRows + 2 * MARGIN) * (double) rowMult;
			
			double coeff1 = height / width;
			if(coeff > coeff1) {
				coeff1 = (coeff - coeff1) + 1;
				coeff1 = coeff1 > 1.5 ? 1.5 : coeff1; 
				rowMult = (int)(rowMult *  coeff1);
			}
		}
	
		// Only the metrics are kept, so the GC and font are released here.
		gc.dispose();
		font.dispose();
	}
	
	/**
	 * The caller owns the returned Image and must dispose it. Unknown content types are skipped.
	 * Any failure disposes the partial image and is reported as a PrintPageException.
	 */
	public Image getPageImage(Vector<PageContent> content) throws GenericPrintException {

		Image img = null;

		try {
			img = new Image(intDisplay, ((imageCols + 2 * MARGIN) * colMult), ((imageRows + 2 * MARGIN) * rowMult));						
			Iterator<PageContent> iterator = content.iterator();
			while(iterator.hasNext()) {
				PageContent pc = iterator.next();

				switch(pc.getContentType()) {
					case TEXT: addText((TextContent)pc, img); break;
					case IMAGE: addImage((ImageContent)pc, img); break;
					case SQUARE: addSquare((SquareContent)pc, img); break;
					default: break;				
				}
			}
		} catch (Exception e) {
			if(img != null) {
				try {
					img.dispose();
				} catch (Exception e1) {
			    }
			}

			throw new PrintPageException("Errore in fase di generazione della pagina: " + e.toString());
		}

		return img;

	}

	/**
	 * Without a border, coordinates shift by half a cell before truncation. Example: startCol 3,
	 * endCol 5 give x from 2*colMult to 5*colMult, against 3*colMult to 6*colMult with a border.
	 * At col 0, (int)(-0.5) truncates to 0, so there is no shift there.
	 */
	private void addSquare(SquareContent sc, Image img) throws Exception {

		GC gc = null;
		Color bColor = null;
		Color fColor = null;
		
		try {
			gc = new GC(img);
			bColor = new Color(img.getDevice(), sc.getInnerR(), sc.getInnerG(), sc.getInnerB());
			fColor = new Color(img.getDevice(), sc.getBorderR(), sc.getBorderG(), sc.getBorderB());
			gc.setForeground(fColor);
			gc.setBackground(bColor);

			// The outline is one pixel thicker than the height value.
			int borderH = sc.getHeight() + 1;			
			float coeff = (sc.isBorder() ? 0 : .5f);
			int x1 = ((int)(sc.getStartCol()-coeff) * colMult);
			int y1 = ((int)(sc.getStartRow()-coeff) * rowMult);
			int x2 = ((int)(sc.getEndCol()-coeff+ 1) * colMult);
			int y2 = ((int)(sc.getEndRow()-coeff+ 1) * rowMult);

			if((sc.getInnerR() + sc.getInnerG() + sc.getInnerB()) != 0) {// Se colore interno != nero
				gc.fillRectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
			}

			// Moves the outline outward by half its width. Example: height 3 gives a 4-pixel line
			// and grows each side by 2 pixels.
			int i = borderH / 2;
			x1 = x1 - i; y1 = y1 - i;
			x2 = x2 + i; y2 = y2 + i;
			gc.setLineWidth(borderH);
			gc.drawRectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);		

		} catch (Exception e) {
			throw e;
		} finally {
			if(gc != null) gc.dispose();
			if(bColor != null) bColor.dispose();
			if(fColor != null) fColor.dispose();
		}
	}

	/**
	 * Null or empty text draws nothing.
	 */
	private void addText(TextContent tc, Image img) throws Exception {
		if(tc.getText() == null || tc.getText().isEmpty()) return;

		GC gc = null;
		Font font = null;

		try {
			gc = new GC(img);
			font = getFont(img.getDevice(), tc.getFontName(), tc.getFontDim() * 2);
			gc.setFont(font);
			gc.setForeground(img.getDevice().getSystemColor(SWT.COLOR_BLACK));
			int h = gc.getFontMetrics().getHeight();
			// Adding rowMult minus the font height puts the text at the bottom of its cell.
			// Example: rowMult stretched to 30 with a 20-pixel font gives an offset of 10.
			gc.drawText(tc.getText(), tc.getStartCol() * colMult, (tc.getStartRow() * rowMult) + (rowMult - h), SWT.DRAW_TRANSPARENT);

		} catch (Exception e) {
			throw e;
		} finally {
			if(gc != null) gc.dispose();
			if(font != null) font.dispose();
		}

	}

	/**
	 * fontName must not be null, because indexOf would throw. Style suffixes are tested longest
	 * first, so "Helvetica-BoldOblique" is cut to "Helvetica" with BOLD|ITALIC before the "-Bold"
	 * test can match. The result is then mapped to "Arial".
	 */
	private Font getFont(Device dev, String fontName, int fontDim) {
		
		int style = SWT.NORMAL;
		String name = fontName;

		int i = 0;
		if((i = name.indexOf("-BoldItalic")) != -1) {
			name = name.substring(0, i);
			style = (style | SWT.BOLD | SWT.ITALIC);
		}

		if((i = name.indexOf("-BoldOblique")) != -1) {
			name = name.substring(0, i);
			style = (style | SWT.BOLD | SWT.ITALIC);
		}

		if((i = name.indexOf("-Bold")) != -1) {
			name = name.substring(0, i);
			style = (style | SWT.BOLD);
		}

		if((i = name.indexOf("-Oblique")) != -1) {
			name = name.substring(0, i);
			style = (style | SWT.ITALIC);
		}  

		if((i = name.indexOf("-Italic")) != -1) {
			name = name.substring(0, i);
			style = (style | SWT.ITALIC);
		}  

		// Names not listed, Symbol included, are passed through unchanged.
		if(!name.equals("Courier")) {
			if(name.startsWith("Times")) {
				name = "Times New Roman"; 
			} else if(name.equals("Helvetica")) {
				name = "Arial";
			} else if(name.equals("Symbol")) {
				//Dovremmo mappare Symbol su WebDings
			} else if(name.equals("ZapfDingbats")) {
				name = "Wingdings";				
			}
		}
		
		return new Font(dev, name, fontDim, style);
	}

	/**
	 * A file named like the image plus ".print" is drawn at its own size. Otherwise only the first
	 * frame of the original is used, scaled: 100x50 becomes (int)80*2 by (int)40*2, which is
	 * 160x80. The image's top-left corner goes at the start cell.
	 */
	private void addImage(ImageContent ic, Image img) throws Exception {
		GC gc = null;
		Image tImg = null;

		try {
			gc = new GC(img);
			int x = ic.getStartCol() * colMult;
			int y = ic.getStartRow() * rowMult;

			ImageLoader imgL = new ImageLoader();

			File f = new File(ic.getFile()+".print");
			ImageData id;

			if(f.exists() && f.isFile()) {
				id = imgL.load(ic.getFile()+".print")[0];		
				tImg = new Image(img.getDevice(), id); 
			} else {
				id = imgL.load(ic.getFile())[0];		
				tImg = new Image(img.getDevice(), id.scaledTo((int)(id.width * INT_IMAGES_SCALING_FACTOR) * 2, (int)(id.height * INT_IMAGES_SCALING_FACTOR) * 2));
			}

			gc.drawImage(tImg, x, y);
		} catch (Exception e) {
			throw e;
		} finally {

			if(gc != null) gc.dispose();
			if(tImg != null) tImg.dispose();
		}
	}

	/**
	 * Disposes only the internal Display it created; the printer device belongs to the caller.
	 * Always returns true.
	 */
	public boolean close() {
		if(intDisplay != null && ownDisplay) 
			intDisplay.dispose();
	
		return true;
	}
	
	/**
	 * Returns the printer given to the constructor. PrintManager builds the printed image on it.
	 */
	public Device getDevice() {
		return device;
	}
}
