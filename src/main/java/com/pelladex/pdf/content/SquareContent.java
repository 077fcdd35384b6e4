/*
 * Holds box data that SpoolManager.print builds from each PDFSqr of a resource and passes, with
 * the other contents of the page, to the print manager.
 */
package com.pelladex.pdf.content;

/**
 * A box from (startRow, startCol) to (endRow, endCol): border height, whether the border sits on
 * the cell edges, inner and border colours (0-255).
 */
public class SquareContent extends PageContent {

	private int endRow = 0;
	private int endCol = 0;
	private int height = 0;
	/**
	 * SpoolManager sets this to the opposite of the resource's extCoord flag.
	 */
	private boolean border = false;
	/**
	 * Colour components are 0-255, as converted by SpoolManager.rgb.
	 */
	private int innerR = 0;
	private int innerG = 0;
	private int innerB = 0;
	private int borderR = 0;
	private int borderG = 0;
	private int borderB = 0;

	public SquareContent() {
		super();
		// Set after super() because the base constructor leaves the type null.
		setContentType(PageContentType.SQUARE);
	}

	/**
	 * Called from the PageContent constructor, so it runs before this class's field initializers;
	 * it sets the end cell, height and both colours to 0 and the border flag to false.
	 */
	protected void localInit() {
		super.localInit();
		endRow = 0;
		endCol = 0;
		height = 0;
		border = false;
		innerR = innerG = innerB = 0;
		borderR = borderG = borderB = 0;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	public void setEndCol(int endCol) {
		this.endCol = endCol;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isBorder() {
		return border;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	public int getInnerR() {
		return innerR;
	}

	public void setInnerR(int innerR) {
		this.innerR = innerR;
	}

	public int getInnerG() {
		return innerG;
	}

	public void setInnerG(int innerG) {
		this.innerG = innerG;
	}

	public int getInnerB() {
		return innerB;
	}

	public void setInnerB(int innerB) {
		this.innerB = innerB;
	}

	public int getBorderR() {
		return borderR;
	}

	public void setBorderR(int borderR) {
		this.borderR = borderR;
	}

	public int getBorderG() {
		return borderG;
	}

	public void setBorderG(int borderG) {
		this.borderG = borderG;
	}

	public int getBorderB() {
		return borderB;
	}

	public void setBorderB(int borderB) {
		this.borderB = borderB;
	}
}
