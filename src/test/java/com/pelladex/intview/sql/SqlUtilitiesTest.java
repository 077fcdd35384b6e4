/*
 * Runs SQL rewritten by SqlUtilities on a fresh in-memory H2 database holding three rows in P, and
 * checks which IDs come back. ids executes a statement with positional parameters and collects the
 * ID column, while filter wraps addSqlFilter with an H2 agent and a single operator/value pair.
 * One test covers filter values turned into typed, escaped literals and the refusal of values or
 * operators that would change the query. The other covers chkSqlString's two flags and the chain
 * fixNewLine, getColumnNameAndLabel, removeSqlColumn and filter on a single statement.
 */
package com.pelladex.intview.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelladex.intview.exceptions.SqlException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rewriting rules of SqlUtilities, run on H2.
 */
class SqlUtilitiesTest {

	private Connection conn;
	/**
	 * An agent with no URL; here it is only handed to addSqlFilter and never used to open a
	 * connection.
	 */
	private final SqlAgent h2 = new SqlAgent() {
		@Override
		protected String getUrl() {
			return null;
		}
	};

	@BeforeEach
	void setUp() throws Exception {
		// System.nanoTime in the database name gives each test its own empty in-memory database.
		conn = DriverManager.getConnection("jdbc:h2:mem:su" + System.nanoTime(), "sa", "");
		try (Statement st = conn.createStatement()) {
			st.execute("create table P (ID int, NOME varchar(20), NATO date, SALDO decimal(10,2))");
			// Row 1 holds a name with an apostrophe, doubled in the literal. Row 2 holds a single
			// backslash, which H2 stores as is. Row 3 has a null date and the highest SALDO.
			st.execute("insert into P values (1, 'O''Brien', '2024-01-02', 1.5), (2, 'a\\b', '2024-03-04', -2),"
					+ " (3, 'x', null, 10)");
		}
	}

	@AfterEach
	void tearDown() throws Exception {
		conn.close();
	}

	/** IDs of the rows the statement returns (parameters by position). */
	private List<Integer> ids(final String sql, final Object... parms) throws Exception {
		final List<Integer> l = new ArrayList<Integer>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < parms.length; i++) ps.setObject(i + 1, parms[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) l.add(rs.getInt("ID"));
			}
		}
		return l;
	}

	private String filter(final String sql, final String col, final int type, final String op, final String v,
			final boolean negate) throws SqlException {
		return SqlUtilities.addSqlFilter(sql, col, type, new String[] { op, v }, negate, h2);
	}

	@Test
	void filterValuesBecomeEscapedLiteralsOfTheColumnType() throws Exception {
		final String user = "select * from P where ID > ? order by ID";
		// The filtered statements still carry the user's "ID > ?", so 0 is bound to keep every row
		// eligible.
		assertEquals(List.of(1), ids(filter(user, "NOME", Types.VARCHAR, "=", "O'Brien", false), 0));
		assertEquals(List.of(2), ids(filter(user, "NOME", Types.VARCHAR, "=", "a\\b", false), 0));
		assertEquals(List.of(1), ids(filter(user, "NOME", Types.VARCHAR, "like", "O'%", false), 0));
		assertEquals(List.of(2), ids(filter(user, "SALDO", Types.DECIMAL, "<", "1.5", false), 0));
		// With negate set, SALDO >= 10 is inverted: row 3 (10) drops out, leaving rows 1 (1.5) and
		// 2 (-2).
		assertEquals(List.of(1, 2), ids(filter(user, "SALDO", Types.DECIMAL, ">=", "10", true), 0));
		assertEquals(List.of(2), ids(filter(user, "NATO", Types.DATE, "=", "2024-03-04", false), 0));
		// a date as the table shows it
		final String shown = LocalDate.of(2024, 1, 2).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT));
		assertEquals(List.of(1), ids(filter(user, "NATO", Types.DATE, "=", shown, false), 0));
		// the user's parameter is still the first and only one
		assertEquals(List.of(3), ids(filter(user, "SALDO", Types.DECIMAL, ">", "0", false), 1));
		// A numeric value with trailing SQL is refused instead of being pasted into the statement.
		assertThrows(SqlException.class, () -> filter(user, "SALDO", Types.DECIMAL, "=", "1 or 1=1", false));
		// The operator is checked too: one carrying extra SQL and a comment is refused.
		assertThrows(SqlException.class, () -> filter(user, "NOME", Types.VARCHAR, "= 'x' or 1=1 --", "x", false));
		// MariaDB reads a backslash in a string as an escape
		assertTrue(SqlUtilities.addSqlFilter(user, "NOME", Types.VARCHAR, new String[] { "=", "a\\b'" }, false,
				new MySqlAgent()).contains("NOME = 'a\\\\b'''"));
	}

	@Test
	void chkSqlStringAndColumnRewrites() throws Exception {
		// chkSqlString returns two flags. A plain select, even one in parentheses or starting with
		// WITH, gives false, true.
		assertArrayEquals(new boolean[] { false, true }, SqlUtilities.chkSqlString("select * from t"));
		assertArrayEquals(new boolean[] { false, true }, SqlUtilities.chkSqlString("(SELECT 1)"));
		assertArrayEquals(new boolean[] { false, true },
				SqlUtilities.chkSqlString("with x as (select 1 a) select 'union' from x -- group by\n"));
		// An update gives a false second flag, even with a leading space and "select" inside a
		// string literal.
		assertArrayEquals(new boolean[] { false, false }, SqlUtilities.chkSqlString(" UPDATE t set a = 'select'"));
		assertArrayEquals(new boolean[] { false, false }, SqlUtilities.chkSqlString("delete from t"));
		// Union, distinct, group by and limit each set the first flag.
		for (final String s : new String[] { "select a from t union select a from u", "select distinct a from t",
				"select a, count(*) from t group by a", "select a from t order by a limit 5" }) {
			assertArrayEquals(new boolean[] { true, true }, SqlUtilities.chkSqlString(s), s);
		}
		// a line comment does not swallow what follows once on one line
		final String oneLine = SqlUtilities.fixNewLine("select p.ID, p.NOME as \"Il nome\", p.SALDO -- saldo\r\n"
				+ "from P p\norder by p.SALDO desc;");
		// Ordered by SALDO desc, the rows come as 10, 1.5, -2, giving IDs 3, 1, 2. This shows
		// "from P p" survived the joining of the lines that followed the -- comment.
		assertEquals(List.of(3, 1, 2), ids(oneLine));
		final String[][] namLab;
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(oneLine)) {
			namLab = SqlUtilities.getColumnNameAndLabel(rs.getMetaData(), false);
		}
		// The alias keeps its double quotes in the name entry, so it can be reused verbatim in
		// rewritten SQL.
		assertEquals("\"Il nome\"", namLab[1][0]);
		assertEquals("0.00", namLab[2][4]);
		// Dropping column 0 (p.ID) leaves two columns. The alias is still readable, and the first
		// row is x because the order is still SALDO desc.
		final String hidden = SqlUtilities.removeSqlColumn(oneLine, namLab, 0);
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(hidden)) {
			assertEquals(2, rs.getMetaData().getColumnCount());
			rs.next();
			assertEquals("x", rs.getString("Il nome"));
		}
		// Filtering on the quoted alias resolves to the NOME column and finds only O'Brien.
		assertEquals(List.of(1), ids(filter(oneLine, namLab[1][0], Types.VARCHAR, "=", "O'Brien", false)));
		// Removing the only column of a statement is refused.
		assertThrows(SqlException.class, () -> SqlUtilities.removeSqlColumn("select ID from P",
				new String[][] { { "ID" } }, 0));
	}
}
