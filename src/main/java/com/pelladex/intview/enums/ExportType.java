package com.pelladex.intview.enums;

/**
 * Tipi di esportazione richiesti al gestore delle esportazioni.
 */
public enum ExportType {
	/** righe di una SQL in un foglio Excel */
	DBEXCEL
}
