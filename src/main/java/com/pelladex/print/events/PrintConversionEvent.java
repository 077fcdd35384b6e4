package com.pelladex.print.events;

import java.util.EventObject;

public class PrintConversionEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public PrintConversionEvent(Object source)
	{
		super(source);
	}
}
