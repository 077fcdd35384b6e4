/*
 * Builds the PostgreSQL JDBC URL from sql.server, sql.port and sql.database, defaulting to
 * localhost:5432.
 */
package com.pelladex.intview.sql;

/**
 * Agente SQL per PostgreSQL.
 */
public class PostgreSqlAgent extends SqlAgent {

	@Override
	protected String getUrl() {
		return "jdbc:postgresql://" + props.getProperty("sql.server", "localhost") + ":"
				+ props.getProperty("sql.port", "5432") + "/" + props.getProperty("sql.database", "");
	}
}
