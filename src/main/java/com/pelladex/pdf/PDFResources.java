/*
 * Builds a page resources dictionary holding the procedure sets and a font dictionary of fourteen
 * standard Type1 fonts named F1 to F14. When the external object collection reports images, it
 * also holds an XObject dictionary. The constructor fills the font list through setDefault, and
 * generaClasse writes one '/Fn <obj> 0 R' entry per registered font. The collection also supplies
 * the default font name and the image, rectangle and text enumerations; without one, the default
 * font is F1 and those getters return null.
 */
package com.pelladex.pdf;

import java.util.Enumeration;
import java.util.Vector;

public class PDFResources extends PDFClass {
	private Vector<PDFFont> fonts = new Vector<PDFFont>();
	private String dftFont = null;
	/**
	 * Source of images, rectangles, texts and the default font name; may be null.
	 */
	private PDFExtObjCollection eoc = null;

public PDFResources() {
	this("Resources");
}

public PDFResources(String type) {
	this(type, null);
}

public PDFResources(String type, PDFExtObjCollection eoc) {
	super(type);
	this.eoc = eoc;
	setDefault();
}

protected void generaClasse() {
	setLength(0);
	scrivoRiga(getClassNum() + " 0 obj");
	scrivoRiga("<<");
	
	// /ImageB is declared only when the collection reports images, matching the XObject dictionary
	// written below.
	if (eoc != null) {
		if (eoc.getBImage()) {
			scrivoRiga("/ProcSet[/PDF /ImageB /Text]");
		} else {
			scrivoRiga("/ProcSet[/PDF /Text]");
		}
	} else {
		scrivoRiga("/ProcSet[/PDF /Text]");
	}

	scrivoRiga("/Font <<");
	int i = 0;
	PDFFont f = null;
	// getFont returns null past the last index, which ends the loop.
	while ((f = getFont(i)) != null) {
		scrivoRiga("/" + f.getName() + " " + f.getClassNum() + " 0 R");
		i++;
	}
	scrivoRiga(">>");
	
	if (eoc != null) {
		if (eoc.getBImage()) {
			scrivoRiga("/XObject <<");

			Enumeration e = eoc.getImg();
			PDFImage pdfi = null;
			
			while (e.hasMoreElements()) {
				pdfi = (PDFImage) e.nextElement();
				// Each image is registered as /Im<n>, the name a page stream paints with Do.
				scrivoRiga("/Im" + pdfi.getImgNbr() + " " + pdfi.getClassNum() + " 0 R");
			}
			scrivoRiga(">>");
		}
	}

	scrivoRiga(">>");
	scrivoRiga("endobj");
}
/**
 * Returns null for any index outside the list. num equal to the size passes the check, but get
 * throws and the catch returns null, as for index 14 with fourteen fonts.
 */
public PDFFont getFont(int num) {
	try {
		if (num > fonts.size()) {
			return null;
		}
		return fonts.get(num);
	} catch (Exception e) {
		return null;
	}
}
/**
 * Returns null unless a collection exists and reports images; PDFPageStream skips a null
 * enumeration.
 */
public Enumeration getImg() {
	if (eoc != null) {
		if (eoc.getBImage()) {
			return eoc.getImg();
		}
	}
	return null;
}
public Enumeration getSqr() {
	if (eoc == null) {
		return null;
	}	
	return eoc.getSqr();
}
public Enumeration getTxt() {
	if (eoc == null) {
		return null;
	}	
	return eoc.getTxt();
}
/**
 * Registration order fixes the index used by getFont, and F1 to F14 are the names page streams
 * select with /Fn ... Tf. Symbol and ZapfDingbats get a null encoding, while the others get
 * WinAnsiEncoding.
 */
private void setDefault() {
	if (eoc == null) {
		dftFont = "F1";
	} else {
		dftFont = eoc.getDftFont();
	}
	
	PDFFont font1 = new PDFFont("Font");
	font1.setSubType("Type1");
	font1.setName("F1");
	font1.setBaseFont("Courier");
	font1.setEncoding("WinAnsiEncoding");
	setFont(font1);
	PDFFont font2 = new PDFFont("Font");
	font2.setSubType("Type1");
	font2.setName("F2");
	font2.setBaseFont("Courier-Bold");
	font2.setEncoding("WinAnsiEncoding");
	setFont(font2);
	PDFFont font3 = new PDFFont("Font");
	font3.setSubType("Type1");
	font3.setName("F3");
	font3.setBaseFont("Courier-Oblique");
	font3.setEncoding("WinAnsiEncoding");
	setFont(font3);
	PDFFont font4 = new PDFFont("Font");
	font4.setSubType("Type1");
	font4.setName("F4");
	font4.setBaseFont("Courier-BoldOblique");
	font4.setEncoding("WinAnsiEncoding");
	setFont(font4);
	PDFFont font5 = new PDFFont("Font");
	font5.setSubType("Type1");
	font5.setName("F5");
	font5.setBaseFont("Times-Roman");
	font5.setEncoding("WinAnsiEncoding");
	setFont(font5);
	PDFFont font6 = new PDFFont("Font");
	font6.setSubType("Type1");
	font6.setName("F6");
	font6.setBaseFont("Times-Bold");
	font6.setEncoding("WinAnsiEncoding");
	setFont(font6);
	PDFFont font7 = new PDFFont("Font");
	font7.setSubType("Type1");
	font7.setName("F7");
	font7.setBaseFont("Times-Italic");
	font7.setEncoding("WinAnsiEncoding");
	setFont(font7);
	PDFFont font8 = new PDFFont("Font");
	font8.setSubType("Type1");
	font8.setName("F8");
	font8.setBaseFont("Times-BoldItalic");
	font8.setEncoding("WinAnsiEncoding");
	setFont(font8);
	PDFFont font9 = new PDFFont("Font");
	font9.setSubType("Type1");
	font9.setName("F9");
	font9.setBaseFont("Helvetica");
	font9.setEncoding("WinAnsiEncoding");
	setFont(font9);
	PDFFont font10 = new PDFFont("Font");
	font10.setSubType("Type1");
	font10.setName("F10");
	font10.setBaseFont("Helvetica-Bold");
	font10.setEncoding("WinAnsiEncoding");
	setFont(font10);
	PDFFont font11 = new PDFFont("Font");
	font11.setSubType("Type1");
	font11.setName("F11");
	font11.setBaseFont("Helvetica-Oblique");
	font11.setEncoding("WinAnsiEncoding");
	setFont(font11);
	PDFFont font12 = new PDFFont("Font");
	font12.setSubType("Type1");
	font12.setName("F12");
	font12.setBaseFont("Helvetica-BoldOblique");
	font12.setEncoding("WinAnsiEncoding");
	setFont(font12);
	PDFFont font13 = new PDFFont("Font");
	font13.setSubType("Type1");
	font13.setName("F13");
	font13.setBaseFont("Symbol");
	font13.setEncoding(null);
	setFont(font13);
	PDFFont font14 = new PDFFont("Font");
	font14.setSubType("Type1");
	font14.setName("F14");
	font14.setBaseFont("ZapfDingbats");
	font14.setEncoding(null);
	setFont(font14);

}
/**
 * Appends without checking names, so a duplicate is written as a second entry.
 */
public void setFont(PDFFont font) {
	fonts.add(font);
}
public String getDftFont() {
	return dftFont;
}
}
