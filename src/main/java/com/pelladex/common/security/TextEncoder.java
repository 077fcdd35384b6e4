package com.pelladex.common.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Forma memorizzata di password e refresh token: una codifica reversibile (Base64 del testo UTF-8),
 * non una cifratura; tiene il testo in chiaro fuori dai file salvati.
 */
public class TextEncoder {

    private TextEncoder() {
    }

    /**
     * @param text testo in chiaro
     * @return forma codificata
     */
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param encoded forma codificata da encode
     * @return testo in chiaro
     */
    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
