package com.pelladex.intview.sql;

/**
 * Agente SQL per MySQL e MariaDB (driver MariaDB).
 */
public class MySqlAgent extends SqlAgent {

	@Override
	protected String getUrl() {
		return "jdbc:mariadb://" + props.getProperty("sql.server", "localhost") + ":"
				+ props.getProperty("sql.port", "3306") + "/" + props.getProperty("sql.database", "");
	}
}
