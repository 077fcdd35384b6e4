/*
 * Writes one image as a PDF image object whose stream holds the raw bytes of a file, declared as
 * DCT (JPEG) data in RGB or gray. Each instance takes a sequence number from a class-wide counter
 * and owns a separate length object that the /Length entry points to. Reading the file during
 * generation stores the byte count in that length object. Position, size, colour, scope and
 * condition values come from setters or from XML child elements, and changes to scope are reported
 * through bean property change support.
 */
package com.pelladex.pdf;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Size, position, colour and condition values are plain fields with no checks on range or sign.
 */
public class PDFImage extends PDFClass {
    private boolean fieldColor = false;
    private int fieldHeight = 0;

    private int fieldWidth = 0;

    /**
     * Shared by all instances and only ever incremented in setDefaults, so the first image created
     * gets number 1, the second 2, and so on.
     */
    private static int imageNumber;
    /**
     * Created once per image in setDefaults; the /Length entry refers to it indirectly because the
     * byte count is only known after the file is read.
     */
    private PDFStreamLength fieldStreamLength = null;
    private int fieldImgNbr = 0;
    private String file = null;
    private int fieldCol = 0;
    private int fieldRow = 0;
    /**
     * The condition fields are filled by their setters or by propertyFromXML; this class only
     * stores and returns them.
     */
    private int ifRow = 0;
    private int ifFromCol = 0;
    private int ifToCol = 0;
    private String ifOperator = null;
    private String ifValue = null;
    /**
     * Starts as a non-null string so the first setScope has a real old value to report.
     */
    private String fieldScope = new String();
    /**
   * Used to manage PropertyChangeListeners
   */
    protected transient PropertyChangeSupport propertyChange;

    /**
     * With no file, leggoFile returns null, so the stream body stays empty unless a file is set
     * later from XML.
     */
    public PDFImage() {
        this(null, "Image");
    }

    public PDFImage(String file) {
        this(file, "Image");
    }

    /**
     * The type goes to PDFClass, and setDefaults then gives this image its number and length
     * object.
     */
    public PDFImage(String file, String type) {
        super(type);
        this.file = file;
        setDefaults();
    }

    /**
   * Adds a PropertyChangeListener to the listener list.
   * @param listener The listener to add
   */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener){
        getPropertyChange().addPropertyChangeListener(listener);
    }

    /**
   * Adds the given PropertyChangeListener to the list and
   * registers it for receiving events only from the property with the
   * given name.
   * @param propertyName Name of the property to listen on
   * @param listener The listener to add
   */
    public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener){
        getPropertyChange().addPropertyChangeListener(propertyName, listener);
    }

    /**
   * Report a change.
   */
    public void firePropertyChange (PropertyChangeEvent evt){
        getPropertyChange().firePropertyChange(evt);
    }

    /**
   * Report a change for non-Object typed values.
   */
    public void firePropertyChange(String propertyName, int oldValue, int newValue){
        getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
   * Report a change.
   */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue){
        getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
   * Report a change for non-Object typed values.
   */
    public void firePropertyChange(String propertyName, boolean oldValue, boolean newValue){
        getPropertyChange().firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Height and width are read from the image only while either is still 0, so sizes set by
     * setter or XML take precedence. If the file cannot be decoded, the error is swallowed and the
     * sizes stay 0.
     */
    protected void generaClasse() {
        setLength(0);
        scrivoRiga(getClassNum() + " 0 obj");
        scrivoRiga("<<");
        scrivoRiga("/BitsPerComponent 8");
        if (getColor()) {
            scrivoRiga("/ColorSpace /DeviceRGB");
        } else {
            scrivoRiga("/ColorSpace /DeviceGray");
        }
        try {
            if (getHeight() == 0 || getWidth() == 0) {
                // ImageIO.read returns null when no reader fits the file, and the
                // NullPointerException that follows is caught just below.
                BufferedImage img = ImageIO.read(new File(file));
                setHeight(img.getHeight());
                setWidth(img.getWidth());
            }
        } catch (Exception e) {
        }
        // DCTDecode makes a reader decode the stream as JPEG, and leggoFile copies the file bytes
        // in unchanged, so the file must hold JPEG data.
        scrivoRiga("/Filter /DCTDecode");
        scrivoRiga("/Height " + getHeight());
        scrivoRiga("/Width " + getWidth());
        scrivoRiga("/Length " + getStreamLength().getClassNum() + " 0 R");
        scrivoRiga("/Type /XObject");
        scrivoRiga("/Subtype /Image");
        scrivoRiga(">>");
        scrivoRiga("stream");
        scrivoRiga(leggoFile());
        scrivoRiga("endstream");
        scrivoRiga("endobj");
    }

    public int getCol() {
        return fieldCol;
    }

    public boolean getColor() {
        return fieldColor;
    }

    public int getHeight() {
        return fieldHeight;
    }

    public String getFile() {
        return file;
    }

    public int getImgNbr() {
        return fieldImgNbr;
    }

    /**
     * The field is transient, so it is created lazily here, including after deserialization left
     * it null.
     */
    protected PropertyChangeSupport getPropertyChange(){
        if(propertyChange == null){
            propertyChange = new PropertyChangeSupport(this);
        };
        return propertyChange;
    }

    public int getRow() {
        return fieldRow;
    }

    public String getScope() {
        return fieldScope;
    }

    public PDFStreamLength getStreamLength() {
        return fieldStreamLength;
    }

    public int getWidth() {
        return fieldWidth;
    }

    public synchronized boolean hasListeners(String propertyName) {
        return getPropertyChange().hasListeners(propertyName);
    }

    /**
     * Sizes the array from the file length and records that same count as the stream length before
     * reading. For example, a 2048-byte JPEG gives a 2048-byte array and a /Length value of 2048.
     * On any error it prints the exception and returns null, leaving the length unchanged.
     */
    private byte[] leggoFile() {
        if (file == null) {
            return null;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[(int) raf.length()];
            getStreamLength().setStreamLength((int) raf.length());
            raf.readFully(b);
            return b;
        } catch (java.lang.Exception e) {
            System.out.println(e.toString());
            return null;
        }
    }

    /**
   * Removes a PropertyChangeListener from the listener list.
   * @param listener The PropertyChangeListener to be removed
   */
    public synchronized void removePropertyChangeListener(java.beans.PropertyChangeListener listener) {
        getPropertyChange().removePropertyChangeListener(listener);
    }

    /**
   * Removes the given PropertyChangeListener from the listener
   * list for the specified property.
   * @param propertyName The name of the property
   * @param listener The listener to remove
   */
    public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        getPropertyChange().removePropertyChangeListener(propertyName, listener);
    }

    public void setCol(int col) {
        fieldCol = col;
    }

    public void setColor(boolean color) {
        fieldColor = color;
    }

    /**
     * The increment and read happen under the class lock, so two images built at once cannot get
     * the same number.
     */
    private void setDefaults() {
        // the counter is shared by every instance, so it is guarded by the class
        synchronized (PDFImage.class) {
            fieldImgNbr = ++imageNumber;
        }
        fieldStreamLength = new PDFStreamLength("Length");
    }

    public void setHeight(int height) {
        fieldHeight = height;
    }

    public void setRow(int row) {
        fieldRow = row;
    }

    /**
     * PropertyChangeSupport sends no event when the old and new values are equal and non-null.
     */
    public void setScope(String scope) {
        String oldValue = fieldScope;
        fieldScope = scope;
        firePropertyChange("scope", oldValue, scope);
    }

    public void setWidth(int width) {
        fieldWidth = width;
    }

    /**
     * Scans only direct children and matches them by element name; other nodes, such as whitespace
     * text named "#text", are ignored. Each value is the first child's text. An empty element
     * makes getFirstChild() null and throws, and a non-numeric number throws
     * NumberFormatException.
     */
    public void propertyFromXML(Node node) throws Exception {
        NodeList nl = node.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node nd = nl.item(i);
            if (nd.getNodeName().equals("file")) {
                // Assigned directly, so no event fires and the sizes are still read from this file
                // later if they are 0.
                file = nd.getFirstChild().getNodeValue();
            } else if (nd.getNodeName().equals("col")) {
                setCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            } else if (nd.getNodeName().equals("row")) {
                setRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            } else if (nd.getNodeName().equals("height")) {
                setHeight(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            } else if (nd.getNodeName().equals("width")) {
                setWidth(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            } else if (nd.getNodeName().equals("color")) {
                // Boolean parsing gives true only for "true" in any letter case; any other text
                // gives false.
                setColor(new Boolean(nd.getFirstChild().getNodeValue()).booleanValue());
            } else if (nd.getNodeName().equals("scope")) {
                setScope(nd.getFirstChild().getNodeValue());
            } else if (nd.getNodeName().equals("ifRow")) {
                setIfRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            } else if (nd.getNodeName().equals("ifFromCol")) {
                setIfFromCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            } else if (nd.getNodeName().equals("ifToCol")) {
                setIfToCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            } else if (nd.getNodeName().equals("ifOperator")) {
                setIfOperator(nd.getFirstChild().getNodeValue());
            } else if (nd.getNodeName().equals("ifValue")) {
                setIfValue(nd.getFirstChild().getNodeValue());
            }
        }
    }

    public int getIfFromCol() {
        return ifFromCol;
    }

    public void setIfFromCol(int ifFromCol) {
        this.ifFromCol = ifFromCol;
    }

    public String getIfOperator() {
        return ifOperator;
    }

    public void setIfOperator(String ifOperator) {
        this.ifOperator = ifOperator;
    }

    public int getIfRow() {
        return ifRow;
    }

    public void setIfRow(int ifRow) {
        this.ifRow = ifRow;
    }

    public int getIfToCol() {
        return ifToCol;
    }

    public void setIfToCol(int ifToCol) {
        this.ifToCol = ifToCol;
    }

    public String getIfValue() {
        return ifValue;
    }

    public void setIfValue(String ifValue) {
        this.ifValue = ifValue;
    }

}
