/*
 * Image piece of a page: the file to draw at the starting cell inherited from PageContent.
 */
package com.pelladex.pdf.content;

public class ImageContent extends PageContent {

	private String file = null;

	public ImageContent() {
		super();
		setContentType(PageContentType.IMAGE);
	}

	protected void localInit() {
		super.localInit();
		file = null;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
