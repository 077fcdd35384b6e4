package com.pelladex.intview.sql.views;

/**
 * Tipi di istruzione SQL passati ad una vista.
 */
public enum SqlTokenType {
	/** una SQL a se' stante */
	SQL_STANDALONE
}
