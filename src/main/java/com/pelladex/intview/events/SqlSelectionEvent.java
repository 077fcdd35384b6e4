package com.pelladex.intview.events;

import java.util.EventObject;

import org.eclipse.swt.widgets.TableItem;

/**
 * Righe selezionate in una vista: le righe della tabella ed i testi delle loro celle.
 */
public class SqlSelectionEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final transient TableItem[] items;
	private final String[][] texts;
	private final transient Object data;

	public SqlSelectionEvent(final TableItem[] items, final String[][] texts, final Object data) {
		super(items);
		this.items = items;
		this.texts = texts;
		this.data = data;
	}

	public TableItem[] getItems() {
		return items;
	}

	/** testi delle celle, una riga per elemento selezionato */
	public String[][] getTexts() {
		return texts;
	}

	public Object getData() {
		return data;
	}
}
