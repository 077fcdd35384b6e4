package com.pelladex.intview.enums;

/**
 * Tipo di client in cui girano le viste IntView.
 */
public enum IntViewClientType {
	/** client desktop (SWT) */
	CLIENT
}
