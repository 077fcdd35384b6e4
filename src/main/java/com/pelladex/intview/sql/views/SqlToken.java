package com.pelladex.intview.sql.views;

import java.util.List;

/**
 * Istruzione SQL da eseguire in una vista, con i suoi parametri.
 */
public class SqlToken {

	private final SqlTokenType type;
	/** nome dell'istruzione (titolo del foglio nelle esportazioni), puo' essere null */
	private final String name;
	/** descrizione dell'istruzione, puo' essere null */
	private final String description;
	private final String sql;
	private final List<?> sqlParms;
	private final List<String> sqlParmsNames;

	public SqlToken(final SqlTokenType type, final String name, final String description,
			final String sql, final List<?> sqlParms, final List<String> sqlParmsNames) {
		this.type = type;
		this.name = name;
		this.description = description;
		this.sql = sql;
		this.sqlParms = sqlParms;
		this.sqlParmsNames = sqlParmsNames;
	}

	public SqlTokenType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getSql() {
		return sql;
	}

	public List<?> getSqlParms() {
		return sqlParms;
	}

	public List<String> getSqlParmsNames() {
		return sqlParmsNames;
	}
}
