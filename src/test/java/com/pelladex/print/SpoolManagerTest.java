/*
 * Checks SpoolManager's table model, sorting, conversions and spool actions against spooled files
 * described in the temp folder: each is a .properties file of attributes plus a .txt file of its
 * text, and vela.as400.dir points the AS400 object there. host writes three of them before each
 * test, loads those of one user and sorts them by name, so row 0 is ELENCO and row 1 is FATTURE.
 * The assertions read both the table cells and the .properties files that the actions rewrite.
 */
package com.pelladex.print;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.as400.access.AS400;
import com.lowagie.text.pdf.PdfReader;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The print manager's jobs through SpoolManager against the IBM i stand-in (a folder built here).
 */
class SpoolManagerTest {

	@TempDir
	File dir;
	AS400 as400;
	SpoolManager sm;

	/**
	 * Form feeds start pages, so this text has three; the bare carriage return before SOTTOL.
	 * returns over the same row, which the PDF and RTF tests expect merged into one line.
	 */
	static final String FATTURE = "\fFATTURA 1\r\nRIGA 2\r       SOTTOL.\r\n\r\nTOTALE 100\r\n\fFATTURA 2\r\nRIGA B\r\n\fFATTURA 3\r\n";
	/**
	 * Only the four lines between exclamation marks are detail rows; the text has seven lines in
	 * all.
	 */
	static final String ELENCO = "ELENCO ARTICOLI\r\nCODICE DESCRIZIONE QTA\r\n!A1  !VITI      ! 10!\r\n!A2  !DADI      ! 20!\r\n"
			+ "!A3  !BULLONI   ! 30!\r\n!A4  !RONDELLE  ! 40!\r\nFINE ELENCO\r\n";

	@BeforeEach
	void host() throws Exception {
		write("system.properties", "QSRLNBR=10ABCDE\nusers=ROSSI,BIANCHI\noutputQueues=QUSRSYS/PRT01,QGPL/PRT02\n");
		spool("a", "name=FATTURE\nnumber=2\njob=QPADEV0001\nuser=ROSSI\njobNumber=123456\ndate=1260105\ntime=101500\nstatus=*READY\n"
				+ "outputQueue=QUSRSYS/PRT01\nuserData=FATT\npageLength=20\npageWidth=40\ncopies=1\nsave=*NO\n", FATTURE);
		spool("b", "name=ELENCO\nnumber=10\njob=QPADEV0002\nuser=ROSSI\njobNumber=123400\ndate=1251231\ntime=235900\nstatus=*MESSAGE\n"
				+ "message=Caricare la carta (C G)\noutputQueue=QGPL/PRT02\nuserData=LST\npageLength=66\npageWidth=40\n", ELENCO);
		// Belongs to another user and is held, so it is outside the default list and shows SI in
		// column 5.
		spool("c", "name=BOLLE\nnumber=1\njob=QPADEV0003\nuser=BIANCHI\njobNumber=123500\ndate=1260101\ntime=080000\nstatus=*HELD\n"
				+ "outputQueue=QUSRSYS/PRT01\n", "BOLLA 1\r\n");
		System.setProperty("vela.as400.dir", dir.getPath());
		as400 = new AS400("TESTAS", "rossi", "qualsiasi");
		sm = new SpoolManager();
		sm.setUser("ROSSI");
		sm.loadSpools(as400);
		sm.sort(PrintSortOrder.printEN); // ELENCO, FATTURE
	}

	void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	void spool(String base, String props, String text) throws Exception {
		write(base + ".properties", props);
		write(base + ".txt", text);
	}

	Properties props(String base) throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(new File(dir, base + ".properties"))) {
			p.load(r);
		}
		return p;
	}

	/**
	 * Reads row r as strings across every column of the table model.
	 */
	String[] row(int r) {
		String[] s = new String[sm.getColumnCount()];
		for (int c = 0; c < s.length; c++)
			s[c] = sm.getValueAt(r, c).toString();
		return s;
	}

	@Test
	void listsTheSpooledFilesOfAUserAndOfAnother() throws Exception {
		assertEquals(2, sm.getRowCount());
		assertEquals("Messaggio", sm.getColumnName(10));
		// Column 7 is the spooled file number and column 9 the page count, three from the form
		// feeds; NO in column 5 goes with the *READY status.
		assertArrayEquals(new String[] { "FATTURE", "QPADEV0001", "123456", "ROSSI", "05/01/2026 10:15:00", "NO", "PRT01", "2", "FATT", "3", "" }, row(1));
		assertEquals("Caricare la carta (C G)", row(0)[10]);
		// The user is given in lower case and still matches the upper-case user in the file.
		sm.setUser("bianchi");
		sm.loadSpools(as400);
		assertEquals(1, sm.getRowCount());
		assertArrayEquals(new String[] { "BOLLE", "BIANCHI", "SI" }, new String[] { row(0)[0], row(0)[3], row(0)[5] });
	}

	@Test
	void sortsByEachColumn() throws Exception {
		// *ALL lists the spooled files of every user, three rows here.
		sm.setUser("*ALL");
		sm.loadSpools(as400);
		String[][] first = { { "BOLLE" }, { "QPADEV0001" }, { "123400" }, { "BIANCHI" }, { "31/12/2025 23:59:00" }, { "NO" }, { "PRT01" },
				{ "1" }, { "" }, { "1" }, { "" } };
		for (PrintSortOrder o : PrintSortOrder.values()) {
			sm.sort(o);
			// The expected first value is picked by the order's ordinal, which the asserts treat
			// as the column that order sorts.
			assertEquals(first[o.ordinal()][0], row(0)[o.ordinal()], o.toString());
			// sort must reorder the spooled-file list along with the rows, since getSpoolFile(0)
			// reads that list by the same index.
			assertEquals(row(0)[0], sm.getSpoolFile(0).getName(), "rows and spooled files move together");
		}
		sm.sort(PrintSortOrder.printNumberEN);
		// Numbers 1, 2 and 10 ascending put 10 last; as text it would fall between 1 and 2.
		assertEquals("10", row(2)[7], "numbers sort as numbers");
		sm.sort(PrintSortOrder.dateEN);
		assertEquals("05/01/2026 10:15:00", row(2)[4], "dates sort by time, not by text");
	}

	@Test
	void convertsToPdfWithRowsPagesOverprintOverlaysAndCpi() throws Exception {
		// The text has scope F and the box scope A; the asserts below show F prints on the first
		// page only and A on every page.
		write("res.xml", "<resources><text><col>20</col><row>1</row><font>F9</font><height>12</height><text>INTESTAZIONE</text>"
				+ "<scope>F</scope></text><square><startCol>1</startCol><startRow>4</startRow><endCol>30</endCol><endRow>5</endRow>"
				+ "<edgeHeight>1</edgeHeight><edgeColor>0 0 0</edgeColor><innerColor>0.9 0.9 0.9</innerColor><scope>A</scope></square></resources>");
		List<String> events = new ArrayList<String>();
		SpoolManager.addConversionEventListener(e -> events.add(e.getSource().toString()));
		File pdf = new File(dir, "f.pdf");
		// Converts row 1 (FATTURE) with the overlay file at 15 characters per inch; the returned
		// array holds just the PDF written.
		File[] out = sm.getPcSpoolFile(1, as400, pdf, PrintDocType.PDF, new File(dir, "res.xml").getPath(), "15", false, null, null);
		assertArrayEquals(new File[] { pdf }, out);
		assertEquals(3, new PdfReader(pdf.getPath()).getNumberOfPages());
		String s = new String(Files.readAllBytes(pdf.toPath()), "Cp1252");
		assertTrue(s.contains("(RIGA 2 SOTTOL.) '"), "overprinted row merged");
		assertTrue(s.contains("(TOTALE 100) '") && s.contains("(FATTURA 3) '"));
		assertEquals(1, s.split("\\(INTESTAZIONE\\)", -1).length - 1, "overlay text on the first page only");
		// Counts the PDF rectangle operator re, once per page for the box.
		assertEquals(3, s.split(" re\r\n", -1).length - 1, "a box on every page");
		// At 15 cpi a column is 72/15 = 4.8 points, so 40 columns give 192 + 10 = 202 points wide,
		// and the font goes from 9 to 8 points.
		assertTrue(s.contains("/F1 8 Tf") && s.contains("/MediaBox [ 0 0 202 170 ]"), "15 cpi: 40 columns * 72/15 + 10");
		assertTrue(events.size() >= 2 && events.get(events.size() - 1).startsWith("Fine conversione"), events.toString());
		// With no cpi the next conversion is back to 9 points, so the setting does not stay on the
		// manager.
		sm.getPcSpoolFile(1, as400, pdf, PrintDocType.PDF, null, null, false, null, null);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "Cp1252").contains("/F1 9 Tf"), "cpi only for that document");
	}

	@Test
	void pageSizeComesFromTheParameterWhenAboveZeroElseFromTheSpooledFile() throws Exception {
		PrintParameter p = new PrintParameter();
		p.setName("FATTURE");
		p.setNumber(2);
		p.setJobName("QPADEV0001");
		p.setJobUser("ROSSI");
		p.setJobNumber("123456");
		File pdf = new File(dir, "p.pdf");
		// With page length and width left at zero the size comes from the spooled file, 40 columns
		// by 20 rows; with 80 by 30 set both sides grow. The sizes fit columns × 5.375 + 10 by
		// rows × 8 + 10, e.g. 80 × 5.375 + 10 = 440 and 30 × 8 + 10 = 250.
		SpoolManager.getPcSpoolFile(p, as400, pdf, PrintDocType.PDF, null, null, false, null, null);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "Cp1252").contains("/MediaBox [ 0 0 225 170 ]"));
		p.setPageLen(30);
		p.setPageWidth(80);
		SpoolManager.getPcSpoolFile(p, as400, pdf, PrintDocType.PDF, null, null, false, null, null, false, null);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), "Cp1252").contains("/MediaBox [ 0 0 440 250 ]"));
	}

	@Test
	void convertsToXlsOnlyDetailRowsWithThePattern() throws Exception {
		File xls = new File(dir, "e.xls");
		// true keeps only the rows matching the exclamation-mark pattern: four rows, quantity 30
		// in the third; false writes all seven lines.
		sm.getPcSpoolFile(0, as400, xls, PrintDocType.XLS, null, null, true, null, null);
		HSSFSheet sh = new HSSFWorkbook(new FileInputStream(xls)).getSheet("Dati");
		assertEquals(4, sh.getPhysicalNumberOfRows());
		assertEquals("VITI", sh.getRow(0).getCell(1).getStringCellValue().trim());
		assertEquals(30.0, sh.getRow(2).getCell(2).getNumericCellValue());
		sm.getPcSpoolFile(0, as400, xls, PrintDocType.XLS, null, null, false, null, null);
		assertEquals(7, new HSSFWorkbook(new FileInputStream(xls)).getSheet("Dati").getPhysicalNumberOfRows());
	}

	@Test
	void convertsToRtf() throws Exception {
		File rtf = new File(dir, "f.rtf");
		sm.getPcSpoolFile(1, as400, rtf, PrintDocType.DOC, null, null, false, null, null);
		String s = new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(s.startsWith("{\\rtf"));
		assertTrue(s.contains("RIGA 2 SOTTOL.") && s.contains("TOTALE 100") && s.contains("FATTURA 3"));
		// Counts \page control words not followed by a letter, so longer words starting with page
		// are not counted; two breaks separate three pages.
		assertEquals(2, s.split("\\\\page[^a-z]", -1).length - 1, "three pages");
	}

	@Test
	void convertsToAMultiPageTiffAndToGifPages() throws Exception {
		File tif = new File(dir, "f.tif");
		// A TIF is one file with every page as a separate image, while GIF output returns one file
		// per page.
		File[] out = sm.getPcSpoolFile(1, as400, tif, PrintDocType.TIF, null, null, false, null, null);
		assertArrayEquals(new File[] { tif }, out);
		try (ImageInputStream in = ImageIO.createImageInputStream(tif)) {
			ImageReader r = ImageIO.getImageReaders(in).next();
			r.setInput(in);
			assertEquals(3, r.getNumImages(true));
		}
		PrintParameter p = new PrintParameter();
		// Here the parameter carries the spooled file itself instead of its name, number and job.
		p.setSpoolFile(sm.getSpoolFile(1));
		File[] gifs = SpoolManager.getPcSpoolFile(p, as400, new File(dir, "f.gif"), PrintDocType.GIF, null, null, false, null, null);
		assertEquals(3, gifs.length);
		for (File g : gifs)
			assertNotNull(ImageIO.read(g), g.getName());
	}

	@Test
	void convertsToAPdfOfPageImages() throws Exception {
		File pdf = new File(dir, "e.pdf");
		sm.getPcSpoolFile(1, as400, pdf, PrintDocType.PDFE, null, null, false, null, null);
		PdfReader r = new PdfReader(pdf.getPath());
		assertEquals(3, r.getNumberOfPages());
		// No GIF files are left in the folder after the conversion.
		assertEquals(0, dir.listFiles((d, n) -> n.endsWith(".gif")).length);
	}

	@Test
	void deletesHoldsAndReleases() throws Exception {
		// hldSpoolFile toggles: the first call holds (*HELD, SI in column 5), the second releases
		// back to *READY.
		sm.hldSpoolFile(1);
		assertEquals("*HELD", props("a").getProperty("status"));
		assertEquals("SI", row(1)[5]);
		sm.hldSpoolFile(1);
		assertEquals("*READY", props("a").getProperty("status"));
		// as SpoolUI does it: the selected rows one after the other, then the list is reloaded
		sm.delSpoolFile(0);
		// The table is not reloaded between deletes, so index 1 still names FATTURE after ELENCO
		// at index 0 is deleted.
		sm.delSpoolFile(1);
		assertFalse(new File(dir, "a.properties").exists() || new File(dir, "a.txt").exists());
		assertFalse(new File(dir, "b.properties").exists() || new File(dir, "b.txt").exists());
		// The other user's spooled file is untouched.
		assertTrue(new File(dir, "c.properties").exists());
		sm.loadSpools(as400);
		assertEquals(0, sm.getRowCount());
	}

	@Test
	void movesToAnotherOutputQueue() throws Exception {
		QueueManager qm = new QueueManager(as400);
		assertArrayEquals(new String[] { "QUSRSYS/PRT01", "QGPL/PRT02" }, qm.getQueueList());
		// move rewrites the outputQueue attribute; after a reload and the same sort, column 6
		// shows the queue name without its library.
		sm.getSpoolFile(1).move(qm.getQueue(1));
		assertEquals("QGPL/PRT02", props("a").getProperty("outputQueue"));
		sm.loadSpools(as400);
		sm.sort(PrintSortOrder.printEN);
		assertEquals("PRT02", row(1)[6]);
	}

	@Test
	void repliesToTheMessage() throws Exception {
		assertEquals("Caricare la carta (C G)", sm.getSpoolFile(0).getMessage().getText());
		// The reply is written to the file and the message column is cleared; FATTURE has no
		// message waiting, so replying to it throws.
		sm.rplySpoolFileMsg(0, "G");
		assertEquals("G", props("b").getProperty("reply"));
		assertEquals("", row(0)[10]);
		assertThrows(Exception.class, () -> sm.rplySpoolFileMsg(1, "G"), "no message waiting");
	}

	@Test
	void readsAndChangesThePrintProperties() throws Exception {
		PrintProperties pp = sm.getPrintProperties(1);
		// With no start or end page in the file they read 1 and 0, and the 3 pages are counted
		// from the text.
		assertArrayEquals(new Object[] { 1, 1, 0, 3, "*NO" }, new Object[] { pp.getCopies(), pp.getStartPage(), pp.getEndPage(), pp.getPages(), pp.getSave() });
		pp.setCopies(2);
		pp.setStartPage(2);
		pp.setEndPage(3);
		pp.setSave("*YES");
		// setPrintProperties writes the changes back as the copies, startPage, endPage and save
		// attributes.
		sm.setPrintProperties(1, pp);
		pp = sm.getPrintProperties(1);
		assertArrayEquals(new Object[] { 2, 2, 3, "*YES" }, new Object[] { pp.getCopies(), pp.getStartPage(), pp.getEndPage(), pp.getSave() });
		Properties p = props("a");
		assertArrayEquals(new String[] { "2", "2", "3", "*YES" },
				new String[] { p.getProperty("copies"), p.getProperty("startPage"), p.getProperty("endPage"), p.getProperty("save") });
	}
}
