/*
 * Checked exception holding just a message, with no cause attached.
 */
package com.pelladex.common.exceptions;

public class OLEException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OLEException(String message)
	{
		super(message);
	}
}
