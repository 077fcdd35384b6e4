package com.pelladex.intview.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Filtro delle righe lette da una vista, fornito dal chiamante.
 */
public abstract class AbstractSqlFilter {

	/**
	 * @param rs resultset posizionato sulla riga da controllare
	 * @return true se la riga va mostrata
	 */
	public abstract boolean checkRow(ResultSet rs) throws SQLException;
}
