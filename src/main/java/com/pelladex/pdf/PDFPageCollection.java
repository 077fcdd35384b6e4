/*
 * Acts as the PDF pages object: it creates pages as rows arrive, keeps them in order, and writes a
 * /Pages dictionary with each page's reference and a media box sized from the row and column
 * counts. Each page it creates gets this collection and the shared resources. PDFPage then reads
 * the sizes and the row and column counts back from here to build its stream, so those values must
 * be set before the first addRow.
 */
package com.pelladex.pdf;

import java.util.Enumeration;
import java.util.Vector;

public class PDFPageCollection extends PDFClass {
    private int fieldRow = 0;

    private int fieldCol = 0;

    private int fieldXLength = 0;
    private int fieldYLength = 0;
    private PDFResources resources = null;
    private PDFPage actualPage = null;
    private int actualRow = 0;
    private Vector<PDFPage> pagesList = null;
    private int fieldNbrPage = 0;
    /**
     * With zero rows and columns, setXY gives a 10 by 10 media box.
     */
    public PDFPageCollection() {
        this("PageCollection", 0, 0, new PDFResources());
    }

    public PDFPageCollection(String type, int row, int col, PDFResources resource) {
        super(type);
        setRow(row);
        setCol(col);
        resources = resource;
        // Must run after setRow and setCol, because it reads them.
        setXY();
        setDefault();
    }

    /**
     * Starts a new page on the first call, or when rowNbr drops below the previous row. For
     * example, rows 1, 2, 3, 1 give two pages. pageContent is used only when a page is created.
     */
    public void addRow(String content, int rowNbr, String[] pageContent) {
        // An actualRow of 0 means no page exists yet. A rowNbr of 0 leaves actualRow at 0, so the
        // next call opens another page.
        if (rowNbr < actualRow || actualRow == 0) {
            // The count rises before the page is built, so the first page gets number 1.
            setNbrPage(getNbrPage() + 1);
            actualPage = new PDFPage("Page", this, resources, getNbrPage(), pageContent);
            pagesList.add(actualPage);
        }
        actualRow = rowNbr;
        // An equal row number stays on the current page. For rows 2 and 2, the second call adds to
        // the page the first call opened.
        actualPage.getPageStream().addRiga(content, rowNbr);
    }

    private void elencoPagine() {
        PDFPage p;
        Enumeration e = pagesList.elements();
        while (e.hasMoreElements()) {
            p = (PDFPage) e.nextElement();
            scrivoRiga(p.getClassNum() + " 0 R");
        }
    }

    protected void generaClasse() {
        // Clears the length so it counts only the bytes written by this call.
        setLength(0);
        scrivoRiga(getClassNum() + " 0 obj");
        scrivoRiga("<<");
        scrivoRiga("/Type /Pages");
        // /Count and /Kids both come from pagesList, so they always agree.
        scrivoRiga("/Count " + pagesList.size());
        scrivoRiga("/Kids [");
        elencoPagine();
        scrivoRiga("]");
        scrivoRiga("/MediaBox [ 0 0 " + getXLength() + " " + getYLength() + " ]");
        scrivoRiga(">>");
        scrivoRiga("endobj");
    }

    public int getCol() {
        return fieldCol;
    }

    public int getNbrPage() {
        return fieldNbrPage;
    }

    public Vector getPagesList() {
        return pagesList;
    }

    public int getRow() {
        return fieldRow;
    }

    public int getXLength() {
        return fieldXLength;
    }

    public int getYLength() {
        return fieldYLength;
    }

    public void setCol(int col) {
        fieldCol = col;
    }

    private void setDefault() {
        actualRow = 0;
        pagesList = new Vector<>();
        setNbrPage(0);
    }

    public void setNbrPage(int nbrPage) {
        fieldNbrPage = nbrPage;
    }

    public void setRow(int row) {
        fieldRow = row;
    }

    public void setXLength(int xLength) {
        fieldXLength = xLength;
    }

    private void setXY() {
        // Page size is the count times the multiplier, plus 10, truncated to int. For example,
        // 480.6 + 10 gives 490.
        setXLength((int) ((getCol() * PDFParms.COLMULT) + 10.0));
        setYLength((int) ((getRow() * PDFParms.ROWMULT) + 10.0));
    }

    public void setYLength(int yLength) {
        fieldYLength = yLength;
    }
}
