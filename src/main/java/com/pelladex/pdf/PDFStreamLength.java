package com.pelladex.pdf;

/*
 * Classe di stampa oggetto con uno stream
 */
public class PDFStreamLength extends PDFClass {

	private int fieldStreamLength = 0;

	/*
	 * No args constructor
	 */
	public PDFStreamLength() {
		this("Length");	
	}
	
	/*
	 * Costruttore
	 */
	public PDFStreamLength(String type) {
		super(type);
		setDefault();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelladex.pdf.PDFClass#generaClasse()
	 */
	@Override
	protected void generaClasse() {

		setLength(0);
		// Writes an indirect object whose only body is the length number, for example "7 0 obj",
		// "1234", "endobj".
		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga(Integer.toString(getStreamLength()));
		scrivoRiga("endobj");
	}
	
	
	/*
	 * Getter
	 */
	public int getStreamLength() {
		return fieldStreamLength;
	}
	
	private void setDefault() {
		
		setStreamLength(0);
	}
	
	/*
	 * Setter
	 */
	public void setStreamLength(int streamLength) {
		fieldStreamLength = streamLength;
	}
}
