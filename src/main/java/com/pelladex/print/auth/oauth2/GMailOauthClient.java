package com.pelladex.print.auth.oauth2;

import com.pelladex.print.auth.AuthUser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rinnovo del token di accesso GMail (OAuth2, grant refresh_token)
 */
public class GMailOauthClient {
    /** Impostazione (proprieta' di sistema) con l'indirizzo del token endpoint */
    public static final String TOKEN_URL_PROPERTY = "vela.gmail.tokenUrl";
    public static final String GOOGLE_TOKEN_URL = "https://oauth2.googleapis.com/token";

    /**
     * Chiede un nuovo token di accesso con il refresh token dell'utente
     * (client id = username, client secret = password) e lo memorizza con la sua scadenza
     * @param authUser utente GMail
     * @return lo stesso utente, con token e scadenza nuovi
     * @throws IOException richiesta fallita o risposta di errore del server
     * @throws InterruptedException richiesta interrotta
     */
    public AuthUser refreshToken(AuthUser authUser) throws IOException, InterruptedException {
        String body = "grant_type=refresh_token"
                + "&client_id=" + URLEncoder.encode(authUser.getUsername(), StandardCharsets.UTF_8)
                + "&client_secret=" + URLEncoder.encode(authUser.getPassword(), StandardCharsets.UTF_8)
                + "&refresh_token=" + URLEncoder.encode(authUser.getOauthRefreshToken(), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty(TOKEN_URL_PROPERTY, GOOGLE_TOKEN_URL)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        String token = jsonValue(response.body(), "access_token");
        String expires = jsonValue(response.body(), "expires_in");
        if (response.statusCode() != 200 || token == null || expires == null) {
            throw new IOException("Rinnovo token GMail fallito (HTTP " + response.statusCode() + "): " + response.body());
        }
        authUser.setOauthToken(token);
        authUser.setOauthDue(LocalDateTime.now().plusSeconds(Long.parseLong(expires)));
        return authUser;
    }

    /**
     * Valore semplice (stringa o numero) di un campo della risposta JSON, null se manca
     */
    private static String jsonValue(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]+)").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
