/*
 * Checks that a password set in clear is kept only in encoded form and decodes back, also on a
 * user built from the encoded text alone.
 */
package com.pelladex.print.auth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AuthUserTest {

    @Test
    void passwordComesBackAndIsKeptOnlyEncoded() throws Exception {
        AuthUser user = new AuthUser();
        user.setEncLevel(AuthUser.EncryptionLvl.STARTTLS);
        user.setPassword("pàss s3cret");
        assertEquals("pàss s3cret", user.getDecodedPassword(new AuthManager()));
        assertFalse(user.getEncPassword().contains("s3cret"));

        AuthUser read = new AuthUser();
        read.setEncPassword(user.getEncPassword());
        // A STARTTLS user's password decodes here with a null manager.
        assertEquals("pàss s3cret", read.getDecodedPassword(null));
    }
}
