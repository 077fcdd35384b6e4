/*
 * Builds PDFs with PDFManager from pages of text rows and an XML resource file of overlays, then
 * reads them back with iText. resources writes a JPEG and wraps overlay elements around an image
 * entry. build adds each page's rows, numbered from 1, and writes the file. open checks every
 * cross-reference offset, and texts lists each shown string with its text-matrix position. The
 * tests check page size, where rows and overlays land by scope and if-rules, the embedded JPEG,
 * and documents built one after another and in two threads at once.
 */
package com.pelladex.pdf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfLiteral;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.Matrix;
import com.lowagie.text.pdf.parser.PdfContentStreamProcessor;

class PDFManagerTest {

	@TempDir
	Path dir;

	/** Writes a JPEG and a resource file holding the given overlay elements. */
	private String resources(String elements) throws Exception {
		File jpg = dir.resolve("logo.jpg").toFile();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		Path xml = dir.resolve("res" + System.nanoTime() + ".xml");
		Files.writeString(xml, "<resources><image><file>" + jpg + "</file><col>60</col><row>2</row>"
				+ "<color>true</color><scope>A</scope></image>" + elements + "</resources>");
		return xml.toString();
	}

	/** Rows of each page, rows numbered from 1 on every page: the drop starts a new page. */
	private byte[] build(String res, String[]... pages) throws Exception {
		// The page comment below reads 66 as rows and 132 as columns.
		PDFManager m = res == null ? new PDFManager(66, 132) : new PDFManager(66, 132, res);
		for (String[] page : pages) {
			for (int i = 0; i < page.length; i++) {
				m.addRow(page[i], i + 1, page);
			}
		}
		File f = File.createTempFile("doc", ".pdf", dir.toFile());
		try (FileOutputStream out = new FileOutputStream(f)) {
			m.generatePDF(out);
		}
		return Files.readAllBytes(f.toPath());
	}

	/** Opens the PDF with iText: xref read as written, and each entry points at "n 0 obj". */
	private PdfReader open(byte[] pdf) throws Exception {
		PdfReader r = new PdfReader(pdf);
		// isRebuilt false means iText read the xref as written, without having to reconstruct it.
		assertFalse(r.isRebuilt());
		String s = new String(pdf, StandardCharsets.ISO_8859_1);
		String[] xref = s.substring(s.lastIndexOf("\r\nxref\r\n") + 2).split("\r\n");
		for (int n = 1; n < Integer.parseInt(xref[1].split(" ")[1]); n++) {
			int off = Integer.parseInt(xref[n + 2].substring(0, 10));
			assertTrue(s.startsWith(n + " 0 obj\r\n", off), "object " + n);
		}
		return r;
	}

	/** Every text shown on the page as "x,y:text" (origin bottom left, whole points). */
	private List<String> texts(PdfReader r, int page) throws Exception {
		List<String> out = new ArrayList<>();
		PdfContentStreamProcessor p = new PdfContentStreamProcessor() {
			// iText 2.1.7 moves T* and ' up by the leading: it gets the leading negated
			public void invokeOperator(PdfLiteral op, ArrayList ops) {
				if (op.toString().equals("TL")) {
					ops.set(0, new PdfNumber(-((PdfNumber) ops.get(0)).floatValue()));
				}
				super.invokeOperator(op, ops);
			}

			public void displayText(String text, Matrix end) {
				// I31 and I32 are the text matrix's translation, that is, the x and y where the
				// string starts; the int cast truncates, for example 268.85 becomes 268.
				Matrix m = getCurrentTextMatrix();
				// Blank strings are skipped, so text blanked out of the page rows leaves no entry.
				if (!text.isBlank()) {
					out.add((int) m.get(Matrix.I31) + "," + (int) m.get(Matrix.I32) + ":" + text.trim());
				}
			}
		};
		p.processContent(r.getPageContent(page), r.getPageN(page).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES));
		return out;
	}

	@Test
	void rowsAndOverlaysFollowScopeAndIfRules() throws Exception {
		String res = resources(
				"<square><startRow>5</startRow><startCol>1</startCol><endRow>6</endRow><endCol>14</endCol>"
				+ "<edgeHeight>1</edgeHeight><font>F2</font><fontHeight>9</fontHeight><scope>F</scope></square>"
				+ "<text><text>PRIMA (1)</text><col>50</col><row>10</row><font>F9</font><scope>F</scope></text>"
				+ "<text><text>SEGUE</text><col>50</col><row>10</row><scope>S</scope></text>"
				+ "<text><text>PARI</text><col>1</col><row>20</row><scope>E</scope></text>"
				+ "<text><text>DISPARI</text><col>1</col><row>20</row><scope>O</scope></text>"
				+ "<text><text>TERZA</text><col>1</col><row>21</row><scope>3</scope></text>"
				+ "<text><text>FATT</text><col>1</col><row>22</row><scope>A</scope><ifRow>1</ifRow>"
				+ "<ifFromCol>1</ifFromCol><ifToCol>7</ifToCol><ifOperator>*EQUAL</ifOperator><ifValue>FATTURA</ifValue></text>"
				+ "<text><text>NO BOLLA</text><col>1</col><row>23</row><scope>A</scope><ifRow>1</ifRow>"
				+ "<ifFromCol>1</ifFromCol><ifToCol>99</ifToCol><ifOperator>!*START</ifOperator><ifValue>BOLLA</ifValue></text>");
		// Three pages: two invoices that start with FATTURA, and a delivery note in between that
		// starts with BOLLA.
		byte[] pdf = build(res,
				new String[] { "FATTURA N. 42", "riga 2", "", "", "Totale euro 10", "" },
				new String[] { "BOLLA N. 7", "" },
				new String[] { "FATTURA N. 43", "riga \\ 2" });
		PdfReader r = open(pdf);
		assertEquals(3, r.getNumberOfPages());
		// 132 columns x 5.38462 + 10, 66 rows x 8 + 10
		assertEquals(720, (int) r.getPageSize(1).getWidth());
		assertEquals(538, (int) r.getPageSize(1).getHeight());
		// row n of the page text sits at 538 - 5 - 8n; column c at (c - 1) * 5.38462 + 5
		List<String> p1 = texts(r, 1);
		// Row 1 lands at 538 - 5 - 8 = 525. Row 10 lands at 453, and column 50 at 49 × 5.38462 + 5
		// = 268.85, which gives 268.
		assertTrue(p1.contains("5,525:FATTURA N. 42"), p1.toString());
		assertTrue(p1.contains("5,517:riga 2"), p1.toString());
		assertTrue(p1.contains("268,453:PRIMA (1)"), p1.toString());
		// Page 1 is odd, so DISPARI shows at row 20 (373). FATT (row 22, 357) shows because
		// columns 1 to 7 of row 1 read FATTURA. NO BOLLA (row 23, 349) shows because row 1 does
		// not start with BOLLA.
		assertTrue(p1.containsAll(List.of("5,373:DISPARI", "5,357:FATT", "5,349:NO BOLLA")), p1.toString());
		// the box's text is written once, in the box's font, and blanked from the page text
		assertEquals(1, p1.stream().filter(t -> t.endsWith("Totale euro 10")).count(), p1.toString());
		// The square spans rows 5 and 6; its text comes from row 5, at y = 538 - 5 - 40 = 493.
		assertTrue(p1.contains("5,493:Totale euro 10"), p1.toString());
		assertFalse(p1.toString().matches(".*(SEGUE|:PARI|TERZA).*"), p1.toString());
		// On page 2, FATT and NO BOLLA drop out because row 1 is "BOLLA N. 7", and DISPARI drops
		// out because the page is even.
		assertEquals(List.of("268,453:SEGUE", "5,373:PARI", "5,525:BOLLA N. 7"), texts(r, 2));
		List<String> p3 = texts(r, 3);
		// Page 3 is odd and third, so DISPARI and TERZA both show, and the backslash in the row
		// text is kept.
		assertTrue(p3.containsAll(List.of("5,517:riga \\ 2", "268,453:SEGUE", "5,373:DISPARI", "5,365:TERZA",
				"5,357:FATT", "5,349:NO BOLLA")), p3.toString());
		assertFalse(p3.toString().contains("PRIMA"), p3.toString());
		// the image (scope A) on every page, its JPEG bytes as they were
		for (int p = 1; p <= 3; p++) {
			// An image XObject is drawn on each page with "/Im<n> Do".
			assertTrue(new String(r.getPageContent(p), StandardCharsets.ISO_8859_1).matches("(?s).*/Im\\d+ Do.*"));
		}
		byte[] jpg = Files.readAllBytes(dir.resolve("logo.jpg"));
		boolean found = false;
		// Each stream whose length matches the JPEG file is compared byte for byte, proving the
		// image was embedded without being re-encoded.
		for (int i = 1; i < r.getXrefSize(); i++) {
			if (r.getPdfObject(i) instanceof com.lowagie.text.pdf.PRStream s && s.getLength() == jpg.length) {
				found = java.util.Arrays.equals(jpg, PdfReader.getStreamBytesRaw(s));
			}
		}
		assertTrue(found);
	}

	@Test
	void documentsInTurnAndAtOnceAreValid() throws Exception {
		String res = resources("<text><text>OVER</text><col>3</col><row>3</row><scope>A</scope></text>");
		open(build(res, new String[] { "uno" }));
		// Without a resource file, the plain constructor is used, and a two-page document must
		// still open cleanly.
		open(build(null, new String[] { "due" }, new String[] { "tre" }));
		// a pages object and a page made with no arguments get resources of their own
		new PDFPageCollection().addRow("uno", 1, null);
		assertNotNull(new PDFPage().getPageStream());
		int docs = 2;
		// The barrier releases both threads together, so the two 500-page builds run at the same
		// time.
		CyclicBarrier start = new CyclicBarrier(docs);
		ExecutorService pool = Executors.newFixedThreadPool(docs);
		List<Future<byte[]>> done = new ArrayList<>();
		for (int t = 0; t < docs; t++) {
			String name = "DOC" + t;
			done.add(pool.submit(() -> {
				start.await();
				String[][] pages = new String[500][];
				for (int p = 0; p < pages.length; p++) {
					// The second row holds accented letters and the euro sign, which must read
					// back unchanged.
					pages[p] = new String[] { name + " pagina " + (p + 1), "àèìòù €" };
				}
				return build(res, pages);
			}));
		}
		for (int t = 0; t < docs; t++) {
			PdfReader r = open(done.get(t).get());
			assertEquals(500, r.getNumberOfPages());
			// OVER at row 3, column 3 lands at y = 538 - 5 - 24 = 509 and x = 2 × 5.38462 + 5 =
			// 15.77, which gives 15. Each document's last page must show only its own name.
			assertEquals(List.of("15,509:OVER", "5,525:DOC" + t + " pagina 500", "5,517:àèìòù €"), texts(r, 500));
		}
		pool.shutdown();
	}
}
