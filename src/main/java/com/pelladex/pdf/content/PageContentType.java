/*
 * Kinds of page content, set by each PageContent subclass constructor.
 */
package com.pelladex.pdf.content;

public enum PageContentType {
	TEXT, IMAGE, SQUARE
}
