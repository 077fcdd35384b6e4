package com.pelladex.print.exceptions;

public class FtpSpoolException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FtpSpoolException(String message)
	{
		super(message);
	}
}
