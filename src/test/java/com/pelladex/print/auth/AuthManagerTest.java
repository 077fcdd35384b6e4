/*
 * Stores one password user and one OAuth user through AuthManager, then checks that the file under
 * .vela in the user home holds none of the secrets in clear and that a new AuthManager reads back
 * equal users with the same decoded values. The file is deleted first so earlier runs don't leak
 * in.
 */
package com.pelladex.print.auth;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuthManagerTest {

    @Test
    void usersSurviveStoreAndNewManager() throws Exception {
        Path file = Path.of(System.getProperty("user.home"), ".vela", AuthManager.FILE_NAME);
        Files.deleteIfExists(file);
        AuthManager manager = new AuthManager();
        AuthUser smtp = new AuthUser();
        smtp.setSymbolicName("ufficio");
        smtp.setSender(AuthUser.DEFAULT_SENDER);
        smtp.setSmtpAuth(true);
        smtp.setUsername("ufficio@example.org");
        smtp.setPassword("plainPwd1");
        smtp.setServer("smtp.example.org:587");
        smtp.setEncLevel(AuthUser.EncryptionLvl.STARTTLS);
        AuthUser gmail = new AuthUser();
        gmail.setSymbolicName("gmail");
        gmail.setUsername("client-id");
        gmail.setPassword("clientSecret1");
        gmail.setOauthUsername("me@gmail.com");
        gmail.setEncLevel(AuthUser.EncryptionLvl.GMAIL_OAUTH2);
        gmail.setOauthToken("access-1");
        gmail.setOauthRefreshToken("refreshTok1");
        gmail.setOauthDue(LocalDateTime.of(2030, 1, 2, 3, 4, 5));
        manager.addUser(smtp);
        manager.addUser(gmail);
        manager.storeData();

        String text = Files.readString(file);
        // The password, client secret and refresh token must be stored only encoded.
        assertFalse(text.contains("plainPwd1") || text.contains("clientSecret1") || text.contains("refreshTok1"));

        List<AuthUser> read = new AuthManager().getUsers();
        // Users compare equal after the round trip, in the order added; the getters below check
        // the decoded secrets as well.
        assertEquals(List.of(smtp, gmail), read);
        assertEquals("plainPwd1", read.get(0).getPassword());
        assertTrue(read.get(0).isSmtpAuth());
        assertEquals("refreshTok1", read.get(1).getOauthRefreshToken());
        assertEquals("access-1", read.get(1).getOauthToken());
        assertEquals(gmail.getOauthDue(), read.get(1).getOauthDue());
    }
}
