package com.pelladex.print.auth;

import com.pelladex.common.security.TextEncoder;
import com.pelladex.print.auth.oauth2.GMailOauthClient;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Classe contenente i parametri schema correlati a singolo utente autorizzato
 */
public class AuthUser {
    public static final String DEFAULT_SENDER = "*";
    private String symbolicName;
    private String sender; // mittente, se * mittente su qualsiasi utente / descrizione = mittente

    private boolean smtpAuth;
    private String username;
    private String oauthUsername;
    /**
     * The plain value is transient; encPassword is the kept form, and the plain text is rebuilt
     * from it on demand.
     */
    private transient String password;
    private String encPassword;
    private String server;
    private EncryptionLvl encLevel;
    private String oauthToken;
    private transient String oauthRefreshToken;
    private String encOauthRefreshToken;
    private LocalDateTime oauthDue;

    /**
     * Tipologia di autenticazione o accesso
     */
    public enum EncryptionLvl {
        NONE, SSL, SSL_TLS, STARTTLS
        , GMAIL_OAUTH2, OFFICE365_OAUTH2
    }

    /**
     * @return the sender
     */
    public String getSender() {
        return sender;
    }

    /**
     * @param sender the sender to set
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        // Decodes lazily on the first read after setEncPassword or deserialization; returns null
        // when neither form is set.
        if (password == null && encPassword != null)
        {
            synchronized (this) {
                password = TextEncoder.decode(encPassword);
            }
        }
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        // Both forms stay in step: null clears the encoded value, otherwise it is re-encoded from
        // the new text.
        synchronized (this) {
            if (password == null) {
                encPassword = null;
            } else {
                encPassword = TextEncoder.encode(password);
            }
        }
        this.password = password;
    }

    /**
     * @return the encPassword
     */
    public String getEncPassword() {
        return encPassword;
    }

    /**
     * @param encPassword the encPassword to set
     */
    public void setEncPassword(String encPassword) {
        // Dropping the cached plain text makes the next getPassword decode this new value.
        password = null;
        this.encPassword = encPassword;
    }

    /**
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * @return the encLevel
     */
    public EncryptionLvl getEncLevel() {
        return encLevel;
    }

    /**
     * @param encLevel the encLevel to set
     */
    public void setEncLevel(EncryptionLvl encLevel) {
        this.encLevel = encLevel;
    }

    /**
     * @return the oauthToken
     */
    public String getOauthToken() {
        return oauthToken;
    }

    /**
     * @param oauthToken the oauthToken to set
     */
    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    /**
     * @return the oauthRefreshToken
     */
    public String getOauthRefreshToken() {
        // Same lazy decode as getPassword, applied to the refresh token.
        if (oauthRefreshToken == null && encOauthRefreshToken != null)
        {
            synchronized (this) {
                oauthRefreshToken = TextEncoder.decode(encOauthRefreshToken);
            }
        }
        return oauthRefreshToken;
    }

    /**
     * @param oauthRefreshToken the oauthRefreshToken to set
     */
    public void setOauthRefreshToken(String oauthRefreshToken) {
        synchronized (this) {
            if (oauthRefreshToken == null) {
                encOauthRefreshToken = null;
            } else {
                encOauthRefreshToken = TextEncoder.encode(oauthRefreshToken);
            }
        }
        this.oauthRefreshToken = oauthRefreshToken;
    }

    /**
     * @return the encOauthRefreshToken
     */
    public String getEncOauthRefreshToken() {
        return encOauthRefreshToken;
    }

    /**
     * @param encOauthRefreshToken the encOauthRefreshToken to set
     */
    public void setEncOauthRefreshToken(String encOauthRefreshToken) {
        // Clears the cached plain token so the next read decodes the new encoded one.
        oauthRefreshToken = null;
        this.encOauthRefreshToken = encOauthRefreshToken;
    }

    /**
     * @return the oauthDue
     */
    public LocalDateTime getOauthDue() {
        return oauthDue;
    }

    /**
     * @param oauthDue the oauthDue to set
     */
    public void setOauthDue(LocalDateTime oauthDue) {
        this.oauthDue = oauthDue;
    }

    /**
     * @return the symbolicName
     */
    public String getSymbolicName() {
        return symbolicName;
    }

    /**
     * @param symbolicName the symbolicName to set
     */
    public void setSymbolicName(String symbolicName) {
        this.symbolicName = symbolicName;
    }

    /**
     * @return the smtpAuth
     */
    public boolean isSmtpAuth() {
        return smtpAuth;
    }

    /**
     * @param smtpAuth the smtpAuth to set
     */
    public void setSmtpAuth(boolean smtpAuth) {
        this.smtpAuth = smtpAuth;
    }

    /**
     * Password in forma decodificata
     * Se è un Oauth2 provvede ad interrogare il server per il rinnovo del token se scaduto
     * @param authManager autrizzazioni correnti
     * @return Password decodificata in chiaro se none è oAuth2
     * @throws IOException problema con l'interrogazione salvataggio
     * @throws ExecutionException problema richiesta oAuth2
     * @throws InterruptedException timeout in richiesta oAuth2
     */
    public String getDecodedPassword(AuthManager authManager) throws IOException, InterruptedException, ExecutionException {
        if (getEncLevel() == EncryptionLvl.GMAIL_OAUTH2) {
            // A GMail token is reused until oauthDue; compareTo >= 0 means that moment has been
            // reached or passed, and a null or blank token always forces a refresh.
            if (getOauthToken() == null || getOauthToken().isBlank() || LocalDateTime.now().compareTo(getOauthDue()) >= 0) {
                synchronized (this) {
                    String token = new GMailOauthClient().refreshToken(this).getOauthToken();
                    // Saving runs after every refresh; if it throws, the IOException propagates
                    // and the new token is not returned.
                    authManager.storeData();
                    return token;
                }
            } else {
                return getOauthToken();
            }
        } else if (getEncLevel() == EncryptionLvl.OFFICE365_OAUTH2) {
            // There is no local expiry check on this path: every call delegates to
            // MicrosoftHelper.
            synchronized (this) {
                return MicrosoftHelper.getInstance().getToken(this);
            }
        } else {
            // Any other level, including a null encLevel, returns the stored password, which may
            // be null.
            return getPassword();
        }
    }

    /**
     * @return the oauthUsername
     */
    public String getOauthUsername() {
        return oauthUsername;
    }

    /**
     * @param oauthUsername the oauthUsername to set
     */
    public void setOauthUsername(String oauthUsername) {
        this.oauthUsername = oauthUsername;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equality and hash use encPassword rather than the plain password and leave out the OAuth
        // token fields and oauthDue, so refreshing tokens changes neither; keep this list in step
        // with equals.
        return Objects.hash(encLevel, encPassword, oauthUsername, sender, server, smtpAuth, symbolicName, username);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AuthUser other = (AuthUser) obj;
        if (encLevel != other.encLevel)
            return false;
        if (!Objects.equals(encPassword, other.encPassword))
            return false;
        if (!Objects.equals(oauthUsername, other.oauthUsername))
            return false;
        if (!Objects.equals(sender, other.sender))
            return false;
        if (!Objects.equals(server, other.server))
            return false;
        if (smtpAuth != other.smtpAuth)
            return false;
        if (!Objects.equals(symbolicName, other.symbolicName))
            return false;
        if (!Objects.equals(username, other.username))
            return false;
        return true;
    }

}
