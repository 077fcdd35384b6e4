package com.pelladex.intview.enums;

/**
 * Gravita' di un'eccezione IntView.
 */
public enum ExceptionType {
	ERROR
}
