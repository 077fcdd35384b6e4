package com.pelladex.pdf.content;

/**
 * One piece of a page to print: its type and its starting cell (row and column).
 */
public abstract class PageContent {

	private PageContentType contentType = null;
	private int startRow = 0;
	private int startCol = 0;

	public PageContent() {
		localInit();
	}

	/**
	 * Resets the position; the content type stays, as the subclass set it.
	 */
	protected void localInit() {
		startRow = 0;
		startCol = 0;
	}

	public PageContentType getContentType() {
		return contentType;
	}

	public void setContentType(PageContentType contentType) {
		this.contentType = contentType;
	}

	public int getStartRow() {
		return startRow;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	public int getStartCol() {
		return startCol;
	}

	public void setStartCol(int startCol) {
		this.startCol = startCol;
	}
}
