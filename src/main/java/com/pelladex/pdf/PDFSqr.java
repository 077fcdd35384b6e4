package com.pelladex.pdf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Pdf Quadratini  
 */
public class PDFSqr {

	// Altezza bordi quadrati
	private int fieldHeight = 0;
	// Riga dei quadrati
	private int fieldRow = 0;
	// Colonna di partenza
	private int fieldCol = 0;
	// Colore bordi quadrati
	private String fieldBColor = new String();
	// Se a false: attiva i bordi quadrati
	private boolean fieldExtCoord = false;
	// Colore interno quadrati
	private String fieldIColor = new String();
	// Colonna di termine dell'ultimo quadratino
	private int fieldSCol = 0;
	// Ambito di riempimento dei quadrati
	private String fieldScope = new String();
	// Font del carattere da stampare
	private String fieldFont = new String();
	// Altezza del carattere da stampare
	private int fieldFontHeight = 0;
	// Riga di termine dell'ultimo quadratino
	private int fieldSRow = 0;
	// Condizione @@IF
	private int ifRow = 0;
	private int ifFromCol = 0;
	private int ifToCol = 0;
	private String ifOperator = null;
	private String ifValue = null;
	
	/*
	 * No args constructor
	 */
	public PDFSqr() {
		// The type string passed on here is not stored by either constructor.
		this("Sqr");	
	}
	
	/*
	 * Constructor
	 */
	public PDFSqr(String type) {
		// Scope is not reset here, so it stays an empty string until the XML sets it.
		setDefaults();
	}
	
	/*
	 * Getter
	 */
	public String getBColor() {
		return fieldBColor;
	}
	public String getFont() {
		return fieldFont;
	}
	public int getCol() {
		return fieldCol;
	}
	public boolean getExtCoord() {
		return fieldExtCoord;
	}
	public int getHeight() {
		return fieldHeight;
	}
	public int getFontHeight() {
		return fieldFontHeight;
	}
	public String getIColor() {
		return fieldIColor;
	}
	public int getRow() {
		return fieldRow;
	}
	public int getSCol() {
		return fieldSCol;
	}
	public String getScope() {
		return fieldScope;
	}
	public int getSRow() {
		return fieldSRow;
	}
	/*
	 * Setter
	 */
	public void setBColor(String bColor) {
		fieldBColor = bColor;
	}
	public void setFont(String font) {
		fieldFont = font;
	}
	public void setCol(int col) {
		fieldCol = col;
	}
	// Assegna parametri di default
	private void setDefaults() {
		
		// Altezza bordi quadrati
		setHeight(0);
		// Altezza del carattere da stampare
		setFontHeight(0);
		// Riga di partenza
		setRow(0);
		// Colonna di partenza
		setCol(0);	
		// Riga di termine dell'ultimo quadratino
		setSRow(0);
		// Colonna di termine dell'ultimo quadratino
		setSCol(0);
		// Visualizza bordi quadrato
		setExtCoord(false);
		// Colore bordi quadrati
		setBColor("0.00 0.00 0.00");
		// Unlike the two colour strings, the font defaults to null, so getFont returns null until
		// the XML supplies one.
		setFont(null);
		// Colore interno quadratini
		setIColor("0.00 0.00 0.00");
		
		// Condizione @@IF
		setIfRow(0);
		// The @@IF columns start at 0 and the operator and value at null. Callers can read a null
		// operator as "no condition loaded".
		setIfFromCol(0);
		setIfToCol(0);
		setIfOperator(null);
		setIfValue(null);
		
	}
		/*
	 * @return Returns the ifFromCol.
	 */
	public int getIfFromCol() {
		return ifFromCol;
	}
	/*
	 * @param ifFromCol The ifFromCol to set.
	 */
	public void setIfFromCol(int ifFromCol) {
		this.ifFromCol = ifFromCol;
	}
	/*
	 * @return Returns the ifOperator.
	 */
	public String getIfOperator() {
		return ifOperator;
	}
	/*
	 * @param ifOperator The ifOperator to set.
	 */
	public void setIfOperator(String ifOperator) {
		this.ifOperator = ifOperator;
	}
	/*
	 * @return Returns the ifRow.
	 */
	public int getIfRow() {
		return ifRow;
	}
	/*
	 * @param ifRow The ifRow to set.
	 */
	public void setIfRow(int ifRow) {
		this.ifRow = ifRow;
	}
	/*
	 * @return Returns the ifToCol.
	 */
	public int getIfToCol() {
		return ifToCol;
	}
	/*
	 * @param ifToCol The ifToCol to set.
	 */
	public void setIfToCol(int ifToCol) {
		this.ifToCol = ifToCol;
	}
	/*
	 * @return Returns the ifValue.
	 */
	public String getIfValue() {
		return ifValue;
	}
	/*
	 * @param ifValue The ifValue to set.
	 */
	public void setIfValue(String ifValue) {
		this.ifValue = ifValue;
	}
	public void setExtCoord(boolean extCoord) {
		fieldExtCoord = extCoord;
	}
	public void setHeight(int height) {
		fieldHeight = height;
	}
	public void setFontHeight(int fontHeight) {
		fieldFontHeight = fontHeight;
	}
	public void setIColor(String iColor) {
		fieldIColor = iColor;
	}
	public void setRow(int row) {
		fieldRow = row;
	}
	public void setSCol(int sCol) {
		fieldSCol = sCol;
	}
	public void setScope(String scope) {
		fieldScope = scope;
	}
	public void setSRow(int sRow) {
		fieldSRow = sRow;
	}

	/*
	 * Load property from xml
	 */
	public void propertyFromXML(Node node) throws Exception {

		NodeList nl = node.getChildNodes();
		
		// Children are matched by exact, case-sensitive name. Unknown names and whitespace text
		// nodes fall through unchanged. A repeated element overwrites the earlier value.
		for (int i=0; i<nl.getLength(); i++)	{
		
			Node nd = nl.item(i);
			// A matched element with no text child makes getFirstChild null and throws.
			// Non-numeric text for an int field throws NumberFormatException. Both propagate to
			// the caller, leaving earlier fields already set.
			if (nd.getNodeName().equals("startCol")) 
			    setCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("startRow")) 
				setRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("endCol")) 
				setSCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("endRow")) 
				setSRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("edgeHeight")) 
				setHeight(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("edgeColor")) 
				setBColor(nd.getFirstChild().getNodeValue());
			else if (nd.getNodeName().equals("innerColor")) 
				setIColor(nd.getFirstChild().getNodeValue());
			else if (nd.getNodeName().equals("border")) 
				setExtCoord(new Boolean(nd.getFirstChild().getNodeValue()).booleanValue());
			else if (nd.getNodeName().equals("font")) 
				setFont(nd.getFirstChild().getNodeValue());
			else if (nd.getNodeName().equals("fontHeight")) 
				setFontHeight(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("scope")) 
				setScope(nd.getFirstChild().getNodeValue());
			else if (nd.getNodeName().equals("ifRow")) 
				setIfRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("ifFromCol")) 
				setIfFromCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
			else if (nd.getNodeName().equals("ifToCol")) 
				setIfToCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());			
			else if (nd.getNodeName().equals("ifOperator")) 
				setIfOperator(nd.getFirstChild().getNodeValue());			
			else if (nd.getNodeName().equals("ifValue")) 
				setIfValue(nd.getFirstChild().getNodeValue());			
			
		}
	}
}
