package com.pelladex.intview.sql.views;

import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.interfaces.SqlRefreshListener;
import com.pelladex.intview.interfaces.SqlSelectionListener;
import com.pelladex.intview.interfaces.SqlUpdateListener;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Composite;

/**
 * Base delle viste che mostrano od esportano il risultato di una SQL.
 */
public abstract class AbstractSqlView {

	protected SqlAgent agent = null;
	protected ISqlViewManager viewManager = null;
	private final AbstractSqlFilter filter;
	protected SqlToken[] sqlTokens = null;

	// gli eventi di aggiornamento arrivano anche dal thread del timer
	private final List<SqlUpdateListener> updateListeners = new CopyOnWriteArrayList<SqlUpdateListener>();
	private final List<SqlRefreshListener> refreshListeners = new CopyOnWriteArrayList<SqlRefreshListener>();
	private final List<SqlSelectionListener> selectionListeners =
			new CopyOnWriteArrayList<SqlSelectionListener>();

	public AbstractSqlView(final SqlAgent agent, final ISqlViewManager viewManager,
			final AbstractSqlFilter filter) {
		this.agent = agent;
		this.viewManager = viewManager;
		this.filter = filter;
	}

	/**
	 * Esegue la SQL e ne costruisce la vista dentro video.
	 * 
	 * @return il composite della vista, null se non c'e' nulla da mostrare
	 */
	public abstract Composite startSql(Composite video) throws IntViewException;

	/** sposta la selezione alla riga successiva */
	public abstract void rowDown();

	/** sposta la selezione alla riga precedente */
	public abstract void rowUp();

	public AbstractSqlFilter getFilter() {
		return filter;
	}

	public void setSqlToken(final SqlToken... sqlToken) throws SqlException {
		this.sqlTokens = sqlToken;
	}

	/**
	 * Chiude la vista; i listener registrati non ricevono piu' eventi.
	 */
	public boolean close() {
		updateListeners.clear();
		refreshListeners.clear();
		selectionListeners.clear();
		return true;
	}

	public void addSqlUpdateListener(final SqlUpdateListener l) {
		updateListeners.add(l);
	}

	public void addSqlRefreshListener(final SqlRefreshListener l) {
		refreshListeners.add(l);
	}

	public void addSqlSelectionListener(final SqlSelectionListener l) {
		selectionListeners.add(l);
	}

	protected void fireSqlUpdateEvent(final SqlUpdateEvent event) {
		for (final SqlUpdateListener l : updateListeners) {
			l.sqlUpdateEvent(event);
		}
	}

	protected void fireSqlRefreshEvent(final SqlRefreshEvent event) {
		for (final SqlRefreshListener l : refreshListeners) {
			l.sqlRefreshEvent(event);
		}
	}

	protected void fireSqlSelectionEvent(final SqlSelectionEvent event) {
		for (final SqlSelectionListener l : selectionListeners) {
			l.sqlSelectionEvent(event);
		}
	}

	protected void fireSqlDefaultSelectionEvent(final SqlSelectionEvent event) {
		for (final SqlSelectionListener l : selectionListeners) {
			l.sqlDefaultSelectionEvent(event);
		}
	}
}
