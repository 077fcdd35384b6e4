package com.pelladex.intview.ai.recordset;

import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.table.TableSqlView;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Rende come testo le righe di una vista, contesto delle domande all'assistente AI.
 */
public final class RecordsetExtractor {

	private RecordsetExtractor() {
	}

	/**
	 * La SQL, le etichette delle colonne e le righe caricate in tabella (o solo quelle
	 * selezionate), una riga per linea con le celle separate da " | ".
	 */
	public static String extract(final TableSqlView view, final boolean onlySelected) {
		final Table table = view.getTable();
		if (table == null || table.isDisposed()) return "";
		final StringBuilder sb = new StringBuilder();
		sb.append("SQL: ").append(view.getSqlString()).append('\n');
		sb.append("Colonne: ");
		for (int j = 0; j < table.getColumnCount(); j++) {
			sb.append(j > 0 ? " | " : "").append(table.getColumn(j).getText());
		}
		final TableItem[] items = onlySelected ? table.getSelection() : table.getItems();
		sb.append('\n').append(onlySelected ? "Righe selezionate: " : "Righe caricate: ")
				.append(items.length).append('\n');
		for (final TableItem item : items) {
			for (int j = 0; j < table.getColumnCount(); j++) {
				sb.append(j > 0 ? " | " : "").append(SqlUtilities.rightTrim(item.getText(j)));
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
