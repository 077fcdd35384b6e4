/*
 * Writes a log.properties into a fresh user.home, records four events through SQLLog, reads their
 * types back with plain JDBC from the H2 file and adds one row dated 2020. It then opens LogUI on
 * its own thread and drives the date fields and toolbar buttons through syncExec. The table is
 * read after each filter change, so the expected list holds two views, each ended by '--'. The
 * log's connection is closed before the window opens on the same database.
 */
package com.pelladex.print.logs;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * SQLLog files each event under its type (on H2, RDBMS.type 1); LogUI lists the types that are
 * checked within the date range, errors in red.
 */
@Timeout(60)
class LogUITest {

	@Test
	void logKeepsTheTypesAndLogUiFiltersThem() throws Exception {
		// A new folder for each run, set as user.home, so the settings written below and the
		// database under .vela are the only ones found.
		File home = new File(System.getProperty("user.home"), "log-ui-" + System.nanoTime());
		System.setProperty("user.home", home.getPath());
		new File(home, ".vela").mkdirs();
		Properties p = new Properties();
		for (String k : new String[] { "file.description", "Iseries.name", "Iseries.user", "Iseries.password",
				"Iseries.curlib", "serial.number", "serialPrint.number", "viewServer.name", "viewServer1.name",
				"repositoryView.path", "savePath.path", "saveStart.command", "saveEnd.command",
				"printString.command", "vela.server", "JDBC.connectionString" }) {
			p.setProperty(k, "");
		}
		for (String k : new String[] { "port.number", "printPort.number", "viewPort.number", "viewPort1.number",
				"mail.timeout", "savePort.number", "vela.serverPort", "saveDays.number" }) {
			p.setProperty(k, "0");
		}
		p.setProperty("RDBMS.type", "1");
		try (FileOutputStream out = new FileOutputStream(new File(home, ".vela/log.properties"))) {
			p.store(out, null);
		}
		PropertyManager pm = new PropertyManager(null);
		pm.loadProperty(false);
		SQLLog log = new SQLLog(pm);
		// The expected types, in order: opening a connection I, a communication error O, a mail
		// sent M and a mail with invalid addresses E.
		log.printNetEvent(new PrintNetEvent("17/12/26 Apertura connessione con host 10.0.0.1"));
		log.printNetEvent(new PrintNetEvent("17/12/26 Errore comunicazioni con host 10.0.0.1 - 500"));
		log.printNetEvent(new PrintNetEvent("Destinatario:a@b.it;Soggetto:s;Stato:Messaggio inviato correttamente"));
		log.printNetEvent(new PrintNetEvent("Destinatario:a@b.it;Soggetto:s;Stato:Invalid Addresses"));
		String url = "jdbc:h2:file:" + home + "/.vela/localdbh2;user=sa;password=";
		List<String> types = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url)) {
			ResultSet rs = c.createStatement().executeQuery("select tipo from PRINTLOG order by id");
			while (rs.next()) {
				types.add(rs.getString(1));
			}
			// Dated before 2021, this row is hidden by the first view's start date and is the only
			// row the second view's range, up to 31/12/2020, keeps.
			c.createStatement().executeUpdate("insert into PRINTLOG (data, ora, tipo, testo) values ('2020-01-15', '10:00:00', 'I', 'vecchio')");
		}
		assertEquals(List.of("I", "O", "M", "E"), types);
		log.closeDB();

		// The constructor runs on a daemon thread, which becomes the SWT display thread and does
		// not keep the JVM alive.
		Thread ui = new Thread(LogUI::new);
		ui.setDaemon(true);
		ui.start();
		Display display = null;
		// Waits up to 200 × 100 ms, 20 seconds, for the display to exist and show a visible shell.
		for (int i = 0; i < 200 && (display == null || shell(display) == null); i++) {
			Thread.sleep(100);
			display = Display.findDisplay(ui);
		}
		Display d = display;
		List<String> rows = new ArrayList<>();
		d.syncExec(() -> {
			Shell shell = shell(d);
			List<Control> all = new ArrayList<>();
			collect(shell, all);
			ToolBar bar = (ToolBar)all.stream().filter(c -> c instanceof ToolBar).findFirst().get();
			// Text fields in tree order: the first is used as the start date, the second as the
			// end date.
			Text[] dates = all.stream().filter(c -> c instanceof Text).toArray(Text[]::new);
			Table table = (Table)all.stream().filter(c -> c instanceof Table).findFirst().get();
			dates[0].setText("01/01/2021");
			for (ToolItem item : bar.getItems()) {
				// setSelection fires no event in SWT, so the listeners are notified by hand; with
				// Info and ErrM on, the expected view shows the opening row and, in red, the
				// failed mail.
				if (item.getText().equals("Info") || item.getText().equals("ErrM")) {
					item.setSelection(true);
					item.notifyListeners(SWT.Selection, null);
				}
			}
			read(table, rows);
			// Info and ErrM stay checked; clearing the start date and pressing Ricarica reloads
			// with an end date only.
			dates[0].setText("");
			dates[1].setText("31/12/2020");
			for (ToolItem item : bar.getItems()) {
				if (item.getText().equals("Ricarica")) {
					item.notifyListeners(SWT.Selection, null);
				}
			}
			read(table, rows);
			shell.dispose();
		});
		assertEquals(List.of("17/12/26 Apertura connessione con host 10.0.0.1 ",
				"Destinatario:a@b.it;Soggetto:s;Stato:Invalid Addresses red", "--", "vecchio ", "--"), rows);
	}

	static Shell shell(Display d) {
		Shell[] shells = new Shell[1];
		try {
			// syncExec throws while the display is not ready; the array carries the result out of
			// the lambda, and a missing or invisible shell gives null.
			d.syncExec(() -> shells[0] = d.getShells().length > 0 && d.getShells()[0].isVisible() ? d.getShells()[0] : null);
		} catch (RuntimeException e) {
			// display still being built
		}
		return shells[0];
	}

	static void collect(Composite parent, List<Control> all) {
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite) {
				collect((Composite)c, all);
			}
		}
	}

	static void read(Table table, List<String> rows) {
		for (TableItem item : table.getItems()) {
			// Red means 255 red and 0 green, with blue not checked; other rows end in a single
			// space.
			boolean red = item.getBackground().getRed() == 255 && item.getBackground().getGreen() == 0;
			rows.add(item.getText() + (red ? " red" : " "));
		}
		rows.add("--");
	}
}
