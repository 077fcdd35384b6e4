package com.pelladex.intview.sql.views;

/**
 * Il chiamante che ospita una vista SQL.
 */
public interface ISqlViewManager {

	/** vista in un dashboard: si aggiorna da sola */
	boolean isDashboardMode();

	/** minuti tra due aggiornamenti in modalita' dashboard (0: 5 minuti) */
	int getRefreshTime();

	/** istruzione da eseguire prima di ogni select (null: nessuna) */
	String getPreSql();

	ISqlExportManager getExportManager();
}
