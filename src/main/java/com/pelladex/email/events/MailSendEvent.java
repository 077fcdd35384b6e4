/*
 * Event whose only payload is its source object, delivered through mailSendEvent.
 */
package com.pelladex.email.events;

import java.util.EventObject;

public class MailSendEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public MailSendEvent(Object source)
	{
		super(source);
	}
}
