package com.pelladex.intview.video;

import com.pelladex.intview.enums.IntViewClientType;

/**
 * Ambiente in cui girano le viste IntView.
 */
public final class IntViewEnvironment {

	/** tipo di client corrente */
	public static final IntViewClientType CLIENT_TYPE = IntViewClientType.CLIENT;

	private IntViewEnvironment() {
	}
}
