package com.pelladex.intview.sql;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.SqlException;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Riscritture della SQL di una vista. La SQL dell'utente ed i suoi parametri restano come sono:
 * filtri e colonne nascoste la racchiudono in una select esterna, l'order by finale resta in coda.
 */
public final class SqlUtilities {

	/** istruzioni che non si possono riscrivere (ordinamento e colonne nascoste) */
	private static final Pattern CONSTRAINTS = Pattern.compile(
			"\\b(union|intersect|except|minus|group\\s+by|having|distinct|limit|offset|fetch|top|for\\s+update|for\\s+read)\\b");
	private static final Pattern SELECT = Pattern.compile("^[\\s(]*(select|with|values)\\b");
	private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b");
	/** clausole dopo l'order by che ne impediscono lo spostamento fuori dalla select */
	private static final Pattern AFTER_ORDER_BY = Pattern.compile("\\b(limit|offset|fetch|for|with|union|intersect|except)\\b");
	private static final Pattern QUALIFIER = Pattern.compile("\\b[A-Za-z_][A-Za-z0-9_$]*\\.(?=[A-Za-z_\"`])");
	private static final Pattern PLAIN_ID = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final List<String> OPERATORS = Arrays.asList("=", "<>", ">", ">=", "<", "<=", "like");

	private SqlUtilities() {
	}

	/**
	 * Porta la SQL su una sola riga: gli a capo diventano spazi, i commenti di riga diventano
	 * commenti a blocco (cosi' una clausola accodata non finisce nel commento).
	 */
	public static String fixNewLine(final String sql) {
		if (sql == null) return null;
		final char[] k = classify(sql);
		final StringBuilder sb = new StringBuilder(sql.length());
		for (int i = 0; i < sql.length(); i++) {
			final char c = sql.charAt(i);
			if (k[i] == 'l') {
				final int start = i;
				while (i < sql.length() && k[i] == 'l' && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') i++;
				sb.append("/*").append(sql.substring(start + 2, i).replace("*/", "* /")).append("*/ ");
			} else if (k[i] != 's' && (c == '\r' || c == '\n' || c == '\t')) {
				sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Colonne del resultset: per ognuna {chiave, etichetta, nome, codice java.sql.Types, formato
	 * numerico o null}. Chiave e nome sono l'identificatore con cui la SQL della vista raggiunge la
	 * colonna (l'etichetta, tra doppi apici se non e' un nome semplice).
	 * 
	 * @param legacy il server riporta l'etichetta come nome della colonna
	 */
	public static String[][] getColumnNameAndLabel(final ResultSetMetaData md, final boolean legacy)
			throws SQLException {
		final String[][] namLab = new String[md.getColumnCount()][];
		for (int i = 1; i <= namLab.length; i++) {
			final String label = legacy ? md.getColumnName(i) : md.getColumnLabel(i);
			final String id = PLAIN_ID.matcher(label).matches() ? label
					: "\"" + label.replace("\"", "\"\"") + "\"";
			final int type = md.getColumnType(i);
			String pattern = null;
			if ((type == Types.DECIMAL || type == Types.NUMERIC) && md.getScale(i) > 0) {
				pattern = "0." + "0".repeat(Math.min(md.getScale(i), 15));
			} else if (type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL) {
				pattern = "0.##########";
			}
			namLab[i - 1] = new String[] { id, label, id, Integer.toString(type), pattern };
		}
		return namLab;
	}

	/**
	 * Aggiunge alla SQL la condizione column operatore valore; il valore diventa una costante del
	 * tipo della colonna.
	 * 
	 * @param filter {operatore, valore}
	 * @param negate condizione negata
	 */
	public static String addSqlFilter(final String sql, final String column, final int type,
			final String[] filter, final boolean negate, final SqlAgent agent) throws SqlException {
		final String op = filter[0].trim().toLowerCase(Locale.ROOT);
		if (!OPERATORS.contains(op)) {
			throw new SqlException(ExceptionType.ERROR,
					String.format(Messages.getString("error.sql.filterop"), filter[0]), null);
		}
		String cond = column + " " + op + " " + literal(type, op, filter[1], agent);
		if (negate) cond = "not (" + cond + ")";
		final String[] parts = splitOrderBy(sql);
		return "select * from (" + parts[0] + ") ivf where " + cond + parts[1];
	}

	/**
	 * Toglie la colonna dalla SQL tenendo tutte le altre colonne di namLab (column fuori
	 * dall'intervallo: le tiene tutte).
	 */
	public static String removeSqlColumn(final String sql, final String[][] namLab, final int column)
			throws SqlException {
		final StringBuilder cols = new StringBuilder();
		for (int i = 0; i < namLab.length; i++) {
			if (i == column) continue;
			cols.append(cols.length() > 0 ? ", " : "").append(namLab[i][0]);
		}
		if (cols.length() == 0) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.colhide"), null);
		}
		final String[] parts = splitOrderBy(sql);
		return "select " + cols + " from (" + parts[0] + ") ivc" + parts[1];
	}

	/**
	 * Toglie gli spazi in coda.
	 */
	public static String rightTrim(final String s) {
		if (s == null) return "";
		int i = s.length();
		while (i > 0 && Character.isWhitespace(s.charAt(i - 1))) i--;
		return s.substring(0, i);
	}

	/**
	 * @return {la SQL non si puo' riscrivere (UNION, GROUP BY, DISTINCT, LIMIT...), e' una select}
	 */
	public static boolean[] chkSqlString(final String sql) {
		final String m = mask(fixNewLine(sql));
		return new boolean[] { CONSTRAINTS.matcher(m).find(), SELECT.matcher(m).find() };
	}

	/**
	 * Divide la SQL in {select, order by finale (vuoto se assente)}, togliendo il ';' finale. L'order
	 * by resta fuori dalla select racchiusa, con i nomi delle colonne senza prefisso di tabella.
	 */
	private static String[] splitOrderBy(String sql) {
		sql = sql.trim();
		while (sql.endsWith(";")) sql = sql.substring(0, sql.length() - 1).trim();
		final String m = mask(sql);
		int last = -1;
		final Matcher ob = ORDER_BY.matcher(m);
		while (ob.find()) {
			// solo l'order by fuori da parentesi
			final String before = m.substring(0, ob.start());
			if (before.chars().filter(ch -> ch == '(').count() == before.chars().filter(ch -> ch == ')').count()) {
				last = ob.start();
			}
		}
		if (last == -1 || AFTER_ORDER_BY.matcher(m.substring(last)).find()) {
			return new String[] { sql, "" };
		}
		return new String[] { sql.substring(0, last).trim(),
				" " + QUALIFIER.matcher(sql.substring(last)).replaceAll("") };
	}

	/**
	 * Costante SQL del valore per una colonna di quel tipo.
	 */
	private static String literal(final int type, final String op, final String value,
			final SqlAgent agent) throws SqlException {
		final String v = value == null ? "" : value;
		if (!"like".equals(op)) {
			switch (type) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			case Types.DECIMAL: case Types.NUMERIC: case Types.FLOAT: case Types.REAL: case Types.DOUBLE:
				return parseNumber(v).toPlainString();
			case Types.DATE:
				return quote(parseDate(v).toString(), agent);
			default:
				break;
			}
		}
		return quote(v, agent);
	}

	private static String quote(final String v, final SqlAgent agent) {
		String s = v.replace("'", "''");
		// MariaDB/MySQL usano la barra rovesciata come escape nelle stringhe
		if (agent instanceof MySqlAgent) s = s.replace("\\", "\\\\");
		return "'" + s + "'";
	}

	private static BigDecimal parseNumber(final String v) throws SqlException {
		final String s = v.trim();
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			// il valore mostrato in tabella segue il formato locale
			final DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
			df.setParseBigDecimal(true);
			df.setGroupingUsed(false);
			final ParsePosition pos = new ParsePosition(0);
			final Number n = df.parse(s, pos);
			if (n == null || pos.getIndex() != s.length()) {
				throw new SqlException(ExceptionType.ERROR,
						String.format(Messages.getString("error.sql.filtervalue"), v), e);
			}
			return (BigDecimal) n;
		}
	}

	private static LocalDate parseDate(final String v) throws SqlException {
		final String s = v.trim();
		try {
			return LocalDate.parse(s);
		} catch (Exception e) {
			// formato breve locale, come la tabella mostra le date
			final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			df.setLenient(false);
			final ParsePosition pos = new ParsePosition(0);
			final Date d = df.parse(s, pos);
			if (d == null || pos.getIndex() != s.length()) {
				throw new SqlException(ExceptionType.ERROR,
						String.format(Messages.getString("error.sql.filtervalue"), v), e);
			}
			return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		}
	}

	/**
	 * La SQL in minuscolo con stringhe, identificatori tra apici e commenti sostituiti da spazi.
	 */
	private static String mask(final String sql) {
		final char[] k = classify(sql);
		final char[] m = sql.toLowerCase(Locale.ROOT).toCharArray();
		for (int i = 0; i < m.length; i++) {
			if (k[i] != 'c') m[i] = ' ';
		}
		return new String(m);
	}

	/**
	 * Classe di ogni carattere: c codice, s stringa o identificatore tra apici, l commento di riga,
	 * b commento a blocco.
	 */
	private static char[] classify(final String sql) {
		final int n = sql.length();
		final char[] k = new char[n];
		int i = 0;
		while (i < n) {
			final char c = sql.charAt(i);
			int j;
			char kind;
			if (c == '\'' || c == '"' || c == '`') {
				j = i + 1;
				// l'apice raddoppiato resta dentro la stringa
				while (j < n && (sql.charAt(j) != c || (j + 1 < n && sql.charAt(j + 1) == c))) {
					j += sql.charAt(j) == c ? 2 : 1;
				}
				j = Math.min(j + 1, n);
				kind = 's';
			} else if (sql.startsWith("--", i)) {
				j = i;
				while (j < n && sql.charAt(j) != '\n' && sql.charAt(j) != '\r') j++;
				kind = 'l';
			} else if (sql.startsWith("/*", i)) {
				j = sql.indexOf("*/", i + 2);
				j = j == -1 ? n : j + 2;
				kind = 'b';
			} else {
				j = i + 1;
				kind = 'c';
			}
			Arrays.fill(k, i, j, kind);
			i = j;
		}
		return k;
	}
}
