/*
 * Holds the print settings for one document: the first and last page to print, the document's page
 * count, the number of copies and a save flag kept as text. PrintPropertiesUI stores "*YES" or
 * "*NO" as that flag.
 */
package com.pelladex.print;

/*
 *  Proprieta per la stampa di un documento
 */
public class PrintProperties {

	private int startPage = 0;
	private int endPage = 0;
	private int pages = 0;
	private int copies = 0;
	private String save = "";
		
	public int getCopies() {
		return copies;
	}
	public int getEndPage() {
		return endPage;
	}
	public String getSave() {
		return save;
	}
	public int getStartPage() {
		return startPage;
	}
	public void setCopies(int i) {
		copies = i;
	}
	public void setEndPage(int i) {
		endPage = i;
	}
	public void setSave(String string) {
		save = string;
	}
	public void setStartPage(int i) {
		startPage = i;
	}
	public int getPages() {
		return pages;
	}
	public void setPages(int i) {
		pages = i;
	}
}
