/*
 * Holds one text that a resource file adds to the page: its position, font and height, the text
 * itself, the pages it applies to and an optional condition on a field of the page.
 * PDFExtObjCollection creates it and fills it through propertyFromXML from a text element. The
 * direct print in SpoolManager reads it through the getters. It skips the text when the scope does
 * not match the page, or, with ifRow other than 0, when the condition on the page lines fails.
 */
package com.pelladex.pdf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Testo aggiunto alla pagina (risorsa esterna)
 */
public class PDFExtText {

	// Ambito: A, F, S, E, O o numero pagina
	private String fieldScope = new String();
	// Colonna e riga di stampa
	private int fieldCol = 0;
	private int fieldRow = 0;
	// Font (F1..F14) e sua altezza
	private String fieldFont = "F1";
	/**
	 * The default height is PDFParms.FONTDIM as it stands when the object is built, truncated to
	 * int: a size of "7.06" gives 7.
	 */
	private int fieldHeight = (int) Double.parseDouble(PDFParms.FONTDIM);
	// Testo da stampare
	private String fieldText = new String();
	// Condizione @@IF
	private int ifRow = 0;
	private int ifFromCol = 0;
	private int ifToCol = 0;
	private String ifOperator = null;
	private String ifValue = null;

	public PDFExtText() {
		super();
	}

	public String getScope() {
		return fieldScope;
	}
	public int getCol() {
		return fieldCol;
	}
	public int getRow() {
		return fieldRow;
	}
	public String getFont() {
		return fieldFont;
	}
	public int getHeight() {
		return fieldHeight;
	}
	public String getText() {
		return fieldText;
	}
	public int getIfRow() {
		return ifRow;
	}
	public int getIfFromCol() {
		return ifFromCol;
	}
	public int getIfToCol() {
		return ifToCol;
	}
	public String getIfOperator() {
		return ifOperator;
	}
	public String getIfValue() {
		return ifValue;
	}

	/*
	 * Load property from xml (elementi figli come PDFImage e PDFSqr)
	 */
	public void propertyFromXML(Node node) throws Exception {

		// Each child element sets one field, unknown names are ignored and a repeated name
		// overwrites the earlier value. Only col, row, font and height are trimmed; text takes the
		// full text content of its element, including nested text. A value that is not a number
		// throws NumberFormatException to the caller, and the fields read before it stay set.
		NodeList nl = node.getChildNodes();

		for (int i = 0; i < nl.getLength(); i++) {

			Node nd = nl.item(i);
			if (nd.getNodeName().equals("col"))
				fieldCol = Integer.parseInt(nd.getFirstChild().getNodeValue().trim());
			else if (nd.getNodeName().equals("row"))
				fieldRow = Integer.parseInt(nd.getFirstChild().getNodeValue().trim());
			else if (nd.getNodeName().equals("font"))
				fieldFont = nd.getFirstChild().getNodeValue().trim();
			else if (nd.getNodeName().equals("height"))
				fieldHeight = Integer.parseInt(nd.getFirstChild().getNodeValue().trim());
			else if (nd.getNodeName().equals("text"))
				fieldText = nd.getTextContent();
			else if (nd.getNodeName().equals("scope"))
				fieldScope = nd.getFirstChild().getNodeValue();
			else if (nd.getNodeName().equals("ifRow"))
				ifRow = Integer.parseInt(nd.getFirstChild().getNodeValue().trim());
			else if (nd.getNodeName().equals("ifFromCol"))
				ifFromCol = Integer.parseInt(nd.getFirstChild().getNodeValue().trim());
			else if (nd.getNodeName().equals("ifToCol"))
				ifToCol = Integer.parseInt(nd.getFirstChild().getNodeValue().trim());
			else if (nd.getNodeName().equals("ifOperator"))
				ifOperator = nd.getFirstChild().getNodeValue();
			else if (nd.getNodeName().equals("ifValue"))
				ifValue = nd.getFirstChild().getNodeValue();
		}
	}
}
