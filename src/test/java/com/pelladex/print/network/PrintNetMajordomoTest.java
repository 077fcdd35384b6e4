/*
 * Starts one print server for the whole class in a private user.home, with a server.properties
 * naming a free print port and a host folder holding one two-page spooled file, then talks to it
 * over sockets, one answer per line. Tests check the answers, the files each request writes and
 * the PRINTLOG rows in the HSQLDB file under .vela. The server, home and port are shared, so a
 * test that rewrites the settings restores the print command 'lpr' in finally. GreenMail, Apache
 * FtpServer, local MariaDB and PostgreSQL and pdftoppm back the other checks.
 */
package com.pelladex.print.network;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.pdf.PdfReader;
import com.pelladex.print.server.SpoolServerUI;
import com.pelladex.print.utilities.PrintSupport;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The print server as a client sees it: SpoolServerUI (hidden window, tray, PrintNetServer) on the
 * print port, one PrintNetMajordomo per connection, SQLLog's table for the events.
 */
@Timeout(120)
class PrintNetMajordomoTest {

	/**
	 * Set on the UI thread when PrintNetServer asks for the port and read by the test thread,
	 * hence volatile.
	 */
	static volatile SpoolServerUI server;
	static File home;
	static int port;

	/** Captures the server the program builds, as soon as PrintNetServer asks for its port. */
	static class Server extends SpoolServerUI {
		Server() {
			super(true);
		}

		@Override
		public int getServerPort() {
			server = this;
			return super.getServerPort();
		}
	}

	@BeforeAll
	static void startServer() throws Exception {
		// a home of its own, so that only this settings file is found
		home = new File(System.getProperty("user.home"), "print-server-" + System.nanoTime());
		System.setProperty("user.home", home.getPath());
		// The port is picked before writeSettings, which writes it as printPort.number.
		port = freePort();
		// SpoolServerUI reads its print command at start
		writeSettings("lpr");
		// the IBM i stand-in: one spooled file of two pages
		File host = new File(home, "as400");
		host.mkdirs();
		// Without a QSRLNBR value in this file, every connection to the host folder fails.
		Files.writeString(new File(host, "system.properties").toPath(), "QSRLNBR=10ABCDE\n");
		// These attributes match the prtf, job, usr, jobn and prtn lines that job() sends;
		// pageLength 20 and pageWidth 40 set the page grid that the conditional square relies on.
		Files.writeString(new File(host, "fatt.properties").toPath(), "name=QSYSPRT\nnumber=1\njob=FATTURE\nuser=QUSER\n"
				+ "jobNumber=123456\ndate=1261217\ntime=101500\nstatus=*READY\npageLength=20\npageWidth=40\n");
		// A form feed splits two pages; on both, row 1 holds 'FATTURA NUMERO n', with the page's
		// digit at column 16 (F is column 1, and the two spaces are columns 8 and 15).
		Files.writeString(new File(host, "fatt.txt").toPath(), "FATTURA NUMERO 1\r\nTOTALE 100\r\n\fFATTURA NUMERO 2\r\n");
		System.setProperty("vela.as400.dir", host.getPath());
		Thread ui = new Thread(Server::new);
		ui.setDaemon(true);
		ui.start();
		// Waits up to 300 × 100 ms, 30 seconds, until the port accepts and the server object has
		// been captured.
		for (int i = 0; i < 300 && !accepts(); i++) {
			Thread.sleep(100);
		}
	}

	static void writeSettings(String printCommand) throws Exception {
		Properties p = new Properties();
		for (String kv : new String[] { "file.description=server test", "Iseries.name=localhost",
				"Iseries.user=QUSER", "Iseries.password=QUSER", "Iseries.curlib=QGPL", "serial.number=",
				"serialPrint.number=null", "port.number=0", "printPort.number=" + port, "viewPort.number=0",
				"viewPort1.number=0", "mail.timeout=0", "viewServer.name=", "viewServer1.name=",
				"repositoryView.path=", "server.share=false", "savePort.number=0", "savePath.path=",
				"saveStart.command=", "saveEnd.command=", "printString.command=" + printCommand,
				"vela.server=127.0.0.1", "vela.serverPort=0", "JDBC.connectionString=", "RDBMS.type=0",
				"saveDays.number=7" }) {
			// Split at the first '=', so a value such as a print command may itself contain '='.
			p.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		new File(home, ".vela").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(home, ".vela/server.properties"))) {
			p.store(out, null);
		}
		// A running server reloads its settings here, so later requests see the new print command
		// without a restart.
		if (server != null) {
			server.getPropMgr().loadProperty(false);
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is read and then released.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static boolean accepts() {
		try (Socket s = new Socket("127.0.0.1", port)) {
			// A refused connection lands in the catch; true needs both a listener and the captured
			// server.
			return server != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** Sends the lines of one connection and returns the server's answers. */
	static List<String> send(String... lines) throws Exception {
		List<String> answers = new ArrayList<>();
		try (Socket s = new Socket("127.0.0.1", port);
				PrintWriter out = new PrintWriter(s.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
			// an answer that never comes fails the test
			s.setSoTimeout(60000);
			// Lock-step: one answer line is read for each line sent; if the server closes the
			// connection, readLine gives null for that line.
			for (String line : lines) {
				out.println(line);
				answers.add(in.readLine());
			}
		}
		return answers;
	}

	/** A request for the test spooled file, followed by the given lines, "go" and "quit". */
	static List<String> job(Object dir, String nomf, String... more) throws Exception {
		// dir is an Object, so either a local folder or an ftp URL string can be passed.
		List<String> lines = new ArrayList<>(List.of("prtf QSYSPRT", "job FATTURE", "usr QUSER", "jobn 123456",
				"prtn 1", "nomf " + nomf, "dir " + dir));
		lines.addAll(List.of(more));
		lines.add("go");
		lines.add("quit");
		List<String> answers = send(lines.toArray(new String[0]));
		// The last line is quit, so the answer to go sits second from the end.
		assertEquals("200 OK", answers.get(lines.size() - 2), "go");
		return answers;
	}

	static File newDir(String name) {
		File dir = new File(home, name + System.nanoTime());
		dir.mkdirs();
		return dir;
	}

	/** Types of the log rows whose text contains the given part. */
	static List<String> logged(String part) throws Exception {
		List<String> types = new ArrayList<>();
		// This is the same database file the server writes under the private home; rows come back
		// in insertion order.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + home + "/.vela/localdb;user=sa;password=");
				PreparedStatement ps = c.prepareStatement("select tipo from PRINTLOG where testo like ? order by id")) {
			// The part is wrapped in % on both sides, so it may match anywhere in the text; a % or
			// _ inside it also acts as a wildcard.
			ps.setString(1, "%" + part + "%");
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				types.add(rs.getString(1));
			}
		}
		return types;
	}

	@Test
	void protocolAnswersEveryLineAndLogsIt() throws Exception {
		List<String> answers = send("prtf QSYSPRT", "job FATTURE", "usr QUSER", "jobn 123456", "prtn 1",
				"nomf f.pdf", "dir /tmp", "type PDE", "res a.xml", "cpi 15", "len 66", "width 132", "mitt a@b.it",
				"apwd segreta", "ddoc *NO", "datt CLIENTE   Rossi", "bogus line", "quit");
		assertEquals("200 OK", answers.get(0));
		// Of the 18 lines, the first 16 are valid requests, the 17th is unknown and the 18th is
		// quit.
		assertTrue(answers.subList(0, 16).stream().allMatch("200 OK"::equals), answers.toString());
		assertEquals("500 BAD REQUEST", answers.get(16));
		assertEquals("200 See you", answers.get(17));
		// Gives the server time to write its log rows before they are read.
		Thread.sleep(500);
		// verbose log: requests are Info, the unknown line a communication error, the password hidden
		assertTrue(logged("job FATTURE").contains("I"));
		assertTrue(logged(" Errore comunicazioni con host 127.0.0.1 - 500").contains("O"));
		assertTrue(logged("apwd ****").contains("I"));
		assertEquals(List.of(), logged("segreta"));
	}

	@Test
	void aListenerOnAPortInUseLogsTheError() throws Exception {
		// the server already listens on the print port: a second listener ends at once, and says so
		new PrintNetServer(server, false).run();
		assertEquals(List.of("O"), logged("Errore server sulla porta " + port));
	}

	@Test
	void aBadNumberClosesTheConnection() throws Exception {
		// A non-numeric prtn ends the connection, so the one readLine gets null.
		assertNull(send("prtn uno").get(0));
	}

	@Test
	void attributesHoldForOneDocumentOnly() throws Exception {
		List<String> lines = new ArrayList<>();
		for (int d = 0; d < 2; d++) {
			lines.addAll(Collections.nCopies(6, "datt CLIENTE   Rossi"));
			lines.add("go");
		}
		// Two documents of six datt lines and a go each make 14 lines, all accepted.
		assertEquals(Collections.nCopies(14, "200 OK"), send(lines.toArray(new String[0])));
	}

	@Test
	void goConvertsIntoTheFolderAndZips() throws Exception {
		File dir = newDir("out");
		job(dir, "fattura.pdf");
		// Read as ISO-8859-1, every byte becomes one char; the page 2 text appears as a PDF string
		// literal opened by '('.
		assertTrue(new String(Files.readAllBytes(new File(dir, "fattura.pdf").toPath()), "ISO-8859-1").contains("(FATTURA NUMERO 2"));
		job(dir, "fattura.tif", "type TIF");
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(dir, "fattura.tif"))) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			assertEquals(2, reader.getNumImages(true));
		}
		job(dir, "pagina.gif", "type GIF");
		assertNotNull(ImageIO.read(new File(dir, "pagina.gif")));
		// GIF output gives one file per page; the second page's file carries the suffix 1 before
		// the extension.
		assertNotNull(ImageIO.read(new File(dir, "pagina1.gif")));
		job(dir, "immagini.pdf", "type PDE");
		assertEquals(2, new PdfReader(new File(dir, "immagini.pdf").getPath()).getNumberOfPages());
		// a file name that leaves the folder is refused
		List<String> answers = send("prtf QSYSPRT", "job FATTURE", "usr QUSER", "jobn 123456", "prtn 1",
				"nomf ../fuori.pdf", "dir " + dir, "go");
		// The go line is the eighth, so its answer has index 7.
		assertTrue(answers.get(7).startsWith("500 BAD REQUEST:java.io.IOException: Nome file non valido"), answers.get(7));
		assertFalse(new File(dir.getParentFile(), "fuori.pdf").exists());
		File zdir = newDir("zip");
		job(zdir, "fattura.pdf", "cpr *YES");
		// With cpr *YES only the archive stays, named after the output with .zip added.
		assertFalse(new File(zdir, "fattura.pdf").exists());
		try (ZipFile zip = new ZipFile(new File(zdir, "fattura.pdf.zip"))) {
			assertNotNull(zip.getEntry("fattura.pdf"));
		}
	}

	@Test
	void twoRequestsAtOnceLogEachTheirOwnConversionOnce() throws Exception {
		File[] dirs = { newDir("uno"), newDir("due") };
		FutureTask<List<String>> other = new FutureTask<>(() -> job(dirs[1], "b.pdf"));
		// The second request runs on its own thread while the first runs here; get waits for it
		// and rethrows its assertion failure.
		new Thread(other).start();
		job(dirs[0], "a.pdf");
		other.get();
		// Each output path appears in exactly one Info row, so neither request logged the other's
		// conversion, nor its own twice.
		assertEquals(List.of("I"), logged(" in " + new File(dirs[0], "a.pdf")));
		assertEquals(List.of("I"), logged(" in " + new File(dirs[1], "b.pdf")));
	}

	@Test
	void mailsTheConvertedFileAndLogsTheOutcome() throws Exception {
		// GreenMail listens on a free loopback port, which the smtp line passes to the server.
		GreenMail smtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			File extra = new File(home, "allegato.txt");
			Files.writeString(extra.toPath(), "extra");
			job(newDir("mail"), "m.pdf", "mitt vela@example.com", "dest cliente@example.com", "sogg Fattura 1",
					"text Buongiorno&nsaluti", "smtp 127.0.0.1:" + smtp.getSmtp().getPort(), "tipa NONE",
					"all " + extra);
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			String raw = com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
			// The whole message text must hold the subject and both attachment names: the
			// converted file and the extra one.
			assertTrue(raw.contains("Fattura 1") && raw.contains("m.pdf") && raw.contains("allegato.txt"), raw);
			// In the log text the subject sits between 'Soggetto:' and ';'; a sent mail is typed
			// M, a failed one E.
			assertEquals(List.of("M"), logged("Soggetto:Fattura 1;"));
			// a recipient that is not an address: the mail fails and the log says so
			job(newDir("mail"), "m.pdf", "mitt vela@example.com", "dest non valido@@", "sogg Fattura 2",
					"text x", "smtp 127.0.0.1:" + smtp.getSmtp().getPort(), "tipa NONE");
			assertEquals(List.of("E"), logged("Soggetto:Fattura 2;"));
		} finally {
			smtp.stop();
		}
	}

	@Test
	void uploadsToTheFtpServer() throws Exception {
		File root = newDir("ftp");
		new File(root, "in").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		int ftpPort = freePort();
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		// One user with write permission whose home is the FTP root, so /in in the URL maps to
		// root/in.
		BaseUser user = new BaseUser();
		user.setName("vela");
		user.setPassword("pw");
		user.setHomeDirectory(root.getPath());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			// The folder is an ftp URL carrying the user, password, port and path.
			job("ftp://vela:pw@127.0.0.1:" + ftpPort + "/in", "up.pdf");
			assertTrue(new String(Files.readAllBytes(new File(root, "in/up.pdf").toPath())).startsWith("%PDF"));
			// wrong password: nothing uploaded, the error reaches the log
			job("ftp://vela:no@127.0.0.1:" + ftpPort + "/in", "no.pdf");
			assertFalse(new File(root, "in/no.pdf").exists());
			assertEquals(List.of("O"), logged("Accesso negato a vela@127.0.0.1"));
		} finally {
			ftp.stop();
		}
	}

	@Test
	void printWithACommandHandsASilentPrintCopyToTheListener() throws Exception {
		File dir = newDir("print");
		job(dir, "p.pdf", "print *YES");
		// With the print command 'lpr' set, a copy named after the output plus .tmp is left in the
		// folder; its document JavaScript must call this.print(pp).
		PdfReader copy = new PdfReader(new File(dir, "p.pdf.tmp").getPath());
		assertTrue(copy.getJavaScript().contains("this.print(pp)"));
	}

	@Test
	void aSilentPrintCopyOfBytesThatAreNoPdfFails() {
		assertThrows(Exception.class, () -> PrintSupport.addSilentPrinting("no pdf".getBytes()));
	}

	@Test
	void directPrintWithNoDefaultPrinterAnswersTheError() throws Exception {
		// An empty print command selects direct printing.
		writeSettings("");
		try {
			List<String> answers = send("prtf QSYSPRT", "job FATTURE", "usr QUSER", "jobn 123456", "prtn 1",
					"nomf n.pdf", "dir " + newDir("noprt"), "print *YES", "go");
			// No prnam line names a printer; the answer to go, the ninth line and so index 8,
			// carries an SWTError.
			assertTrue(answers.get(8).startsWith("500 BAD REQUEST:org.eclipse.swt.SWTError"), answers.get(8));
		} finally {
			// Restored whatever the outcome, since every other test shares the server and expects
			// 'lpr'.
			writeSettings("lpr");
		}
	}

	@Test
	void printWithoutACommandPrintsThePagesDirectly() throws Exception {
		writeSettings("");
		// GTK's "Print to File" writes output.pdf in the working folder, from the window's event loop
		File out = new File(System.getProperty("user.dir"), "output.pdf");
		try {
			out.delete();
			// a red square only where row 1 ends in 2: on page 2, not on page 1
			File res = new File(home, "cond.xml");
			// The square fills rows 3 to 12 across columns 1 to 40 when row 1 holds '2' at column
			// 16, which the spool text gives on page 2 only.
			Files.writeString(res.toPath(), "<resources><square><startRow>3</startRow><startCol>1</startCol><endRow>12</endRow>"
					+ "<endCol>40</endCol><edgeHeight>1</edgeHeight><edgeColor>1 0 0</edgeColor><innerColor>1 0 0</innerColor>"
					+ "<scope>A</scope><ifRow>1</ifRow><ifFromCol>16</ifFromCol><ifToCol>16</ifToCol><ifOperator>*EQUAL</ifOperator>"
					+ "<ifValue>2</ifValue></square></resources>");
			job(newDir("direct"), "d.pdf", "print *YES", "prnam Print to File", "res " + res);
			// The Info row names the spooled file as name, number and jobNumber/user/job, then the
			// printer.
			assertEquals(List.of("I"), logged("Stampa diretta spool file QSYSPRT 1 123456/QUSER/FATTURE su Print to File"));
			// Printing finishes outside the request, so the file is polled for up to 20 seconds
			// until it ends with %%EOF.
			for (int i = 0; i < 200 && !(out.exists() && new String(Files.readAllBytes(out.toPath())).trim().endsWith("%%EOF")); i++) {
				Thread.sleep(100);
			}
			assertEquals(2, new PdfReader(out.getPath()).getNumberOfPages());
			assertFalse(redOn(out, 1));
			assertTrue(redOn(out, 2));
			// without print *YES nothing is printed
			job(newDir("direct"), "e.pdf", "prnam Stampante 2");
			assertEquals(List.of(), logged("su Stampante 2"));
		} finally {
			out.delete();
			writeSettings("lpr");
		}
	}

	/** Whether page p of a printed PDF, drawn by poppler's pdftoppm, shows red. */
	static boolean redOn(File pdf, int p) throws Exception {
		File png = new File(home, "pagina" + p);
		// pdftoppm renders page p at 30 dpi; -singlefile writes the given root plus '.png' with no
		// page number, and exit code 0 is required.
		assertEquals(0, new ProcessBuilder("pdftoppm", "-r", "30", "-png", "-singlefile", "-f", "" + p, "-l", "" + p,
				pdf.getPath(), png.getPath()).inheritIO().start().waitFor());
		BufferedImage img = ImageIO.read(new File(png + ".png"));
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < img.getHeight(); y++) {
				if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void storesTheDocumentInMariaDbAndPostgreSql() throws Exception {
		// without the user's intviewexts.xml the request is answered and the error logged
		job(newDir("doc"), "nodoc.pdf", "ddoc *YES");
		assertEquals(List.of("O"), logged("intviewexts.xml non esiste impossibile salvare su gestione documentale"));
		// Each database must run locally on its default port, with a database named test, the
		// given user and an empty password.
		String[][] dbs = { { "mysql", "3306", "root", "jdbc:mariadb://127.0.0.1:3306/test" },
				{ "postgresql", "5432", "postgres", "jdbc:postgresql://127.0.0.1:5432/test" } };
		for (String[] db : dbs) {
			Properties p = new Properties();
			p.setProperty("sql.type", db[0]);
			p.setProperty("sql.server", "127.0.0.1");
			p.setProperty("sql.port", db[1]);
			p.setProperty("sql.database", "test");
			p.setProperty("sql.user", db[2]);
			new File(home, ".intview").mkdirs();
			// The settings are written as XML properties under .intview in the private home, where
			// the first request found none.
			try (FileOutputStream out = new FileOutputStream(new File(home, ".intview/intviewexts.xml"))) {
				p.storeToXML(out, null);
			}
			// A fresh name for each database keeps rows from earlier runs out of the query.
			String name = "doc" + System.nanoTime() + ".pdf";
			// the second request replaces the first document of that name
			for (String desc : new String[] { "prima", "seconda" }) {
				job(newDir("doc"), name, "ddoc *YES", "ddel *YES", "ddes " + desc, "datt CLIENTE   Rossi Srl");
			}
			try (Connection c = DriverManager.getConnection(db[3], db[2], "");
					PreparedStatement ps = c.prepareStatement("select d.description, d.crt_user, d.file_data, a.attr_value"
							+ " from documents d join doc_attributes a on a.doc_id = d.doc_id where d.doc_name = ? and a.attr_name = 'CLIENTE'")) {
				ps.setString(1, name);
				ResultSet rs = ps.executeQuery();
				// Exactly one row is expected: the second request's description, the usr line's
				// user as creator, the PDF bytes, and the attribute value with the padding after
				// its key dropped.
				assertTrue(rs.next(), db[0]);
				assertEquals("seconda", rs.getString(1));
				assertEquals("QUSER", rs.getString(2));
				assertTrue(new String(rs.getBytes(3)).startsWith("%PDF"));
				assertEquals("Rossi Srl", rs.getString(4));
				assertFalse(rs.next(), db[0]);
			}
		}
	}
}
