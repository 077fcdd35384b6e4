/*
 * Base checked exception for the print classes; it carries only a message.
 */
package com.pelladex.pdf.printer.exceptions;

public class GenericPrintException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenericPrintException(String message) {
		super(message);
	}
}
