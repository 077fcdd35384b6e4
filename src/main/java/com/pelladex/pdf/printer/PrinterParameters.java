/*
 * Carries the settings PrintManager.init reads: printer and job names (null means the defaults)
 * and the page grid size in rows and columns.
 */
package com.pelladex.pdf.printer;

public class PrinterParameters {

	private String printerName = null;
	private String printJobName = null;
	private int pageCols = 0;
	private int pageRows = 0;
	
	/**
	 * -1 marks the grid as unset. init passes both values straight to the generator, so callers
	 * set them first.
	 */
	public PrinterParameters() {
		setPrinterName(null);
		setPrintJobName(null);
		setPageCols(-1);
		setPageRows(-1);
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public int getPageCols() {
		return pageCols;
	}

	public void setPageCols(int pageCols) {
		this.pageCols = pageCols;
	}

	public int getPageRows() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public String getPrintJobName() {
		return printJobName;
	}

	public void setPrintJobName(String printJobName) {
		this.printJobName = printJobName;
	}
}
