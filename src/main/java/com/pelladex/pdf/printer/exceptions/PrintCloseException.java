/*
 * GenericPrintException subtype with only a message, catchable on its own.
 */
package com.pelladex.pdf.printer.exceptions;

public class PrintCloseException extends GenericPrintException {

	private static final long serialVersionUID = 1L;

	public PrintCloseException(String message) {
		super(message);
	}
}
