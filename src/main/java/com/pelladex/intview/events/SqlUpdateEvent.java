package com.pelladex.intview.events;

import java.util.EventObject;

/**
 * Esito di una SQL di aggiornamento (messaggio con le righe modificate).
 */
public class SqlUpdateEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String message;

	public SqlUpdateEvent(final Object source, final String message) {
		super(source);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
