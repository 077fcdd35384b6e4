/*
 * Callback for update events, which views may send from a timer thread.
 */
package com.pelladex.intview.interfaces;

import com.pelladex.intview.events.SqlUpdateEvent;

public interface SqlUpdateListener {
	void sqlUpdateEvent(SqlUpdateEvent event);
}
