/*
 * Receives the refresh events that a view sends to each registered listener.
 */
package com.pelladex.intview.interfaces;

import com.pelladex.intview.events.SqlRefreshEvent;

public interface SqlRefreshListener {
	void sqlRefreshEvent(SqlRefreshEvent event);
}
