package com.pelladex.pdf.printer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.pelladex.pdf.content.ImageContent;
import com.pelladex.pdf.content.PageContent;
import com.pelladex.pdf.content.SquareContent;
import com.pelladex.pdf.content.TextContent;
import com.pelladex.pdf.utilities.ImagesUtility;

/**
 * Prints through GTK's "Print to File" printer (no real printer needed). The print runs in a JVM
 * of its own, started in a temporary folder with that folder as HOME: GTK then writes output.pdf
 * there, and the Display that PageImageGenerator makes is the only one in its process.
 */
class PrintManagerTest {

	@TempDir
	Path dir;

	public static void main(String[] args) throws Exception {
		PrinterParameters parms = new PrinterParameters();
		parms.setPrinterName("Print to File");
		parms.setPageRows(30);
		// 200 columns make a wide page image, turned a quarter for the upright paper
		parms.setPageCols(200);
		PrintManager pm = new PrintManager();
		pm.init(parms);
		for (int p = 1; p <= 2; p++) {
			Vector<PageContent> page = new Vector<>();
			SquareContent sc = new SquareContent();
			sc.setStartRow(2);
			sc.setStartCol(1);
			sc.setEndRow(4);
			sc.setEndCol(30);
			sc.setInnerR(200);
			page.add(sc);
			TextContent tc = new TextContent();
			tc.setStartRow(3);
			tc.setStartCol(2);
			tc.setFontName("Helvetica-Bold");
			tc.setFontDim(9);
			tc.setText("Pagina " + p);
			page.add(tc);
			ImageContent ic = new ImageContent();
			ic.setStartCol(60);
			ic.setFile(args[0]);
			page.add(ic);
			pm.printPage(page);
		}
		pm.close();
		// GTK sends the job from the event loop
		Display d = new Display();
		File out = new File("output.pdf");
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !(out.length() > 0 && new String(Files.readAllBytes(out.toPath())).endsWith("%%EOF\n"))) {
			if (!d.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		d.dispose();
	}

	@Test
	void printsPagesToFile() throws Exception {
		File jpg = dir.resolve("logo.jpg").toFile();
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, PrintManagerTest.class.getName(), jpg.toString());
		pb.directory(dir.toFile()).inheritIO().environment().put("HOME", dir.toString());
		pb.environment().remove("XDG_CONFIG_HOME");
		Process p = pb.start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		PdfReader r = new PdfReader(Files.readAllBytes(dir.resolve("output.pdf")));
		assertEquals(2, r.getNumberOfPages());

		// a quarter turn: SWT.RIGHT clockwise, SWT.LEFT anticlockwise
		ImageData id = new ImageData(2, 1, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		id.setPixel(0, 0, 1);
		id.setPixel(1, 0, 2);
		ImageData right = ImagesUtility.rotate(id, SWT.RIGHT);
		ImageData left = ImagesUtility.rotate(id, SWT.LEFT);
		assertArrayEquals(new int[] { 1, 1, 2 }, new int[] { right.width, right.getPixel(0, 0), right.getPixel(0, 1) });
		assertArrayEquals(new int[] { 1, 2, 1 }, new int[] { left.width, left.getPixel(0, 0), left.getPixel(0, 1) });
	}
}
