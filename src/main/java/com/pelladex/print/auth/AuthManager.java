package com.pelladex.print.auth;

import com.pelladex.print.auth.AuthUser.EncryptionLvl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Utenti autorizzati (AuthUser) conservati in un file della cartella .vela dell'utente.
 * Password e refresh token sono scritti solo nella forma codificata.
 */
public class AuthManager {
    public static final String FILE_NAME = "authUsers.properties";
    private final File file = new File(System.getProperty("user.home") + File.separator + ".vela", FILE_NAME);
    private final List<AuthUser> users = new ArrayList<>();

    /**
     * Legge gli utenti dal file, se esiste
     * @throws IOException file non leggibile
     */
    public AuthManager() throws IOException {
        if (!file.exists()) {
            return;
        }
        Properties pr = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            pr.load(in);
        }
        int count = Integer.parseInt(pr.getProperty("users", "0"));
        for (int i = 0; i < count; i++) {
            String k = "user" + i + ".";
            AuthUser user = new AuthUser();
            user.setSymbolicName(pr.getProperty(k + "symbolicName"));
            user.setSender(pr.getProperty(k + "sender"));
            user.setSmtpAuth(Boolean.parseBoolean(pr.getProperty(k + "smtpAuth")));
            user.setUsername(pr.getProperty(k + "username"));
            user.setOauthUsername(pr.getProperty(k + "oauthUsername"));
            user.setEncPassword(pr.getProperty(k + "encPassword"));
            user.setServer(pr.getProperty(k + "server"));
            String lvl = pr.getProperty(k + "encLevel");
            user.setEncLevel(lvl == null ? null : EncryptionLvl.valueOf(lvl));
            user.setOauthToken(pr.getProperty(k + "oauthToken"));
            user.setEncOauthRefreshToken(pr.getProperty(k + "encOauthRefreshToken"));
            String due = pr.getProperty(k + "oauthDue");
            user.setOauthDue(due == null ? null : LocalDateTime.parse(due));
            users.add(user);
        }
    }

    /**
     * @return gli utenti autorizzati
     */
    public List<AuthUser> getUsers() {
        return users;
    }

    /**
     * @param user utente da aggiungere (salvato con storeData)
     */
    public synchronized void addUser(AuthUser user) {
        users.add(user);
    }

    /**
     * Scrive tutti gli utenti nel file
     * @throws IOException errore di scrittura
     */
    public synchronized void storeData() throws IOException {
        Properties pr = new Properties();
        pr.setProperty("users", Integer.toString(users.size()));
        for (int i = 0; i < users.size(); i++) {
            String k = "user" + i + ".";
            AuthUser user = users.get(i);
            put(pr, k + "symbolicName", user.getSymbolicName());
            put(pr, k + "sender", user.getSender());
            put(pr, k + "smtpAuth", user.isSmtpAuth());
            put(pr, k + "username", user.getUsername());
            put(pr, k + "oauthUsername", user.getOauthUsername());
            put(pr, k + "encPassword", user.getEncPassword());
            put(pr, k + "server", user.getServer());
            put(pr, k + "encLevel", user.getEncLevel());
            put(pr, k + "oauthToken", user.getOauthToken());
            put(pr, k + "encOauthRefreshToken", user.getEncOauthRefreshToken());
            put(pr, k + "oauthDue", user.getOauthDue());
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            pr.store(out, "Utenti autorizzati");
        }
    }

    private static void put(Properties pr, String key, Object value) {
        if (value != null) {
            pr.setProperty(key, value.toString());
        }
    }
}
