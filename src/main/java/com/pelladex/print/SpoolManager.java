/*
 * Lists a user's spool files, acts on them and converts them into other formats. loadSpools fills
 * two parallel vectors, holding one SpooledFile and one row of column values per file. sort, the
 * actions and the table accessors all use the same row index into both vectors, so the two must
 * stay in step. A conversion reads the host's text transform of the spool file into pages of
 * numbered rows, then writes PDF, Excel or Word input from them, or asks IMGParser for images; it
 * can also print the pages directly. Progress goes to the listeners registered on the current
 * thread.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.PrintObjectTransformedInputStream;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.pdf.PDFExtObjCollection;
import com.pelladex.pdf.PDFExtText;
import com.pelladex.pdf.PDFFont;
import com.pelladex.pdf.PDFImage;
import com.pelladex.pdf.PDFManager;
import com.pelladex.pdf.PDFPageStream;
import com.pelladex.pdf.PDFParms;
import com.pelladex.pdf.PDFSqr;
import com.pelladex.pdf.content.ImageContent;
import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.content.SquareContent;
import com.pelladex.pdf.content.TextContent;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintImageType;
import com.pelladex.pdf.enumerations.PrintSortOrder;
import com.pelladex.pdf.printer.PrintManager;
import com.pelladex.pdf.printer.PrinterParameters;
import com.pelladex.print.events.PrintConversionEvent;
import com.pelladex.print.exports.ExcelParser;
import com.pelladex.print.exports.IMGParser;
import com.pelladex.print.exports.WordParser;
import com.pelladex.print.interfaces.PrintConversionListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;

/**
 * Gestione degli spool file dell'AS/400 (solo attraverso le API jt400): lista dell'utente con
 * ordinamento, azioni sugli spool file e conversione in PDF, Excel, Word (rtf), Tiff, Gif e PDF
 * di immagini, con eventuale stampa diretta.
 */
public class SpoolManager {

	/**
	 * One name per PrintSortOrder value, in ordinal order; each row also has a hidden twelfth
	 * value, the date sort key.
	 */
	private static final String[] columnNames = { "Printer file", "Lavoro", "Nr.Lavoro", "Utente", "Data Creaz.", "Cong", "Coda",
			"Nr.Stampa", "Dati Utente", "Nr Pagina", "Messaggio" };

	// ascoltatori degli eventi di conversione, per thread: ogni richiesta riceve solo le proprie
	// conversioni e i suoi ascoltatori finiscono con il suo thread
	private static final ThreadLocal<Vector<PrintConversionListener>> listeners = ThreadLocal.withInitial(Vector::new);

	/**
	 * Null selects the connected user (*CURRENT) in loadSpools; otherwise the name is trimmed and
	 * upper-cased.
	 */
	private String user = null;
	// spool file e valori delle colonne, nello stesso ordine
	private Vector<SpooledFile> spools = new Vector<SpooledFile>();
	private Vector<Object[]> rows = new Vector<Object[]>();

	/*
	 * Riga di una pagina di stampa: una riga sovrastampata ha lo stesso numero della precedente
	 */
	private static class Riga {
		/**
		 * Row numbers start at 1 within a page.
		 */
		int row;
		String text;

		Riga(int row, String text) {
			this.row = row;
			this.text = text;
		}
	}

	public SpoolManager() {
	}

	public void setUser(String user) {
		this.user = user;
	}

	/*
	 * Carica gli spool file dell'utente impostato da tutte le code di stampa
	 */
	public void loadSpools(AS400 as400) throws Exception {
		// The list goes into new vectors that replace the fields only at the end, so a failure
		// while reading keeps the previous rows and spool files.
		SpooledFileList list = new SpooledFileList(as400);
		list.setUserFilter(user == null ? "*CURRENT" : user.trim().toUpperCase());
		list.setQueueFilter("/QSYS.LIB/%ALL%.LIB/%ALL%.OUTQ");
		list.openSynchronously();
		Vector<SpooledFile> sp = new Vector<SpooledFile>();
		Vector<Object[]> rw = new Vector<Object[]>();
		for (int i = 0; i < list.size(); i++) {
			SpooledFile spf = list.getObject(i);
			sp.add(spf);
			rw.add(getValues(spf));
		}
		list.close();
		spools = sp;
		rows = rw;
	}

	/*
	 * Valori delle colonne di uno spool file; l'ultimo elemento e' la chiave di ordinamento della data
	 */
	private Object[] getValues(SpooledFile spf) throws Exception {
		// These attributes can be null; nvl turns them into empty text, so these columns and the
		// sort key never hold null.
		String date = nvl(spf.getStringAttribute(PrintObject.ATTR_DATE));
		String time = nvl(spf.getStringAttribute(PrintObject.ATTR_TIME));
		String status = nvl(spf.getStringAttribute(PrintObject.ATTR_SPLFSTATUS)).trim();
		String queue = nvl(spf.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE));
		// /QSYS.LIB/QUSRSYS.LIB/PRT01.OUTQ -> PRT01
		queue = queue.substring(queue.lastIndexOf('/') + 1);
		if (queue.indexOf('.') != -1)
			queue = queue.substring(0, queue.indexOf('.'));
		String msg = "";
		// The message text is fetched only for a file waiting on a message; other rows show an
		// empty message.
		if (status.equals("*MESSAGE"))
			msg = spf.getMessage().getText();
		Integer pages = spf.getIntegerAttribute(PrintObject.ATTR_PAGES);
		// The last element is the raw CYYMMDD date followed by the HHMMSS time. Compared as text
		// it sorts by creation, which the formatted column would not.
		return new Object[] { spf.getName(), spf.getJobName(), spf.getJobNumber(), spf.getJobUser(), fmtDate(date, time),
				status.equals("*HELD") ? "SI" : "NO", queue, Integer.valueOf(spf.getNumber()),
				nvl(spf.getStringAttribute(PrintObject.ATTR_USERDATA)), pages == null ? Integer.valueOf(0) : pages, msg, date + time };
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}

	/*
	 * Data CYYMMDD e ora HHMMSS del sistema -> gg/mm/aaaa hh:mm:ss
	 */
	private static String fmtDate(String date, String time) {
		// A date that is not 7 characters long is shown as it is; the time is added only when it
		// is 6 characters long.
		if (date.length() != 7)
			return date;
		// Characters 5-6 give the day, 3-4 the month and 1-2 the year. The year is prefixed with
		// 20 when the century digit is 1 and with 19 otherwise, giving day/month/year.
		String d = date.substring(5, 7) + "/" + date.substring(3, 5) + "/" + (date.charAt(0) == '1' ? "20" : "19") + date.substring(1, 3);
		if (time.length() == 6)
			d += " " + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
		return d;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int col) {
		return columnNames[col];
	}

	public Object getValueAt(int row, int col) {
		return rows.get(row)[col];
	}

	public SpooledFile getSpoolFile(int row) {
		return spools.get(row);
	}

	/*
	 * Riordina le righe secondo la colonna indicata (la data per data e ora di creazione)
	 */
	public void sort(PrintSortOrder order) {
		// dateEN sorts on the hidden key at index 11 instead of the formatted date; every other
		// order uses its ordinal, which is its column.
		final int col = order == PrintSortOrder.dateEN ? columnNames.length : order.ordinal();
		List<Integer> idx = new ArrayList<Integer>();
		for (int i = 0; i < rows.size(); i++)
			idx.add(i);
		// Integers (print number, pages) compare numerically and anything else as case-insensitive
		// text, so print numbers 9 and 10 sort 9, 10, not 10, 9. Collections.sort is stable, so
		// equal rows keep their order.
		Collections.sort(idx, (a, b) -> {
			Object va = rows.get(a)[col], vb = rows.get(b)[col];
			if (va instanceof Integer && vb instanceof Integer)
				return ((Integer) va).compareTo((Integer) vb);
			return va.toString().compareToIgnoreCase(vb.toString());
		});
		// Both vectors are rebuilt from the same index order, which keeps them aligned.
		Vector<SpooledFile> sp = new Vector<SpooledFile>();
		Vector<Object[]> rw = new Vector<Object[]>();
		for (int i : idx) {
			sp.add(spools.get(i));
			rw.add(rows.get(i));
		}
		spools = sp;
		rows = rw;
	}

	/*
	 * Le righe restano fino al ricaricamento della lista, cosi' gli indici selezionati restano validi
	 */
	public void delSpoolFile(int row) throws Exception {
		spools.get(row).delete();
	}

	/*
	 * Congela lo spool file se rilasciato, lo rilascia se congelato
	 */
	public void hldSpoolFile(int row) throws Exception {
		SpooledFile spf = spools.get(row);
		if (nvl(spf.getStringAttribute(PrintObject.ATTR_SPLFSTATUS)).trim().equals("*HELD"))
			spf.release();
		else
			spf.hold("*IMMED");
		// The row values are recomputed so the status and held columns follow the change.
		rows.set(row, getValues(spf));
	}

	public void rplySpoolFileMsg(int row, String answer) throws Exception {
		SpooledFile spf = spools.get(row);
		// The row is refreshed after the answer, so the message column empties once the status is
		// no longer *MESSAGE.
		spf.answerMessage(answer);
		rows.set(row, getValues(spf));
	}

	public PrintProperties getPrintProperties(int row) throws Exception {
		SpooledFile spf = spools.get(row);
		PrintProperties pp = new PrintProperties();
		// Integer attributes that are missing become 0 through intAttr; save is trimmed.
		pp.setCopies(intAttr(spf, PrintObject.ATTR_COPIES));
		pp.setStartPage(intAttr(spf, PrintObject.ATTR_STARTPAGE));
		pp.setEndPage(intAttr(spf, PrintObject.ATTR_ENDPAGE));
		pp.setPages(intAttr(spf, PrintObject.ATTR_PAGES));
		pp.setSave(nvl(spf.getStringAttribute(PrintObject.ATTR_SAVE)).trim());
		return pp;
	}

	private static int intAttr(SpooledFile spf, int attr) throws Exception {
		Integer i = spf.getIntegerAttribute(attr);
		return i == null ? 0 : i.intValue();
	}

	public void setPrintProperties(int row, PrintProperties pp) throws Exception {
		// Copies, page range and save go in one setAttributes call; pages is not sent back.
		PrintParameterList ppl = new PrintParameterList();
		ppl.setParameter(PrintObject.ATTR_COPIES, pp.getCopies());
		ppl.setParameter(PrintObject.ATTR_STARTPAGE, pp.getStartPage());
		ppl.setParameter(PrintObject.ATTR_ENDPAGE, pp.getEndPage());
		ppl.setParameter(PrintObject.ATTR_SAVE, pp.getSave());
		spools.get(row).setAttributes(ppl);
	}

	public static void addConversionEventListener(PrintConversionListener listener) {
		// A listener already registered on this thread is not added twice.
		if (!listeners.get().contains(listener))
			listeners.get().add(listener);
	}

	public static void removeConversionEventListener(PrintConversionListener listener) {
		listeners.get().remove(listener);
	}

	private static void fireConversionEvent(String text) {
		// Iterates over a copy, so a listener may add or remove listeners while handling the
		// event.
		for (PrintConversionListener l : new Vector<PrintConversionListener>(listeners.get()))
			l.printConversionEvent(new PrintConversionEvent(text));
	}

	/*
	 * Conversione dello spool file della riga indicata
	 */
	public File[] getPcSpoolFile(int row, AS400 as400, File file, PrintDocType type, String res, String cpi, boolean pattern,
			PropertyManager props, Shell shell) throws Exception {
		// Passes the row's SpooledFile itself in the PrintParameter, so the static conversion does
		// not build a new one.
		SpooledFile spf = spools.get(row);
		PrintParameter parm = new PrintParameter();
		parm.setName(spf.getName());
		parm.setNumber(spf.getNumber());
		parm.setJobName(spf.getJobName());
		parm.setJobUser(spf.getJobUser());
		parm.setJobNumber(spf.getJobNumber());
		parm.setSpoolFile(spf);
		return getPcSpoolFile(parm, as400, file, type, res, cpi, pattern, props, shell);
	}

	public static File[] getPcSpoolFile(PrintParameter parm, AS400 as400, File file, PrintDocType type, String res, String cpi,
			boolean pattern, PropertyManager props, Shell shell) throws Exception {
		// Conversion only, with no direct print.
		return getPcSpoolFile(parm, as400, file, type, res, cpi, pattern, props, shell, false, null);
	}

	/*
	 * Conversione dello spool file nel formato indicato; con directPrint le pagine sono anche stampate
	 * sulla stampante indicata (quella di default se null). Restituisce i file generati.
	 */
	public static File[] getPcSpoolFile(PrintParameter parm, AS400 as400, File file, PrintDocType type, String res, String cpi,
			boolean pattern, PropertyManager props, Shell shell, boolean directPrint, String printer) throws Exception {
		SpooledFile spf = parm.getSpoolFile();
		if (spf == null)
			spf = new SpooledFile(as400, parm.getName(), parm.getNumber(), parm.getJobName(), parm.getJobUser(), parm.getJobNumber());
		String desc = spf.getName() + " " + spf.getNumber() + " " + spf.getJobNumber() + "/" + spf.getJobUser() + "/" + spf.getJobName();
		// A positive override from parm wins; otherwise the spool file's float attribute is used,
		// truncated.
		int len = parm.getPageLen() > 0 ? parm.getPageLen() : spf.getFloatAttribute(PrintObject.ATTR_PAGELEN).intValue();
		int width = parm.getPageWidth() > 0 ? parm.getPageWidth() : spf.getFloatAttribute(PrintObject.ATTR_PAGEWIDTH).intValue();
		fireConversionEvent("Lettura spool file " + desc);
		List<List<Riga>> pages = null;
		// Only these formats and direct print need the text pages. TIF, GIF and PDFE ask the host
		// for images, so without direct print pages stays null for them.
		if (directPrint || type == PrintDocType.PDF || type == PrintDocType.XLS || type == PrintDocType.DOC)
			pages = readPages(spf);
		fireConversionEvent("Conversione " + type + " spool file " + desc + " in " + file);
		File[] files = null;
		switch (type) {
			case PDF:
				// setCpi changes static PDFParms values that every conversion shares. The class
				// lock, with the saved values restored in finally, keeps another thread's PDF or
				// direct print on its own settings, since that path takes the same lock.
				synchronized (PDFParms.class) {
					double colMult = PDFParms.COLMULT;
					String fontDim = PDFParms.FONTDIM;
					try {
						setCpi(cpi);
						writePDF(pages, len, width, res, file);
					} finally {
						PDFParms.COLMULT = colMult;
						PDFParms.FONTDIM = fontDim;
					}
				}
				files = new File[] { file };
				break;
			case XLS:
				// Excel gets merged lines without control characters; the temporary file is
				// deleted even when parsing fails.
				File txt = writeText(pages, len, width, false);
				try {
					new ExcelParser().parse(txt, file, pattern, len, width, shell);
				} finally {
					txt.delete();
				}
				// senza file se la finestra delle colonne e' stata annullata
				files = file.exists() ? new File[] { file } : new File[0];
				break;
			case DOC:
				// Word gets the form of the text with control characters; see writeText.
				File ctl = writeText(pages, len, width, true);
				try {
					new WordParser().parse(ctl, file, pattern, len, width);
				} finally {
					ctl.delete();
				}
				files = new File[] { file };
				break;
			case TIF:
				files = IMGParser.getTIF(spf, file, PrintImageType.TIFF);
				break;
			case GIF:
				files = IMGParser.getTIF(spf, file, PrintImageType.GIF);
				break;
			case PDFE:
				writePDFE(spf, file);
				files = new File[] { file };
				break;
		}
		// Direct printing runs after the chosen conversion, on the pages read above, with the same
		// cpi handling under the PDFParms lock.
		if (directPrint) {
			fireConversionEvent("Stampa diretta spool file " + desc + " su " + (printer == null ? "stampante di default" : printer));
			synchronized (PDFParms.class) {
				double colMult = PDFParms.COLMULT;
				String fontDim = PDFParms.FONTDIM;
				try {
					setCpi(cpi);
					print(pages, len, width, res, printer, desc);
				} finally {
					PDFParms.COLMULT = colMult;
					PDFParms.FONTDIM = fontDim;
				}
			}
		}
		fireConversionEvent("Fine conversione spool file " + desc);
		// files stays null for a type that matches no case.
		return files;
	}

	/*
	 * Caratteri per pollice del documento (es. "15"): larghezza colonna e dimensione del font
	 */
	private static void setCpi(String cpi) {
		// A null or empty cpi keeps the current PDFParms values.
		if (cpi == null || cpi.trim().length() == 0)
			return;
		// A comma is accepted as the decimal separator. Cpi "15" gives COLMULT 72/15 = 4.8 and a
		// font size of 120/15 = 8, written "8". Cpi "17" gives 4.235... and 7.0588, rounded to
		// "7.06".
		double c = Double.parseDouble(cpi.trim().replace(',', '.'));
		PDFParms.COLMULT = 72 / c;
		double f = 120 / c;
		PDFParms.FONTDIM = f == Math.rint(f) ? Integer.toString((int) f) : Double.toString(Math.round(f * 100) / 100.0);
	}

	/*
	 * Legge il testo dello spool file (trasformazione testo dell'host): le pagine sono separate da
	 * salto pagina, le righe da fine riga, un ritorno carrello da solo precede una riga sovrastampata
	 */
	private static List<List<Riga>> readPages(SpooledFile spf) throws Exception {
		PrintParameterList ppl = new PrintParameterList();
		// Both parameters ask the host for its text transform through the named workstation
		// customizing object.
		ppl.setParameter(PrintObject.ATTR_WORKSTATION_CUST_OBJECT, "/QSYS.LIB/QWPDEFAULT.WSCST");
		ppl.setParameter(PrintObject.ATTR_MFGTYPE, "*WSCST");
		PrintObjectTransformedInputStream in = spf.getTransformedInputStream(ppl);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// The whole stream is read into memory before it is split.
		while ((n = in.read(buf, 0, buf.length)) > 0)
			bos.write(buf, 0, n);
		in.close();
		String text = bos.toString("Cp1252");
		List<List<Riga>> pages = new ArrayList<List<Riga>>();
		// The limit -1 keeps empty pieces, so an empty page between two form feeds stays a page;
		// only an empty first or last piece is dropped. "\fA\fB\f" gives pieces "", "A", "B", ""
		// and so two pages.
		String[] pp = text.split("\f", -1);
		for (int i = 0; i < pp.length; i++) {
			String p = pp[i];
			// salto pagina iniziale o finale
			if (p.length() == 0 && (i == 0 || i == pp.length - 1))
				continue;
			List<Riga> page = new ArrayList<Riga>();
			StringBuilder cur = new StringBuilder();
			int row = 1;
			for (int j = 0; j < p.length(); j++) {
				char c = p.charAt(j);
				// A line ends at CR, LF or CRLF, and CRLF counts once. A lone CR keeps the row
				// number, so "AB\r__\nCD" gives row 1 "AB", row 1 "__" and row 2 "CD". Other
				// control characters are dropped.
				if (c == '\r' || c == '\n') {
					page.add(new Riga(row, cur.toString()));
					cur.setLength(0);
					if (c == '\r' && j + 1 < p.length() && p.charAt(j + 1) == '\n')
						j++;
					else if (c == '\r')
						continue; // la riga seguente e' sovrastampata
					row++;
				} else if (c >= ' ')
					cur.append(c);
			}
			// Text after the last line end becomes a final row; an empty tail adds nothing.
			if (cur.length() > 0)
				page.add(new Riga(row, cur.toString()));
			pages.add(page);
		}
		return pages;
	}

	/*
	 * Sovrapposizione di una riga sovrastampata: i caratteri non vuoti della prima restano
	 */
	private static String merge(String a, String b) {
		if (a == null)
			return b;
		char[] c = new char[Math.max(a.length(), b.length())];
		for (int i = 0; i < c.length; i++) {
			// Where the first text has a space, the second shows through: "A  D" over "XBC" gives
			// "ABCD".
			char ca = i < a.length() ? a.charAt(i) : ' ', cb = i < b.length() ? b.charAt(i) : ' ';
			c[i] = ca != ' ' ? ca : cb;
		}
		return new String(c);
	}

	/*
	 * Righe della pagina per numero di riga (sovrastampe unite), vuote quelle senza testo
	 */
	private static String[] pageLines(List<Riga> page, int len) {
		// Rows beyond len are dropped and overprinted rows with the same number are merged in
		// order. Rows without text become empty strings, so callers can index any of the len
		// lines.
		String[] lines = new String[len];
		for (Riga r : page)
			if (r.row <= len)
				lines[r.row - 1] = merge(lines[r.row - 1], r.text);
		for (int i = 0; i < len; i++)
			if (lines[i] == null)
				lines[i] = "";
		return lines;
	}

	private static void writePDF(List<List<Riga>> pages, int len, int width, String res, File file) throws Exception {
		PDFManager pdf = null;
		// Handles no resource, one resource file, or several separated by ';'.
		if (res == null || res.trim().length() == 0)
			pdf = new PDFManager(len, width, (String) null);
		else if (res.indexOf(';') != -1)
			pdf = new PDFManager(len, width, res.split(";"));
		else
			pdf = new PDFManager(len, width, res);
		for (List<Riga> page : pages) {
			String[] lines = pageLines(page, len);
			// Every row, overprints included, is added with its own number and the merged lines of
			// its page.
			for (Riga r : page)
				pdf.addRow(r.text, r.row, lines);
		}
		// The stream is closed even when generation fails.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			pdf.generatePDF(fos);
		} finally {
			fos.close();
		}
	}

	/*
	 * File di testo temporaneo per Excel (righe unite) o per Word (righe con i 4 caratteri di
	 * controllo: "0NN " riga assoluta, altrimenti il quarto carattere e' il numero di righe da scendere)
	 */
	private static File writeText(List<List<Riga>> pages, int len, int width, boolean ctl) throws Exception {
		File tmp = File.createTempFile("vela", ".txt");
		Writer w = new OutputStreamWriter(new FileOutputStream(tmp), "ISO-8859-1");
		try {
			for (List<Riga> page : pages) {
				// Excel form: merged lines up to the last row with text, capped at len, each cut
				// to width.
				if (!ctl) {
					String[] lines = pageLines(page, len);
					int last = 0;
					for (Riga r : page)
						last = Math.min(Math.max(last, r.row), len);
					for (int i = 0; i < last; i++)
						w.write((lines[i].length() > width ? lines[i].substring(0, width) : lines[i]) + "\r\n");
					continue;
				}
				int prev = 0;
				for (Riga r : page) {
					// A row beyond the page length ends the page, and the rows after it are
					// skipped.
					if (r.row > len)
						break;
					// Rows below 100 are written as absolute three-digit numbers: row 7 becomes
					// "007 ".
					if (r.row < 100)
						w.write("0" + (r.row < 10 ? "0" : "") + r.row + " " + r.text + "\r\n");
					else {
						// From row 100 on, the step is relative to the previous row and at most 9,
						// so larger gaps are filled with empty 9-row steps. With previous row 95
						// and row 120, two "   9" lines are written (prev becomes 104, then 113),
						// then "   7" with the text.
						for (; r.row - prev > 9; prev += 9)
							w.write("   9 \r\n");
						w.write("   " + (r.row - prev) + " " + r.text + " \r\n");
					}
					prev = r.row;
				}
			}
		} finally {
			w.close();
		}
		return tmp;
	}

	/*
	 * PDF delle pagine in immagine (GIF dell'host), una per pagina
	 */
	private static void writePDFE(SpooledFile spf, File file) throws Exception {
		File base = File.createTempFile("velaPDFE", ".gif");
		// Only the unique name is kept; the file is deleted and its path is passed to IMGParser as
		// the base.
		base.delete();
		File[] gifs = IMGParser.getTIF(spf, base, PrintImageType.GIF);
		// A4 with no margins, so each image can fill its page.
		Document doc = new Document(PageSize.A4, 0, 0, 0, 0);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			PdfWriter.getInstance(doc, fos);
			for (int i = 0; i < gifs.length; i++) {
				Image img = Image.getInstance(gifs[i].getPath());
				// An image wider than it is high goes on a landscape A4 page.
				Rectangle size = img.getWidth() > img.getHeight() ? PageSize.A4.rotate() : PageSize.A4;
				// The size must be set before open or newPage so that it applies to the page that
				// follows.
				doc.setPageSize(size);
				if (i == 0)
					doc.open();
				else
					doc.newPage();
				img.scaleToFit(size.getWidth(), size.getHeight());
				// PDF coordinates start at the bottom-left, so this puts the scaled image in the
				// top-left corner.
				img.setAbsolutePosition(0, size.getHeight() - img.getScaledHeight());
				doc.add(img);
			}
			doc.close();
		} finally {
			fos.close();
			// The temporary GIFs are deleted even when writing fails.
			for (File g : gifs)
				g.delete();
		}
	}

	/*
	 * Stampa diretta delle pagine con i riquadri, le immagini e i testi della risorsa
	 */
	private static void print(List<List<Riga>> pages, int len, int width, String res, String printer, String desc) throws Exception {
		PDFExtObjCollection ext = null;
		// Resources are loaded once for all pages; without them no boxes, images or extra texts
		// are added.
		if (res != null && res.trim().length() > 0)
			ext = res.indexOf(';') != -1 ? new PDFExtObjCollection(res.split(";")) : new PDFExtObjCollection(res);
		PrinterParameters pp = new PrinterParameters();
		pp.setPrinterName(printer);
		pp.setPageRows(len);
		pp.setPageCols(width);
		pp.setPrintJobName(desc);
		PrintManager pm = new PrintManager();
		// init comes before any page; close runs in finally even when a page fails.
		pm.init(pp);
		try {
			// Page numbers start at 1 and are checked against each object's scope.
			int nbrPage = 0;
			for (List<Riga> page : pages) {
				nbrPage++;
				// righe della pagina per le condizioni @@IF, come nel PDF
				String[] lines = pageLines(page, len);
				Vector<PageContent> content = new Vector<PageContent>();
				// Each page's content goes in this order: boxes, images, resource texts, then
				// spool rows.
				if (ext != null) {
					for (Enumeration<?> e = ext.getSqr(); e.hasMoreElements();) {
						PDFSqr s = (PDFSqr) e.nextElement();
						// An object is skipped when its scope excludes this page or, with ifRow
						// other than 0, when its condition on the page lines fails.
						if (!PDFPageStream.chkScope(s.getScope(), nbrPage) || (s.getIfRow() != 0
								&& !PDFPageStream.chkIf(lines, s.getIfRow(), s.getIfFromCol(), s.getIfToCol(), s.getIfOperator(), s.getIfValue())))
							continue;
						SquareContent sc = new SquareContent();
						sc.setStartRow(s.getRow());
						sc.setStartCol(s.getCol());
						sc.setEndRow(s.getSRow());
						sc.setEndCol(s.getSCol());
						sc.setHeight(s.getHeight());
						sc.setBorder(!s.getExtCoord());
						int[] in = rgb(s.getIColor()), bo = rgb(s.getBColor());
						sc.setInnerR(in[0]);
						sc.setInnerG(in[1]);
						sc.setInnerB(in[2]);
						sc.setBorderR(bo[0]);
						sc.setBorderG(bo[1]);
						sc.setBorderB(bo[2]);
						content.add(sc);
					}
					if (ext.getBImage()) {
						for (Enumeration<?> e = ext.getImg(); e.hasMoreElements();) {
							PDFImage i = (PDFImage) e.nextElement();
							if (!PDFPageStream.chkScope(i.getScope(), nbrPage) || (i.getIfRow() != 0
									&& !PDFPageStream.chkIf(lines, i.getIfRow(), i.getIfFromCol(), i.getIfToCol(), i.getIfOperator(), i.getIfValue())))
								continue;
							ImageContent ic = new ImageContent();
							ic.setFile(i.getFile());
							ic.setStartRow(i.getRow());
							ic.setStartCol(i.getCol());
							content.add(ic);
						}
					}
					for (Enumeration<?> e = ext.getTxt(); e.hasMoreElements();) {
						PDFExtText t = (PDFExtText) e.nextElement();
						if (!PDFPageStream.chkScope(t.getScope(), nbrPage) || (t.getIfRow() != 0
								&& !PDFPageStream.chkIf(lines, t.getIfRow(), t.getIfFromCol(), t.getIfToCol(), t.getIfOperator(), t.getIfValue())))
							continue;
						TextContent tc = new TextContent();
						// PDFFont turns the resource font code into a font name.
						tc.setFontName(PDFFont.getFontName(t.getFont()));
						tc.setFontDim(t.getHeight());
						tc.setText(t.getText());
						tc.setStartRow(t.getRow());
						tc.setStartCol(t.getCol());
						content.add(tc);
					}
				}
				// Each spool row, overprints included, starts at column 1. It uses the resource
				// default font, or Courier without resources, at the FONTDIM size truncated to
				// int.
				for (Riga r : page) {
					TextContent tc = new TextContent();
					tc.setFontName(ext == null ? "Courier" : PDFFont.getFontName(ext.getDftFont()));
					tc.setFontDim((int) Double.parseDouble(PDFParms.FONTDIM));
					tc.setText(r.text);
					tc.setStartRow(r.row);
					tc.setStartCol(1);
					content.add(tc);
				}
				pm.printPage(content);
			}
		} finally {
			pm.close();
		}
	}

	/*
	 * Colore "r g b" (0-1, come nella risorsa del PDF) in 0-255
	 */
	private static int[] rgb(String color) {
		int[] c = new int[3];
		// Missing or non-numeric components stay 0, so a null colour gives black. "1 0.5 0" gives
		// 255, 128, 0.
		String[] s = nvl(color).trim().split("\\s+");
		for (int i = 0; i < 3 && i < s.length; i++) {
			try {
				c[i] = (int) Math.round(Double.parseDouble(s[i]) * 255);
			} catch (NumberFormatException e) {
			}
		}
		return c;
	}
}
