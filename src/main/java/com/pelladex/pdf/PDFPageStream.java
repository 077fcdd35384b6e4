/*
 * Builds the content stream of one PDF page from a fixed grid of text rows plus optional
 * rectangles, images and positioned texts. Callers fill rows through addRiga, which overlays
 * repeated writes to the same row. generaClasse then writes the object and its stream body,
 * tallying the body's bytes in byteStream and handing the total to a separate PDFStreamLength
 * object that /Length points to. An extra element is kept only when chkScope accepts its scope for
 * nbrPage and, if it names a test row, chkIf matches pageContent. Rectangles that carry a font
 * also cut their covered cells out of the rows, so scrivoSpcTxt can print that text in the
 * rectangle's font before the plain rows are written.
 */
package com.pelladex.pdf;

import java.util.Enumeration;
import java.util.Vector;

public class PDFPageStream extends PDFClass {
	/**
	 * Receives the body byte count once the stream is written; created in setDefault.
	 */
	private PDFStreamLength streamLength = null;
	private int fieldXLength = 0;
	private int fieldYLength = 0;
	private int fieldRow = 0;
	private int fieldCol = 0;
	/**
	 * Rows as they will be printed, at index rigNbr - 1; scrivoSpcTxt blanks the cells it reprints
	 * in another font.
	 */
	private String valoreRiga[] = null;
	/**
	 * Parallel copy of each merged row that scrivoSpcTxt never blanks; addRiga merges new text
	 * onto this copy.
	 */
	private String valoreRiga1[] = null;
	/**
	 * Last text passed to addRiga for a row that already held text.
	 */
	private String valoreBold[] = null;
	/**
	 * Bytes in the stream body, counted as each line's characters plus two; reset by generaClasse.
	 */
	private int byteStream = 0;
	private Enumeration eImg = null;
	private Enumeration eTxt = null;
	private Enumeration eSqr = null;
	private String dftFont = null;
	/**
	 * Page number tested by chkScope, where 1 is the first page.
	 */
	private int nbrPage = 0;
	/**
	 * Page text rows read by chkIf for conditional elements.
	 */
	private String pageContent[] = null;

	public PDFPageStream() {
		this("PageStream");
	}

	public PDFPageStream(String type) {
		this(type, 0, 0, 0, 0, "F1", null, null, null, 0, null);
	}

	public PDFPageStream(String type, int x, int y, int row, int col, String dftFont, Enumeration eImg, Enumeration eTxt, 
							Enumeration eSqr, int nbrPage, String pageContent[]) {
		super(type);
		this.eImg = eImg;
		this.eTxt = eTxt;
		this.eSqr = eSqr;
		this.dftFont = dftFont;
		this.pageContent = pageContent;

		setXLength(x);
		setYLength(y);
		setRow(row);
		setCol(col);
		// Runs after setRow so the row arrays get the requested size; a later setRow does not
		// resize them.
		setDefault();
		this.nbrPage = nbrPage;
	}

	/**
	 * Stores text for the 1-based row rigNbr, and numbers above getRow() are ignored. If the row
	 * already holds text, the two are overlaid character by character: an earlier non-space
	 * character wins over the new one, and the result is as long as the longer text. For example,
	 * 'AB  ' then '  CD' gives 'ABCD', and 'AB' then 'XYZ' gives 'ABZ'.
	 */
	public void addRiga(String riga, int rigNbr) {
		int lenArr1;
		int lenArr2;
		
		if (rigNbr > getRow()) {
			return;
		}
		if (valoreRiga[rigNbr - 1] != null) {
			valoreBold[rigNbr - 1] = riga;
			char arr1[] = valoreRiga1[rigNbr - 1].toCharArray();
			char arr2[] = valoreBold[rigNbr - 1].toCharArray();
			lenArr1 = valoreRiga1[rigNbr - 1].length() - 1;
			lenArr2 = valoreBold[rigNbr - 1].length() - 1;
			int len = 0;
			if (lenArr2 > lenArr1)	len = lenArr2;
			else					len = lenArr1;
			char arr3[] = new char[len + 1];
			for (int i = 0; i <= len; i++) {
				char car = ' ';
				if (i <= lenArr1 && arr1[i] != ' ')
					car = arr1[i];
				else if (i <= lenArr2 && arr2[i] != ' ')
					car = arr2[i];
				arr3[i] = car;
			}
			// Both arrays take the merge, so a third call overlays onto the merged text.
			valoreRiga[rigNbr - 1] = new String(arr3);
			valoreRiga1[rigNbr - 1] = new String(arr3);
		} else {
			valoreRiga[rigNbr - 1] = riga;
			valoreRiga1[rigNbr - 1] = riga;
		}
	}

	// scope: A = all pages, F = first, S = following, E = even, O = odd, or a page number
	public static boolean chkScope(String scope, int nbrPage) {
		// Scope is trimmed first, so ' F ' acts like 'F'. 'E' is true on page 4, '3' only on page
		// 3, and any other non-numeric text throws inside parseInt and falls through to false.
		scope = scope.trim();
		if (scope.equals("A"))					return true;
		if (scope.equals("F") && nbrPage == 1)	return true;
		if (scope.equals("S") && nbrPage > 1)	return true;

		int pari = nbrPage % 2;
		if (scope.equals("E") && pari == 0)		return true;
		if (scope.equals("O") && pari != 0)		return true;
		
		try {
			if (Integer.parseInt(scope) == nbrPage)	
				return true;
		} catch (Exception e) {}
		
		return false;
	}

	/**
	 * Writes /Length as an indirect reference because the body size is known only after
	 * scrivoStream. Only the stream body lines are added to byteStream, and the total is stored in
	 * streamLength at the end.
	 */
	protected void generaClasse() {
		setLength(0);
		byteStream = 0;
		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/Length " + streamLength.getClassNum() + " 0 R");
		scrivoRiga(">>");
		scrivoRiga("stream");
		scrivoStream();
		scrivoRiga("endstream");
		scrivoRiga("endobj");
		streamLength.setStreamLength(byteStream);
	}
	public int getCol() {
		return fieldCol;
	}
	public int getRow() {
		return fieldRow;
	}
	public PDFStreamLength getStreamLength() {
		return streamLength;
	}
	public int getXLength() {
		return fieldXLength;
	}
	public int getYLength() {
		return fieldYLength;
	}
	/**
	 * Writes the positioned extra texts in one BT/ET block. Cell (col, row) maps to x = (col - 1)
	 * * COLMULT + BORDER and y = yLength - (row - 1) * ROWMULT - BORDER. With yLength 842, col 11
	 * and row 3, truncation gives x = 58 and y = 821, and ' then moves down by the 8-unit leading
	 * before showing the text. The enumeration is consumed, so a second generaClasse finds it
	 * empty.
	 */
	private void scrivoExtTxt() {

		String trans = null;

		trans = "BT";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
		while (eTxt.hasMoreElements()) {
			PDFExtText eT = (PDFExtText) eTxt.nextElement();
			if (!chkScope(eT.getScope(), nbrPage)) {
				continue;
			}
			if (eT.getIfRow() != 0)	{
				if (!chkIf(pageContent, eT.getIfRow(), eT.getIfFromCol(), eT.getIfToCol(), eT.getIfOperator(), eT.getIfValue()))
					continue;
			}
			int col = (int) (((eT.getCol() - 1) * PDFParms.COLMULT) + PDFParms.BORDER);
			int row = (int) (fieldYLength - ((eT.getRow() - 1) * PDFParms.ROWMULT) - PDFParms.BORDER);
			trans = "1 0 0 1 " + col + " " + row + " Tm";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = "/" + eT.getFont() + " " + eT.getHeight() + " Tf 8 TL";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = "(" + cvtChar(eT.getText()) + ") '";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
		}
		trans = "ET";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
	}

	
	/**
	 * Rows and columns are 1-based. ifToCol is inclusive and clamped to the line length, so from 9
	 * to 20 on "INVOICE 42" gives "42". If the text cannot be read, the result is false, or true
	 * when negated. An unknown operator counts as a match. ifOperator must not be null. The direct
	 * print applies the same check to the rows of its page.
	 */
	public static boolean chkIf(String pageContent[], int ifRow, int ifFromCol, int ifToCol, String ifOperator, String ifValue) {
		       
	       boolean nega = false;
	       String operator = ifOperator;
	       // A leading '!' inverts the outcome, so '!*START' matches when the text does not start
	       // with ifValue.
	       if (operator.startsWith("!")) {
	    	   operator = operator.substring(1);
	    	   nega = true;
	       }
	       String chk = null;
	       
	       try {
	    	   int fine = 0;
	    	   if (ifToCol > pageContent[ifRow - 1].length()) {
	    		   fine = pageContent[ifRow - 1].length();
	    	   } else {
	    		   fine = ifToCol;
	    	   }
	    	   chk = pageContent[ifRow - 1].substring(ifFromCol - 1, fine);
	       }
	       catch (Exception e) {
	    	   return nega;
	       }

	       boolean res = true;
	       if (operator.equals("*EQUAL")) {
	    	   res =  chk.equals(ifValue);
	       } else if (operator.equals("*CONTAIN")) {
	    	   res = chk.contains(ifValue);
	       } else if (operator.equals("*START")) {
	    	   res = chk.startsWith(ifValue);
	       }
	       
	       if (nega == false) {
	    	   return res;
	       } else {
	    	   return !res;
	       }
	}
	
	/**
	 * Draws each accepted image inside q/Q so its transformation does not carry over to later
	 * elements. The grid position gives the top-left corner, and row -= height moves the origin to
	 * the bottom edge because PDF y grows upward. Width and height are half the stated size,
	 * integer-divided, so 201 becomes 100, and the second cm scales the unit square painted by
	 * /Im<n> Do to that size.
	 */
	private void scrivoImg() {
		String trans = null;
		while (eImg.hasMoreElements()) {
			PDFImage pImg = (PDFImage) eImg.nextElement();
			if (!chkScope(pImg.getScope(), nbrPage)) {
				continue;
			}
			if (pImg.getIfRow() != 0)	{
				if (!chkIf(pageContent, pImg.getIfRow(), pImg.getIfFromCol(), pImg.getIfToCol(), pImg.getIfOperator(), pImg.getIfValue()))
					continue;
			}

			
			trans = "q";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;

			int width = pImg.getWidth() / 2;
			int height = pImg.getHeight() / 2;
			int col = (int) (((pImg.getCol() - 1) * PDFParms.COLMULT) + PDFParms.BORDER);
			int row = (int) (fieldYLength - ((pImg.getRow() - 1) * PDFParms.ROWMULT) - PDFParms.BORDER);
			row -= height;
			trans = "1 0 0 1 " + col + " " + row + " cm";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = width + " 0 0 " + height + " 0 0 cm";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = "/Im" + pImg.getImgNbr() + " Do";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = "Q";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
		}
	}
	/**
	 * Draws each accepted rectangle, then returns the text regions of rectangles that name a font,
	 * or null if none do. After the loop it resets the line width to 1 and the fill to black so
	 * that later text is not painted in a rectangle colour.
	 */
	private Vector scrivoSqr() {

		String trans = null;
		Vector vText = null;
		
		while (eSqr.hasMoreElements()) {
			PDFSqr s = (PDFSqr) eSqr.nextElement();
			if (!chkScope(s.getScope(), nbrPage)) {
				continue;
			}
			if (s.getIfRow() != 0)	{
				if (!chkIf(pageContent, s.getIfRow(), s.getIfFromCol(), s.getIfToCol(), s.getIfOperator(), s.getIfValue()))
					continue;
			}
			
			// se font != null crea vettore che lo trasferisce a spctxt
			if (s.getFont() != null) {
				if (vText == null) {
					vText = new Vector();
				}
				SpcText spt = new SpcText();
				spt.setColFin(s.getSCol());
				spt.setColIni(s.getCol());
				spt.setRowFin(s.getSRow());
				spt.setRowIni(s.getRow());
				spt.setFont(s.getFont());
				spt.setHeight(s.getFontHeight());
				vText.add(spt);
			}
				
			// Unless extCoord is set, a 0.5 offset shrinks the box by half a cell at each end.
			// With yLength 842, col 1 to sCol 10 and row 1 to sRow 2, this gives x = 7, y = 825 -
			// 2 = 823, width = 51 - 2 = 49 and height = 20 - 12 = 8.
			float coef = 0;
			if (s.getExtCoord())
				coef = 0;
			else
				coef = 0.5f;
			int col = (int) (((s.getCol() + coef - 1) * PDFParms.COLMULT) + PDFParms.BORDER);
			int row = (int) (fieldYLength - ((s.getSRow() - coef) * PDFParms.ROWMULT) - PDFParms.BORDER);
			row = row - 2;
			int width = (int) ((s.getSCol() - coef) * PDFParms.COLMULT) - 
						(int) ((s.getCol() + coef - 1) * PDFParms.COLMULT);
			int height = (int) ((s.getSRow() + 1 - coef) * PDFParms.ROWMULT) -
						(int) ((s.getRow() + coef) * PDFParms.ROWMULT);
			
			// The rectangle's height value is used as the stroke line width; RG sets the stroke
			// colour, rg the fill colour, and B fills then strokes the path built by re.
			trans = s.getHeight() + " w";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = s.getBColor() + " RG";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = s.getIColor() + " rg";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = col + " " + row + " " + width + " " + height + " re";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
			trans = "B";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
		}
		trans = "1 w";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
		trans = "0.00 0.00 0.00 rg";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
		return vText;
	}
	/**
	 * Paints in a fixed order so that images and text appear over rectangles: rectangles, images,
	 * extra texts, font regions, then plain rows. scrivoSpcTxt must run before the row loop
	 * because it blanks the cells it reprints; in the other order those characters would print
	 * twice.
	 */
	private void scrivoStream() {

		String trans = null;
		Vector vText = null;
		
		// A null enumeration skips that group.
		if (eSqr != null) {
			vText = scrivoSqr();
		}
		if (eImg != null) {
			scrivoImg();
		}
		if (eTxt != null) {
			scrivoExtTxt();
		}
		
		if (vText != null) {
			scrivoSpcTxt(vText);
		}

		trans = "BT";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
		// The text matrix starts at the top-left margin, and each ' steps down by the ROWMULT
		// leading before showing, so row i prints at y = yLength - BORDER - (i + 1) * ROWMULT.
		trans = "1 0 0 1 " + PDFParms.BORDER + " " + (fieldYLength - PDFParms.BORDER) + " Tm";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
		trans = "/" + dftFont + " " + PDFParms.FONTDIM + " Tf " + (int) PDFParms.ROWMULT + " TL";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
		for (int i = 0; i < getRow(); i++) {
			// Empty rows still emit an empty string so the rows after them keep their vertical
			// positions.
			if (valoreRiga[i] == null) {
				valoreRiga[i] = "";
			}
			trans = "(" + cvtChar(valoreRiga[i]) + ") '";
			scrivoRiga(trans);
			byteStream += trans.length() + 2;
		}
		trans = "ET";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
	}
	public void setCol(int col) {
		fieldCol = col;
	}
	/**
	 * Sizes all three row arrays from getRow(). With the no-argument constructors the count is 0,
	 * so addRiga returns early for any rigNbr of 1 or more.
	 */
	private void setDefault() {
		streamLength = new PDFStreamLength();
		valoreRiga = new String[getRow()];
		valoreRiga1 = new String[getRow()];
		valoreBold  = new String[getRow()];
	}
	public void setRow(int row) {
		fieldRow = row;
	}
	public void setXLength(int xLength) {
		fieldXLength = xLength;
	}
	public void setYLength(int yLength) {
		fieldYLength = yLength;
	}
	
	/**
	 * Area recorded by scrivoSqr whose text is reprinted in its own font; row and column bounds
	 * are 1-based and inclusive.
	 */
	class SpcText {

		private int rowIni = 0;
		private int rowFin = 0;
		private int colIni = 0;
		private int colFin = 0;
		private String font = null;
		private int height = 0;

		public SpcText() {
			super();
		}
		/**
		 * @return Returns the colFin.
		 */
		public int getColFin() {
			return colFin;
		}
		/**
		 * @param colFin The colFin to set.
		 */
		public void setColFin(int colFin) {
			this.colFin = colFin;
		}
		/**
		 * @return Returns the colIni.
		 */
		public int getColIni() {
			return colIni;
		}
		/**
		 * @param colIni The colIni to set.
		 */
		public void setColIni(int colIni) {
			this.colIni = colIni;
		}
		/**
		 * @return Returns the font.
		 */
		public String getFont() {
			return font;
		}
		/**
		 * @param font The font to set.
		 */
		public void setFont(String font) {
			this.font = font;
		}
		/**
		 * @return Returns the height.
		 */
		public int getHeight() {
			return height;
		}
		/**
		 * @param height The height to set.
		 */
		public void setHeight(int height) {
			this.height = height;
		}
		/**
		 * @return Returns the rowFin.
		 */
		public int getRowFin() {
			return rowFin;
		}
		/**
		 * @param rowFin The rowFin to set.
		 */
		public void setRowFin(int rowFin) {
			this.rowFin = rowFin;
		}
		/**
		 * @return Returns the rowIni.
		 */
		public int getRowIni() {
			return rowIni;
		}
		/**
		 * @param rowIni The rowIni to set.
		 */
		public void setRowIni(int rowIni) {
			this.rowIni = rowIni;
		}
	}
	
	/**
	 * For each region, takes columns colIni to colFin of rows rowIni to rowFin, stopping at the
	 * row count and the line end. It prints them in the region's font and replaces them with
	 * spaces in valoreRiga, so columns 3 to 5 of 'ABCDEFG' print 'CDE' and leave 'AB   FG'.
	 */
	private void scrivoSpcTxt(Vector vText) {
		
		String trans = null;
		StringBuffer testo = null;
		Enumeration en = vText.elements();
		trans = "BT";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
		
		while (en.hasMoreElements()) {
			SpcText sT = (SpcText) en.nextElement();
			int col = (int) (((sT.getColIni() - 1) * PDFParms.COLMULT) + PDFParms.BORDER);
			for (int i = sT.getRowIni() - 1; i < getRow() && i < sT.getRowFin(); i++) {
				// Rows never filled by addRiga are skipped.
				if (valoreRiga[i] != null) {
					testo = new StringBuffer();
					char r[] = valoreRiga[i].toCharArray();
					for (int j = sT.getColIni() - 1; j < r.length && j < sT.getColFin(); j++) {
						testo.append(r[j]);
						r[j] = ' ';
					}
					valoreRiga[i] = new String(r);
					// After the 8-unit step of ', this y equals the baseline of the same row in
					// scrivoStream as long as ROWMULT is 8.
					int row = (int) (fieldYLength - (i * PDFParms.ROWMULT) - PDFParms.BORDER);
					trans = "1 0 0 1 " + col + " " + row + " Tm";
					scrivoRiga(trans);
					byteStream += trans.length() + 2;
					trans = "/" + sT.getFont() + " " + sT.getHeight() + " Tf 8 TL";
					scrivoRiga(trans);
					byteStream += trans.length() + 2;
					trans = "(" + cvtChar(testo.toString()) + ") '";
					scrivoRiga(trans);
					byteStream += trans.length() + 2;
				}
			}
		}	
		trans = "ET";
		scrivoRiga(trans);
		byteStream += trans.length() + 2;
	}
}
