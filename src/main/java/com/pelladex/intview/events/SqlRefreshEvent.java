package com.pelladex.intview.events;

import java.util.EventObject;

/**
 * Aggiornamento automatico di una vista (modalita' dashboard).
 */
public class SqlRefreshEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** data e ora dell'aggiornamento, gia' formattate */
	private final String refreshTime;

	public SqlRefreshEvent(final Object source, final String refreshTime) {
		super(source);
		this.refreshTime = refreshTime;
	}

	public String getRefreshTime() {
		return refreshTime;
	}
}
