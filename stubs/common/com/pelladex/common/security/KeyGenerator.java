// STAND-IN: replaces com.pelladex.common.security.KeyGenerator, the licence-key generator of the
// Key Manager (KeyGeneratorUI). The licence check (KManager) stays in force and no key may be
// made here, so every request is refused with an exception, which KeyGeneratorUI shows in its
// error box.
package com.pelladex.common.security;

import com.pelladex.common.exceptions.KeyException;

public class KeyGenerator {
	public static String genKey(String expiry, String sysName, int type) throws Exception {
		throw new KeyException("Generazione chiavi non disponibile in questa installazione");
	}
}
