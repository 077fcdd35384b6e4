package com.pelladex.pdf;

/*
 * Catalogo del documento: primo oggetto, punta alla collezione delle pagine
 */
public class PDFCatalog extends PDFClass {

	private PDFPageCollection coll = null;

	/*
	 * Un nuovo catalogo inizia un nuovo documento: la numerazione riparte da 1
	 */
	public PDFCatalog(String type) {
		super(nuovoDocumento(type));
	}

	@Override
	protected void generaClasse() {
		setLength(0);
		scrivoRiga(getClassNum() + " 0 obj");
		scrivoRiga("<<");
		scrivoRiga("/Type /Catalog");
		scrivoRiga("/Pages " + coll.getClassNum() + " 0 R");
		scrivoRiga(">>");
		scrivoRiga("endobj");
	}

	public void setColl(PDFPageCollection coll) {
		this.coll = coll;
	}
}
