/*
 * Writes one page object whose dictionary points to its parent page collection, the shared
 * resources and its own content stream. The constructor builds that content stream from the
 * collection's size, rows and columns, from the resources' default font, images, text and squares,
 * and from the page number and content lines.
 */
package com.pelladex.pdf;

public class PDFPage extends PDFClass {
    private PDFPageCollection collection = null;
    private PDFResources resource = null;
    private PDFPageStream fieldPageStream = null;
    private int nbrPage = 0;
    private String[] pageContent = null;
    /**
     * Builds a fresh collection and resources of its own, with page number 0 and no content.
     */
    public PDFPage() {
        this("Page", new PDFPageCollection(), new PDFResources(), 0, null);
    }

    public PDFPage(String type, PDFPageCollection collection, PDFResources resource, int nbrPage, String[] pageContent) {
        super(type);
        this.collection = collection;
        this.resource = resource;
        this.nbrPage = nbrPage;
        this.pageContent = pageContent;
        // Must run after the fields are assigned, because the stream is built from collection and
        // resource.
        setPageStream();
    }

    /**
     * Each reference uses another object's class number in the form "N 0 R", so those objects must
     * be written to the same file.
     */
    protected void generaClasse() {
        setLength(0);
        scrivoRiga(getClassNum() + " 0 obj");
        scrivoRiga("<<");
        scrivoRiga("/Type /Page");
        scrivoRiga("/Parent " + collection.getClassNum() + " 0 R");
        scrivoRiga("/Resources " + resource.getClassNum() + " 0 R");
        scrivoRiga("/Contents " + getPageStream().getClassNum() + " 0 R");
        scrivoRiga(">>");
        scrivoRiga("endobj");
    }

    public PDFPageStream getPageStream() {
        return fieldPageStream;
    }

    private void setPageStream() {
        fieldPageStream = new PDFPageStream("PageStream", collection.getXLength(), collection.getYLength(), collection.getRow(), collection.getCol(), resource.getDftFont(), resource.getImg(), resource.getTxt(), resource.getSqr(), nbrPage, pageContent);
    }
}
