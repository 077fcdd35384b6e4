/*
 * Looks up IntView texts in a bundle loaded once when the class initialises; a missing key comes
 * back wrapped, as "!text.ok!", instead of throwing.
 */
package com.pelladex.intview.commons;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Testi di IntView (com/pelladex/intview/commons/messages.properties).
 */
public final class Messages {

	private static final String BUNDLE_NAME = "com.pelladex.intview.commons.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
