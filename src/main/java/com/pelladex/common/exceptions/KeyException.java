/*
 * Checked exception holding just a message, with no cause attached.
 */
package com.pelladex.common.exceptions;

public class KeyException extends Exception
{
	private static final long serialVersionUID = 1L;

	public KeyException(String message)
	{
		super(message);
	}
}
