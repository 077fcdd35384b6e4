package com.pelladex.pdf;

/**
 * Classe font di PDF
 */
public class PDFFont extends PDFClass {
    /**
     * Sottotipo del font
     */
    private String fieldSubType = "Type1";
    /**
     * Nome del font
     */
    private String fieldName = "F1";
    /**
     * Font di base incluso nel PDF
     */
    private String fieldBaseFont = "Courier";
    /**
     * Tipo di encoding del font
     */
    private String fieldEncoding = "WinAnsiEncoding";

    /**
     * Costruttore
     * @param type tipo oggetto PDF
     */
    public PDFFont(String type) {
        super(type);
        // Runs after super, so the font starts as F1 Courier with WinAnsiEncoding, the same pair
        // getFontName gives for F1.
        setDefault();
    }

    /**
     * Generazione classe
     */
    @Override
    protected void generaClasse() {
        // Length is reset first so each call rewrites the whole object instead of adding to
        // earlier output.
        setLength(0);
        // The object header always uses generation 0, e.g. class number 5 gives "5 0 obj".
        scrivoRiga(getClassNum() + " 0 obj");
        scrivoRiga("<<");
        scrivoRiga("/Type /Font");
        // Each value follows a slash and is written as a PDF name, so it must not contain spaces
        // or PDF delimiters.
        scrivoRiga("/Subtype /" + getSubType());
        scrivoRiga("/Name /" + getName());
        scrivoRiga("/BaseFont/" + getBaseFont());
        // Symbol and ZapfDingbats have no encoding set: they keep their own built-in one.
        if (getEncoding() != null)
            scrivoRiga("/Encoding /" + getEncoding());
        scrivoRiga(">>");
        scrivoRiga("endobj");
    }

    /**
     * @return the baseFont
     */
    public String getBaseFont() {
        return fieldBaseFont;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return fieldEncoding;
    }

    /**
     * @return the name
     */
    public String getName() {
        return fieldName;
    }

    /**
     * @return the subType
     */
    public String getSubType() {
        return fieldSubType;
    }

    /**
     * @param baseFont the baseFont to set
     */
    public void setBaseFont(String baseFont) {
        fieldBaseFont = baseFont;
    }

    /**
     * Impostazione dati predefiniti
     */
    private void setDefault() {
        setSubType("Type1");
        setName("F1");
        setBaseFont("Courier");
        setEncoding("WinAnsiEncoding");
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(String encoding) {
        fieldEncoding = encoding;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        fieldName = name;
    }

    /**
     * @param subType the subType to set
     */
    public void setSubType(String subType) {
        fieldSubType = subType;
    }

    /**
     * Valore del font in funzione del suo nome breve
     * @param inpName Nome (esempio F1)
     * @return Nome del font compilato
     */
    public static String getFontName (String inpName) {
        // Maps F1 to F14 onto the fourteen standard PDF Type 1 fonts; any other name returns null,
        // and a null argument throws NullPointerException.
        if (inpName.equals("F1"))
            return "Courier";
        if (inpName.equals("F2"))
            return "Courier-Bold";
        if (inpName.equals("F3"))
            return "Courier-Oblique";
        if (inpName.equals("F4"))
            return "Courier-BoldOblique";
        if (inpName.equals("F5"))
            return "Times-Roman";
        if (inpName.equals("F6"))
            return "Times-Bold";
        if (inpName.equals("F7"))
            return "Times-Italic";
        if (inpName.equals("F8"))
            return "Times-BoldItalic";
        if (inpName.equals("F9"))
            return "Helvetica";
        if (inpName.equals("F10"))
            return "Helvetica-Bold";
        if (inpName.equals("F11"))
            return "Helvetica-Oblique";
        if (inpName.equals("F12"))
            return "Helvetica-BoldOblique";
        if (inpName.equals("F13"))
            return "Symbol";
        if (inpName.equals("F14"))
            return "ZapfDingbats";

        return null;
    }
}
