/*
 * Database-access error adding nothing to IntViewException; callers read the type via getType and
 * the wrapped SQLException via getCause.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Errore di accesso al database.
 */
public class SqlException extends IntViewException {

	private static final long serialVersionUID = 1L;

	public SqlException(final ExceptionType type, final String message, final Throwable cause) {
		super(type, message, cause);
	}
}
