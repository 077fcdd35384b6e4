/*
 * Drives TableSqlView on an in-memory HSQLDB table inside a real SWT shell, with the test acting
 * as the user through synthetic events. setUp builds the table and an SqlAgent whose getUrl points
 * at it. open creates the view with a manager whose dashboard flag and export sink the tests
 * control, runs the statement and drains the event queue. popup simulates a right click and picks
 * a menu item by its Italian label, column reads a column's trimmed texts, and waitFor pumps
 * events until a condition holds. The tests cover 64-row paging, header sorting, value filters,
 * column hiding, updates, selection events, XLS export, the AI assistant against a local HTTP
 * stub, and dashboard refresh timers.
 */
package com.pelladex.intview.sql.views.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.pelladex.intview.ai.ui.AiChatComposite;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.interfaces.SqlSelectionListener;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.ISqlExportManager;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of TableSqlView on an HSQLDB table of 150 clients (SALDO = ID * 7 % 100, CITTA cycles
 * over 5 cities).
 */
class TableSqlViewTest {

	/**
	 * Rows take CITIES[i % 5], so ID 1 is Roma, ID 5 is Milano and ID 64 is Bari.
	 */
	private static final String[] CITIES = { "Milano", "Roma", "Torino", "Napoli", "Bari" };

	private Display display;
	private Shell shell;
	private Connection conn;
	private SqlAgent agent;
	private TableSqlView view;
	/**
	 * The manager reads this flag when the view asks, so a test must set it before calling open.
	 */
	private boolean dashboard = false;
	/**
	 * Each export adds a pair: the export type and the first object handed over.
	 */
	private final List<Object[]> exports = new ArrayList<Object[]>();

	@BeforeEach
	void setUp() throws Exception {
		final String url = "jdbc:hsqldb:mem:tsv" + System.nanoTime();
		conn = DriverManager.getConnection(url, "sa", "");
		try (Statement st = conn.createStatement()) {
			st.execute("create table T (ID int, NOME char(15), CITTA varchar(20), SALDO decimal(10,2))");
			// SALDO is i * 7 % 100; for example, ID 100 gives 0.00 and ID 57 gives 99.00, the
			// extremes the sort test expects.
			for (int i = 1; i <= 150; i++) {
				st.execute("insert into T values (" + i + ", 'Cliente " + i + "', '" + CITIES[i % 5] + "', "
						+ (i * 7 % 100) + ")");
			}
		}
		agent = new SqlAgent() {
			@Override
			protected String getUrl() {
				return url;
			}
		};
		final Properties p = new Properties();
		p.setProperty("sql.user", "sa");
		agent.loadProperties(p);
		agent.openConnection(true);
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(900, 700);
		shell.open();
	}

	@AfterEach
	void tearDown() throws Exception {
		// The view is null when a test ends before open, or when it built its own view without
		// storing it.
		if (view != null) view.close();
		shell.dispose();
		agent.closeConnection();
		conn.close();
	}

	private TableSqlView open(final String sql) throws Exception {
		return open(sql, null);
	}

	private TableSqlView open(final String sql, final List<?> parms) throws Exception {
		final ISqlExportManager em = (source, type, objs) -> exports.add(new Object[] { type, objs[0] });
		view = new TableSqlView(agent, new ISqlViewManager() {
			public boolean isDashboardMode() { return dashboard; }
			public int getRefreshTime() { return 1; }
			public String getPreSql() { return null; }
			public ISqlExportManager getExportManager() { return em; }
		}, null);
		// A single standalone token carries the statement and its positional parameters.
		view.setSqlToken(new SqlToken[] { new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, sql, parms, null) });
		view.startSql(shell);
		shell.layout(true, true);
		// Draining the queue lets layout and the first fetch finish before the assertions read the
		// table.
		flush();
		return view;
	}

	private void flush() {
		// readAndDispatch returns false once the queue is empty, so this loop drains pending
		// events without blocking.
		while (display.readAndDispatch()) {
			// events pending
		}
	}

	/**
	 * Checks the condition, then dispatches events and sleeps 20 ms between checks, and fails once
	 * millis have passed.
	 */
	private void waitFor(final BooleanSupplier cond, final long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			flush();
			Thread.sleep(20);
		}
	}

	/** Right click on a cell and choose the popup item with that text (null: only list the items). */
	private List<String> popup(final int row, final int col, final String item) throws Exception {
		final Table t = view.getTable();
		t.setSelection(row);
		final Rectangle r = t.getItem(row).getBounds(col);
		final Menu[] shown = new Menu[1];
		// A display filter on SWT.Show catches the popup menu the view opens in response to the
		// click.
		final Listener l = e -> { if (e.widget instanceof Menu) shown[0] = (Menu) e.widget; };
		display.addFilter(SWT.Show, l);
		final Event e = new Event();
		// Button 3 is the right button. The point lies 2 px inside the cell's bounds, so the click
		// maps to this row and column.
		e.button = 3;
		e.x = r.x + 2;
		e.y = r.y + 2;
		t.notifyListeners(SWT.MouseDown, e);
		waitFor(() -> shown[0] != null, 5000);
		display.removeFilter(SWT.Show, l);
		final List<String> texts = new ArrayList<String>();
		for (final MenuItem mi : shown[0].getItems()) {
			texts.add(mi.getText());
			if (mi.getText().equals(item)) {
				// The menu is hidden before the item fires, so the chosen action runs with no
				// popup still open.
				shown[0].setVisible(false);
				mi.notifyListeners(SWT.Selection, new Event());
				flush();
				return texts;
			}
		}
		// With a null item the labels are only listed; a named item that is not found fails the
		// test.
		if (item != null) fail("no popup item " + item);
		shown[0].setVisible(false);
		return texts;
	}

	private List<String> column(final int col) {
		final List<String> l = new ArrayList<String>();
		// Trimmed because NOME is char(15) and comes back padded with spaces.
		for (int i = 0; i < view.getTable().getItemCount(); i++) l.add(view.getTable().getItem(i).getText(col).trim());
		return l;
	}

	private void sql(final String s) throws Exception {
		try (Statement st = conn.createStatement()) {
			st.execute(s);
		}
	}

	@Test
	void loadsSixtyFourRowsAtATimeAndPagesOn() throws Exception {
		open("select * from T order by ID");
		final Table t = view.getTable();
		assertEquals(64, t.getItemCount());
		t.setSelection(63);
		// rowDown from row 63, the last loaded one, fetches the next 64 rows (128 in all) and
		// moves to row 64, which is ID 65.
		view.rowDown();
		assertEquals(128, t.getItemCount());
		assertEquals(64, t.getSelectionIndex());
		assertEquals("65", t.getItem(64).getText(0));
		final Event key = new Event();
		key.keyCode = SWT.PAGE_DOWN;
		// PAGE_DOWN then loads the remaining 22 rows, giving 150.
		t.notifyListeners(SWT.KeyDown, key);
		assertEquals(150, t.getItemCount());
		assertEquals("150", t.getItem(149).getText(0));
	}

	@Test
	void headerClickSortsAscendingThenDescending() throws Exception {
		open("select ID, SALDO from T");
		// Firing Selection on a header column sorts ascending on the first click (lowest SALDO
		// 0.00) and descending on the second (99.00).
		view.getTable().getColumn(1).notifyListeners(SWT.Selection, new Event());
		assertEquals("0.00", column(1).get(0));
		assertTrue(view.getSqlString().endsWith("order by SALDO"));
		view.getTable().getColumn(1).notifyListeners(SWT.Selection, new Event());
		assertEquals("99.00", column(1).get(0));
		assertTrue(view.getSqlString().endsWith("order by SALDO desc"));
	}

	@Test
	void filtersByValueAndNegatedThenRemovesOneAndAll() throws Exception {
		open("select * from T order by ID");
		// row 0 is client 1 in Roma
		popup(0, 2, "Filtra per valore Roma");
		assertEquals(30, view.getTable().getItemCount());
		assertTrue(column(2).stream().allMatch("Roma"::equals));
		// Excluding ID 1 leaves 29 Roma rows, the first of which is ID 6.
		popup(0, 0, "Filtro di esclusione 1");
		assertEquals(29, view.getTable().getItemCount());
		assertEquals("6", column(0).get(0));
		// Removing only the Roma filter keeps the exclusion: ID 1 stays out, the list starts at 2,
		// and Milano (ID 5) is back.
		popup(0, 2, "Rimuovi il filtro = Roma");
		assertEquals("2", column(0).get(0));
		assertFalse(column(0).contains("1"));
		assertTrue(column(2).contains("Milano"));
		// With every filter gone, the statement reloads from the first page of 64 rows.
		popup(0, 0, "Rimuovi tutti i filtri");
		assertEquals("1", column(0).get(0));
		assertEquals(64, view.getTable().getItemCount());
	}

	@Test
	void aRefusedFilterValueLeavesFiltersAndSqlAsTheyWere() throws Exception {
		open("select * from T order by ID");
		popup(0, 2, "Filtra per valore Roma");
		final String sql = view.getSqlString();
		// an empty value for the numeric SALDO, as the filter dialog hands it on
		final Method add = TableSqlView.class.getDeclaredMethod("addSqlFilter", String.class, String[].class,
				boolean.class, String.class);
		add.setAccessible(true);
		// Method.invoke wraps whatever the method throws, so the view's own error is read from
		// getCause.
		final InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> add.invoke(view, "SALDO", new String[] { "=", "" }, false, String.valueOf(Types.DECIMAL)));
		assertTrue(e.getCause().getMessage().startsWith("Valore non valido"));
		assertEquals(sql, view.getSqlString());
		// The SALDO column (3) offers no removal, so the refused filter was never recorded.
		assertFalse(popup(0, 3, null).stream().anyMatch(t -> t.startsWith("Rimuovi il filtro")));
		// The earlier Roma filter is still in place and can be removed, which brings back the
		// unfiltered first page.
		popup(0, 2, "Rimuovi il filtro = Roma");
		assertEquals("1", column(0).get(0));
		assertEquals(64, view.getTable().getItemCount());
	}

	@Test
	void hidesAColumnAndKeepsTheOthersAfterAFilterGoes() throws Exception {
		open("select * from T order by ID");
		// Hiding NOME (column 1) leaves ID, CITTA and SALDO.
		popup(0, 1, "Nascondi la colonna");
		assertEquals(3, view.getTable().getColumnCount());
		assertEquals("CITTA", view.getTable().getColumn(1).getText());
		assertEquals("Roma", column(1).get(0));
		popup(0, 1, "Filtra per valore Roma");
		// Adding and removing a filter reruns the statement, and NOME must stay hidden after the
		// rerun.
		popup(0, 1, "Rimuovi il filtro = Roma");
		assertEquals(3, view.getTable().getColumnCount());
		assertEquals("SALDO", view.getTable().getColumn(2).getText());
		assertEquals(64, view.getTable().getItemCount());
	}

	@Test
	void updateReportsTheRowsChanged() throws Exception {
		final List<String> msgs = new ArrayList<String>();
		// An update runs with no manager and no table.
		view = new TableSqlView(agent, null, null);
		view.addSqlUpdateListener(e -> msgs.add(e.getMessage()));
		view.setSqlToken(new SqlToken[] { new SqlToken(SqlTokenType.SQL_STANDALONE, null, null,
				"update T set CITTA = ? where ID <= ?", List.of("Como", 3), null) });
		// For an update, startSql returns null and reports the count to the update listeners; IDs
		// 1 to 3 give 3.
		assertNull(view.startSql(shell));
		assertEquals(List.of("Righe aggiornate: 3"), msgs);
	}

	@Test
	void selectionEventsCarryTrimmedCellTexts() throws Exception {
		open("select ID, NOME from T order by ID");
		final List<String[][]> sel = new ArrayList<String[][]>();
		final List<String[][]> dflt = new ArrayList<String[][]>();
		view.addSqlSelectionListener(new SqlSelectionListener() {
			public void sqlSelectionEvent(final SqlSelectionEvent e) { sel.add(e.getTexts()); }
			public void sqlDefaultSelectionEvent(final SqlSelectionEvent e) { dflt.add(e.getTexts()); }
		});
		// The cell itself shows the char(15) padding, while the event texts checked below are
		// trimmed.
		assertEquals("Cliente 1      ", view.getTable().getItem(0).getText(1));
		view.rowDown();
		view.rowDown();
		// Two rowDown calls give two selection events; the second one carries row 1, Cliente 2.
		assertEquals("Cliente 2", sel.get(1)[0][1]);
		// DefaultSelection reports the currently selected row, which is ID 2.
		view.getTable().notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals("2", dflt.get(0)[0][0]);
		assertEquals("Cliente 2", dflt.get(0)[0][1]);
	}

	@Test
	void exportsTheRowsToXls() throws Exception {
		// With 100 bound to the parameter, only IDs 101 to 150 remain: 50 rows.
		open("select ID, NOME, SALDO from T where ID > ? order by ID", List.of(100));
		popup(0, 0, "Esporta in Excel");
		assertEquals(ExportType.DBEXCEL, exports.get(0)[0]);
		final File f = File.createTempFile("tsv", ".xls");
		((ExcelSqlView) exports.get(0)[1]).exportTo(f);
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(f))) {
			final Sheet s = wb.getSheetAt(0);
			assertEquals("NOME", s.getRow(0).getCell(1).getStringCellValue());
			// One header row plus 50 data rows puts the last row at index 50. For ID 150, SALDO is
			// 1050 % 100, which is 50.
			assertEquals(50, s.getLastRowNum());
			assertEquals(101, s.getRow(1).getCell(0).getNumericCellValue());
			assertEquals("Cliente 150", s.getRow(50).getCell(1).getStringCellValue());
			assertEquals(50, s.getRow(50).getCell(2).getNumericCellValue());
		}
		f.delete();
	}

	@Test
	void assistantSendsTheRowsWithThePromptAndShowsTheReply() throws Exception {
		final List<String> received = new ArrayList<String>();
		// Port 0 picks a free port. The handler records each body and answers in chat-completions
		// form, with content that echoes the body's length.
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(body);
			final byte[] out = ("{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"Ricevuti "
					+ body.length() + " caratteri\"}}]}").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) { os.write(out); }
		});
		server.start();
		try {
			// The assistant takes its URL, model and key from this file in the user's home, so
			// here they point it at the stub.
			final File cfg = new File(System.getProperty("user.home"), ".intview/ai.properties");
			cfg.getParentFile().mkdirs();
			Files.writeString(cfg.toPath(), "ai.url=http://localhost:" + server.getAddress().getPort()
					+ "/v1/chat/completions\nai.model=m1\nai.key=k1\n");
			open("select ID, CITTA from T order by ID");
			view.toggleAiSplitPanel(true);
			AiChatComposite chat = null;
			// The chat panel is looked up among the table's siblings in its parent.
			for (final Control c : view.getTable().getParent().getChildren()) {
				if (c instanceof AiChatComposite) chat = (AiChatComposite) c;
			}
			assertNotNull(chat);
			assertTrue(chat.isVisible());
			chat.submitPrompt("Quali citta' ci sono?");
			Text conv = null;
			for (final Control c : chat.getChildren()) {
				// The conversation is taken as the chat's read-only Text.
				if (c instanceof Text && (c.getStyle() & SWT.READ_ONLY) != 0) conv = (Text) c;
			}
			final Text conversation = conv;
			waitFor(() -> conversation.getText().contains("Ricevuti"), 10000);
			final String body = received.get(0);
			assertTrue(body.contains("Quali citta' ci sono?"));
			assertTrue(body.contains("\"model\":\"m1\""));
			assertTrue(body.contains("ID | CITTA"));
			// Rows go as "ID | CITTA" lines with JSON-escaped newlines. Only the 64 loaded rows
			// are sent, so ID 64 (Bari) is present and ID 65 (Milano) is not.
			assertTrue(body.contains("1 | Roma\\n") && body.contains("64 | Bari\\n"));
			assertFalse(body.contains("65 | Milano"));
			assertTrue(conversation.getText().contains("Ricevuti " + body.length() + " caratteri"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void dashboardRefreshReReadsTheRows() throws Exception {
		dashboard = true;
		// Descending order puts the inserted ID 151 at the top once a refresh has reread the rows.
		open("select ID from T order by ID desc");
		assertEquals("150", column(0).get(0));
		final CountDownLatch refreshed = new CountDownLatch(1);
		view.addSqlRefreshListener(e -> refreshed.countDown());
		sql("insert into T values (151, 'Cliente 151', 'Roma', 1)");
		// Events are pumped for up to 75 s while waiting for the refresh listener to fire.
		final long end = System.currentTimeMillis() + 75000;
		while (refreshed.getCount() > 0 && System.currentTimeMillis() < end) {
			flush();
			refreshed.await(50, TimeUnit.MILLISECONDS);
		}
		waitFor(() -> "151".equals(column(0).get(0)), 5000);
	}

	@Test
	void dashboardSelectStartedAgainCancelsThePreviousTimer() throws Exception {
		dashboard = true;
		open("select ID from T");
		// The view's private scheduler Timer is read by reflection, before the statement is
		// started again.
		final Field f = TableSqlView.class.getDeclaredField("scheduler");
		f.setAccessible(true);
		final Timer first = (Timer) f.get(view);
		// Timer.schedule on a cancelled Timer throws IllegalStateException, so the assertion
		// proves the restart cancelled the first timer.
		view.startSql(shell);
		// a cancelled timer refuses new tasks
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			public void run() { }
		}, 60000));
	}
}
