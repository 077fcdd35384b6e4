package com.pelladex.intview.interfaces;

import com.pelladex.intview.events.SqlSelectionEvent;

public interface SqlSelectionListener {
	/** selezione di una o piu' righe */
	void sqlSelectionEvent(SqlSelectionEvent event);

	/** doppio click / invio su una riga */
	void sqlDefaultSelectionEvent(SqlSelectionEvent event);
}
