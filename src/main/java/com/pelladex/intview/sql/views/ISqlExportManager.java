package com.pelladex.intview.sql.views;

import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.exceptions.IntViewException;

/**
 * Gestore delle esportazioni del chiamante.
 */
public interface ISqlExportManager {

	/**
	 * @param source chi chiede l'esportazione (puo' essere null)
	 * @param type tipo di esportazione
	 * @param parms oggetti da esportare (per DBEXCEL una ExcelSqlView gia' pronta)
	 */
	void exportRequest(Object source, ExportType type, Object[] parms) throws IntViewException;
}
