package com.pelladex.pdf.enumerations;

/*
 * Enumerazioni del tipo immagine generata
 */
public enum PrintImageType {
	GIF,
	TIFF
}
