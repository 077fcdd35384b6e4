package com.pelladex.pdf;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Oggetti esterni della pagina letti dai file XML delle risorse:
 * <resources>
 *   <defaultFont>F1</defaultFont>
 *   <image> ... (PDFImage.propertyFromXML) </image>
 *   <square> ... (PDFSqr.propertyFromXML) </square>
 *   <text> ... (PDFExtText.propertyFromXML) </text>
 * </resources>
 */
public class PDFExtObjCollection {

	private Vector<PDFImage> img = new Vector<PDFImage>();
	private Vector<PDFSqr> sqr = new Vector<PDFSqr>();
	private Vector<PDFExtText> txt = new Vector<PDFExtText>();
	private String dftFont = "F1";

	public PDFExtObjCollection(String file) {
		this(new String[] { file });
	}

	public PDFExtObjCollection(String[] files) {
		for (int i = 0; i < files.length; i++) {
			leggoFile(files[i]);
		}
	}

	/*
	 * Lettura di un file di risorse; un file illeggibile viene segnalato e saltato
	 */
	private void leggoFile(String file) {
		NodeList nl = null;
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file.trim()));
			nl = doc.getDocumentElement().getChildNodes();
		} catch (Exception e) {
			System.out.println(e.toString());
			return;
		}
		for (int i = 0; i < nl.getLength(); i++) {
			Node nd = nl.item(i);
			try {
				if (nd.getNodeName().equals("image")) {
					// L'immagine ha gia' preso i suoi numeri oggetto: resta in lista anche se
					// la sua descrizione e' errata, altrimenti la xref non torna
					PDFImage pi = new PDFImage();
					img.add(pi);
					pi.propertyFromXML(nd);
				} else if (nd.getNodeName().equals("square")) {
					PDFSqr ps = new PDFSqr();
					ps.propertyFromXML(nd);
					sqr.add(ps);
				} else if (nd.getNodeName().equals("text")) {
					PDFExtText pt = new PDFExtText();
					pt.propertyFromXML(nd);
					txt.add(pt);
				} else if (nd.getNodeName().equals("defaultFont")) {
					dftFont = nd.getFirstChild().getNodeValue().trim();
				}
			} catch (Exception e) {
				System.out.println(file + ": " + nd.getNodeName() + ": " + e.toString());
			}
		}
	}

	public boolean getBImage() {
		return !img.isEmpty();
	}

	public Enumeration getImg() {
		return img.elements();
	}

	public Enumeration getSqr() {
		return sqr.elements();
	}

	public Enumeration getTxt() {
		return txt.elements();
	}

	public String getDftFont() {
		return dftFont;
	}
}
