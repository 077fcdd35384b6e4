/*
 * GenericPrintException subtype with only a message, catchable on its own.
 */
package com.pelladex.pdf.printer.exceptions;

public class PrintStartException extends GenericPrintException {

	private static final long serialVersionUID = 1L;

	public PrintStartException(String message) {
		super(message);
	}
}
