package com.pelladex.intview.sql;

/**
 * Agente SQL per DB2 su IBM i (driver JDBC di jt400); sql.database e' la libreria di default.
 */
public class DB2400SqlAgent extends SqlAgent {

	@Override
	protected String getUrl() {
		String lib = props.getProperty("sql.database", "");
		return "jdbc:as400://" + props.getProperty("sql.server", "localhost") + (lib.isEmpty() ? "" : "/" + lib);
	}
}
