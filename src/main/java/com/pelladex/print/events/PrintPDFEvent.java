/*
 * An event that carries only the source object given at construction.
 */
package com.pelladex.print.events;

import java.util.EventObject;

public class PrintPDFEvent extends EventObject
{
	//attributi
	private static final long serialVersionUID = 1L;

	public PrintPDFEvent(Object source)
	{
		super(source);
	}
}
