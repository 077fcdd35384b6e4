/*
 * Checks that KManager.kCheck throws KeyException for an empty key, which carries its own Italian
 * message, and for keys that cannot be read, under both the PRINT and EXTENDER modes.
 */
package com.pelladex.common.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelladex.common.exceptions.KeyException;

import org.junit.jupiter.api.Test;

class KManagerTest {
    @Test
    void rejectsEmptyAndGarbledKeys() {
        KeyException e = assertThrows(KeyException.class, () -> KManager.kCheck("", "S1234567", KManager.PRINT));
        assertEquals("Inserire una chiave valida", e.getMessage());
        // Only the empty key's message is pinned; the two garbled keys are checked just for the
        // exception type.
        assertThrows(KeyException.class, () -> KManager.kCheck("ZZ-NOT-A-KEY!", "S1234567", KManager.PRINT));
        assertThrows(KeyException.class, () -> KManager.kCheck("0123456789ABCDEF", "S1234567", KManager.EXTENDER));
    }
}
