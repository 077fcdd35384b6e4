package com.pelladex.pdf.enumerations;

/*
 * Enumerazioni del tipo documento da stampare
 */
public enum PrintDocType {
	
	/**
	 * Constant order fixes ordinal(); reordering changes stored ordinals.
	 */
	PDF,
	TIF,
	GIF,
	XLS,
	DOC,
	PDFE
}
