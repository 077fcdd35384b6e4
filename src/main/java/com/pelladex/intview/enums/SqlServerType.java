package com.pelladex.intview.enums;

/**
 * Tipi di server SQL; il nome e' il valore della proprieta' "sql.type".
 */
public enum SqlServerType {
	MYSQL("mysql"),
	POSTGRESQL("postgresql"),
	DB2400("db2400");

	private final String serverName;

	private SqlServerType(final String serverName) {
		this.serverName = serverName;
	}

	public String getServerName() {
		return serverName;
	}
}
