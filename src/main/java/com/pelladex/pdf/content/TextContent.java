/*
 * Holds one text item of a page (font name, size and string), tagged TEXT so PageImageGenerator
 * casts it and draws it as text.
 */
package com.pelladex.pdf.content;

public class TextContent extends PageContent {
	
	private String fontName = null;
	private int fontDim = 0;
	private String text = null;
	
	public TextContent() {
		super();
		setContentType(PageContentType.TEXT);
	}
	
	/**
	 * Clears the text fields back to their defaults after the parent's own reset.
	 */
	protected void localInit() {
		super.localInit();
		fontName = null;
		fontDim = 0;
		text = null;
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontDim() {
		return fontDim;
	}

	public void setFontDim(int fontDim) {
		this.fontDim = fontDim;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
