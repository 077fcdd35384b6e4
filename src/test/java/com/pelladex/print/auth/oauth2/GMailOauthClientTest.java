/*
 * Runs a local token endpoint and points GMailOauthClient at it through TOKEN_URL_PROPERTY, with
 * an OAuth user whose access token is already due. Asking the user for its decoded password then
 * refreshes the token when due and saves it through the AuthManager, or reports the endpoint's
 * error. requests counts calls to the endpoint so a test can tell whether a refresh happened.
 */
package com.pelladex.print.auth.oauth2;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelladex.print.auth.AuthManager;
import com.pelladex.print.auth.AuthUser;
import com.sun.net.httpserver.HttpServer;

class GMailOauthClientTest {
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private AuthManager manager;
    private AuthUser user;

    @BeforeEach
    void start() throws IOException {
        // token endpoint di prova: la risposta e' costruita dalla richiesta ricevuta
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Accepts only a POST refresh_token grant with this client secret and refresh token; the
        // new token is new- plus the client_id sent, so the test sees which id was used.
        server.createContext("/token", ex -> {
            requests.incrementAndGet();
            Map<String, String> form = new HashMap<>();
            for (String p : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = p.split("=", 2);
                // Form values are URL-decoded, so the space in the secret compares as the user
                // holds it.
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            boolean ok = "POST".equals(ex.getRequestMethod()) && "refresh_token".equals(form.get("grant_type"))
                    && "secret 1".equals(form.get("client_secret")) && "good-refresh".equals(form.get("refresh_token"));
            byte[] answer = (ok ? "{\"access_token\": \"new-" + form.get("client_id") + "\", \"expires_in\": 3599, \"token_type\": \"Bearer\"}"
                    : "{\"error\": \"invalid_grant\", \"error_description\": \"Token has been expired or revoked.\"}").getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The length must be sent before the body is written; close ends the exchange.
            ex.sendResponseHeaders(ok ? 200 : 400, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // Port 0 lets the system pick a free port, read back here to build the URL.
        System.setProperty(GMailOauthClient.TOKEN_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/token");

        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".vela", AuthManager.FILE_NAME));
        manager = new AuthManager();
        user = new AuthUser();
        user.setEncLevel(AuthUser.EncryptionLvl.GMAIL_OAUTH2);
        user.setUsername("client.apps");
        user.setPassword("secret 1");
        user.setOauthRefreshToken("good-refresh");
        user.setOauthToken("old");
        // Due a minute ago, so the first use must renew it.
        user.setOauthDue(LocalDateTime.now().minusMinutes(1));
        manager.addUser(user);
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.clearProperty(GMailOauthClient.TOKEN_URL_PROPERTY);
    }

    @Test
    void dueTokenIsRenewedAndSaved() throws Exception {
        assertEquals("new-client.apps", user.getDecodedPassword(manager));
        assertEquals(1, requests.get());
        AuthUser saved = new AuthManager().getUsers().get(0);
        assertEquals("new-client.apps", saved.getOauthToken());
        // expires_in of 3599 seconds puts the new due time about 60 minutes ahead, past the 59
        // minutes checked.
        assertTrue(saved.getOauthDue().isAfter(LocalDateTime.now().plusMinutes(59)));
    }

    @Test
    void tokenNotYetDueNeedsNoRequest() throws Exception {
        // With half an hour left no request is made and the old token is returned.
        user.setOauthDue(LocalDateTime.now().plusMinutes(30));
        assertEquals("old", user.getDecodedPassword(manager));
        assertEquals(0, requests.get());
    }

    @Test
    void errorAnswerIsReported() {
        user.setOauthRefreshToken("revoked");
        IOException e = assertThrows(IOException.class, () -> user.getDecodedPassword(manager));
        assertTrue(e.getMessage().contains("400") && e.getMessage().contains("invalid_grant"));
        // A failed refresh leaves the old token in place.
        assertEquals("old", user.getOauthToken());
    }
}
