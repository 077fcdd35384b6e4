/*
 * GenericPrintException subtype with only a message, catchable on its own.
 */
package com.pelladex.pdf.printer.exceptions;

public class PrintPageException extends GenericPrintException {

	private static final long serialVersionUID = 1L;

	public PrintPageException(String message) {
		super(message);
	}
}
