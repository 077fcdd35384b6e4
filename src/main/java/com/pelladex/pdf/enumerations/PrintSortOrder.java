package com.pelladex.pdf.enumerations;

/*
 * Enumerazioni dell'ordinamento della lista stampe (una per colonna, nell'ordine delle colonne)
 */
public enum PrintSortOrder {
	printEN,
	jobEN,
	jobNumberEN,
	userEN,
	dateEN,
	holdEN,
	queueEN,
	printNumberEN,
	dataEN,
	pageEN,
	messageEN
}
