/*
 * Builds a complete PDF from a catalog, optional external objects, a resource dictionary with its
 * fonts, and a page collection, all wired up in the constructor by setDefaults. addRow passes
 * content to the page collection. generatePDF takes the ordered object list from getPDFObject and
 * writes each object's bytes, recording the offset of each one. It then writes the cross-reference
 * table, the trailer with the catalog as root, and the start offset of that table.
 */
package com.pelladex.pdf;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class PDFManager {
    private Vector<PDFClass> PDFObjects = null;
    private PDFCatalog cat = null;
    private PDFResources res = null;
    private PDFPageCollection coll = null;
    private PDFExtObjCollection extColl = null;
    private int row = 0;
    private int col = 0;
    private String fRes = null;
    private String[] fResArray = null;
    /**
     * A document with no resource file.
     */
    public PDFManager(int row, int col) {
        // The cast picks the String constructor, because a bare null would match both the String
        // and String[] versions.
        this(row, col, (String) null);
    }

    public PDFManager(int row, int col, String[] fResArray) {
        this.row = row;
        this.col = col;
        this.fResArray = fResArray;
        setDefaults();
    }

    public PDFManager(int row, int col, String fRes) {
        this.row = row;
        this.col = col;
        this.fRes = fRes;
        setDefaults();
    }

    public void addRow(String content, int rowNbr, String[] pageContent) {
        coll.addRow(content, rowNbr, pageContent);
    }

    /**
     * Offsets are counted from the getLength of each object, so they are correct only if that
     * equals the byte count of getContent. For example, the header is 10 bytes, so the first
     * object sits at 10 and its entry is "0000000010 00000 n".
     */
    public void generatePDF(FileOutputStream out) throws IOException {
        Enumeration e = getPDFObject().elements();
        int i = 0;
        long position = 0;
        String xref[] = new String[PDFObjects.size() + 1];
        // Entry 0 is the free-list head that a PDF cross-reference table always starts with.
        xref[0] = "0000000000 65535 f";
        String matrice = "0000000000 00000 n";
        out.write(getByte("%PDF-1.3\r\n"));
        position = position + 10;
        while (e.hasMoreElements()) {
            String str = Long.toString(position);
            i++;
            // Left-pads the offset with zeros to 10 digits: offset 1234 becomes "0000001234 00000
            // n".
            xref[i] = matrice.substring(0, 10 - str.length()) + str + matrice.substring(10);
            PDFClass pc = (PDFClass) e.nextElement();
            out.write(pc.getContent());
            position = position + pc.getLength();
        }
        out.write(getByte("xref\r\n"));
        out.write(getByte("0 " + xref.length + "\r\n"));
        for (i = 0; i < xref.length; i++) {
            out.write(getByte(xref[i] + "\r\n"));
        }
        out.write(getByte("trailer\r\n"));
        out.write(getByte("<<\r\n"));
        out.write(getByte("/Size " + xref.length + "\r\n"));
        out.write(getByte("/Root " + cat.getClassNum() + " 0 R\r\n"));
        out.write(getByte(">>\r\n"));
        out.write(getByte("startxref\r\n"));
        // After the loop, position is the offset where "xref" begins, which startxref must point
        // to.
        out.write(getByte(position + "\r\n"));
        out.write(getByte("%%EOF\r\n"));
    }
    

    private byte[] getByte(String inp) {
        return inp.getBytes();
    }

    /**
     * Rebuilds the list on each call in a fixed order. The catalog comes first, then each image
     * followed by its length object, then the resources and their fonts, then the page collection,
     * then each page with its stream and that stream's length.
     */
    public Vector getPDFObject() {
        PDFObjects = new Vector<>();
        PDFObjects.add(cat);
        if (extColl != null) {
            if (extColl.getBImage()) {
                Enumeration e = extColl.getImg();
                while (e.hasMoreElements()) {
                    PDFImage pdfi = (PDFImage) e.nextElement();
                    PDFObjects.add(pdfi);
                    PDFObjects.add(pdfi.getStreamLength());
                }
            }
        }
        PDFObjects.add(res);
        int i = 0;
        // Fonts are taken by index from 0 until getFont returns null.
        while (true) {
            PDFFont f = res.getFont(i);
            if (f == null) {
                break;
            }
            PDFObjects.add(f);
            i++;
        }
        PDFObjects.add(coll);
        Enumeration e = coll.getPagesList().elements();
        while (e.hasMoreElements()) {
            PDFPage page = (PDFPage) e.nextElement();
            PDFObjects.add(page);
            PDFObjects.add(page.getPageStream());
            PDFObjects.add(page.getPageStream().getStreamLength());
        }
        return PDFObjects;
    }

    /**
     * Only one of fRes and fResArray is set by any constructor; when neither is given, extColl
     * stays null and the resources get null.
     */
    private void setDefaults() {
        cat = new PDFCatalog("Catalog");
        if (fRes != null) {
            extColl = new PDFExtObjCollection(fRes);
        }
        if (fResArray != null) {
            extColl = new PDFExtObjCollection(fResArray);
        }
        res = new PDFResources("Resources", extColl);
        coll = new PDFPageCollection("PageCollection", row, col, res);
        cat.setColl(coll);
    }
}
