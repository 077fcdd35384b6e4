/*
 * Checked base exception carrying an ExceptionType alongside the message and cause; subclasses
 * such as SqlException pass all three through.
 */
package com.pelladex.intview.exceptions;

import com.pelladex.intview.enums.ExceptionType;

/**
 * Eccezione base di IntView.
 */
public class IntViewException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ExceptionType type;

	public IntViewException(final ExceptionType type, final String message, final Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public ExceptionType getType() {
		return type;
	}
}
