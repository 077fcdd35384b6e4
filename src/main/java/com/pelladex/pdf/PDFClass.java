package com.pelladex.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/*
 * Classe base degli oggetti PDF: numero oggetto, contenuto e lunghezza in byte
 */
public abstract class PDFClass {

	// Codifica a un byte per carattere, come /WinAnsiEncoding dei font
	public static final Charset CODIFICA = Charset.forName("Cp1252");
	private static final byte[] FINE_RIGA = { '\r', '\n' };

	// Numeratore oggetti per thread: ogni PDFCatalog lo riparte da 1
	private static final ThreadLocal<int[]> contatore = ThreadLocal.withInitial(() -> new int[1]);

	private int fieldClassNum = 0;
	private int fieldLength = 0;
	private ByteArrayOutputStream contenuto = new ByteArrayOutputStream();

	/*
	 * Costruttore: prende il numero oggetto successivo del documento in costruzione
	 */
	public PDFClass(String type) {
		fieldClassNum = ++contatore.get()[0];
	}

	/*
	 * Inizio di un nuovo documento (usato da PDFCatalog prima di prendere il numero 1)
	 */
	protected static String nuovoDocumento(String type) {
		contatore.get()[0] = 0;
		return type;
	}

	protected abstract void generaClasse();

	/*
	 * Contenuto dell'oggetto; getLength ne da' poi il numero di byte
	 */
	public byte[] getContent() {
		contenuto.reset();
		generaClasse();
		return contenuto.toByteArray();
	}

	public int getClassNum() {
		return fieldClassNum;
	}

	public int getLength() {
		return fieldLength;
	}

	public void setLength(int length) {
		fieldLength = length;
	}

	/*
	 * Aggiunge una riga seguita da CRLF
	 */
	protected void scrivoRiga(String riga) {
		scrivoRiga(riga.getBytes(CODIFICA));
	}

	protected void scrivoRiga(byte[] riga) {
		if (riga != null) {
			contenuto.write(riga, 0, riga.length);
			fieldLength += riga.length;
		}
		contenuto.write(FINE_RIGA, 0, FINE_RIGA.length);
		fieldLength += FINE_RIGA.length;
	}

	/*
	 * Testo sicuro dentro una stringa PDF ( ... ): \ ( ) preceduti da \ ;
	 * i surrogati diventano '?' per restare a un byte per carattere
	 */
	protected String cvtChar(String testo) {
		StringBuilder sb = new StringBuilder(testo.length() + 8);
		for (int i = 0; i < testo.length(); i++) {
			char c = testo.charAt(i);
			if (c == '\\' || c == '(' || c == ')') {
				sb.append('\\').append(c);
			} else if (Character.isSurrogate(c)) {
				sb.append('?');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
