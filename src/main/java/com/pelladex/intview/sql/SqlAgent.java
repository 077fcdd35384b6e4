package com.pelladex.intview.sql;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.SqlException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * Accesso JDBC ad un server SQL. Le proprieta' lette sono sql.server, sql.port, sql.database,
 * sql.user, sql.password e sql.legacy; ogni sottoclasse costruisce l'URL JDBC del suo server.
 */
public abstract class SqlAgent {

	protected Properties props = new Properties();
	protected Connection conn = null;

	/**
	 * URL JDBC del server descritto dalle proprieta'.
	 */
	protected abstract String getUrl();

	public void loadProperties(final Properties props) {
		this.props = props;
	}

	/**
	 * Apre la connessione.
	 * 
	 * @param autoCommit commit automatico di ogni istruzione
	 */
	public void openConnection(final boolean autoCommit) throws SqlException {
		try {
			conn = DriverManager.getConnection(getUrl(), props.getProperty("sql.user"),
					props.getProperty("sql.password", ""));
			conn.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			throw new SqlException(ExceptionType.ERROR, e.getMessage(), e);
		}
	}

	public void closeConnection() throws SqlException {
		try {
			if (conn != null) {
				conn.close();
			}
			conn = null;
		} catch (SQLException e) {
			throw new SqlException(ExceptionType.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Esegue una select; i parametri sono posizionali (parmNames li descrive soltanto).
	 * 
	 * @param scrollable cursore scorrevole
	 * @param preSql istruzione eseguita prima della select (null o vuota: nessuna)
	 */
	public ResultSet executeSelect(final String sql, final boolean scrollable, final String preSql,
			final List<?> parms, final List<String> parmNames) throws SqlException {
		try {
			if (preSql != null && !preSql.trim().isEmpty()) {
				try (Statement st = conn.createStatement()) {
					st.execute(preSql);
				}
			}
			PreparedStatement ps = conn.prepareStatement(sql,
					scrollable ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);
			setParms(ps, parms);
			return ps.executeQuery();
		} catch (SQLException e) {
			throw new SqlException(ExceptionType.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Esegue un'istruzione di aggiornamento e ritorna le righe modificate.
	 */
	public int executeUpdate(final String sql, final List<?> parms, final List<String> parmNames)
			throws SqlException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			setParms(ps, parms);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new SqlException(ExceptionType.ERROR, e.getMessage(), e);
		}
	}

	/**
	 * Chiude il resultset e la sua istruzione.
	 * 
	 * @return false se la chiusura non riesce
	 */
	public boolean closeSelect(final ResultSet rs) {
		if (rs == null) {
			return true;
		}
		try {
			Statement st = rs.getStatement();
			rs.close();
			if (st != null) {
				st.close();
			}
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Server che non distingue nome ed etichetta delle colonne.
	 */
	public boolean isLegacy() {
		return Boolean.parseBoolean(props.getProperty("sql.legacy", "false"));
	}

	private void setParms(final PreparedStatement ps, final List<?> parms) throws SQLException {
		if (parms == null) {
			return;
		}
		for (int i = 0; i < parms.size(); i++) {
			ps.setObject(i + 1, parms.get(i));
		}
	}
}
