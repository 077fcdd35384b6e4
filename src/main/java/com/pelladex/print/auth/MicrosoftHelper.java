/*
 * Obtains Office 365 access tokens through the MSAL client-credential flow, using one shared
 * instance that keeps a ConfidentialClientApplication per AuthUser. getToken builds the
 * application on first use from the user's username (client id), password (secret) and
 * oauthUsername (tenant), then requests a token for the Outlook default scope and waits for it.
 */
package com.pelladex.print.auth;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.IAuthenticationResult;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class MicrosoftHelper {
    private static final MicrosoftHelper innerHelper = new MicrosoftHelper();

    /**
     * Keyed by AuthUser equality, so a user whose username, tenant, encoded secret or other
     * compared field changes gets a new entry.
     */
    private Map<AuthUser, ConfidentialClientApplication> appMap = new HashMap<>();
    private MicrosoftHelper() {

    }

    public static MicrosoftHelper getInstance() {
        return innerHelper;
    }

    public String getToken(AuthUser authUser) throws MalformedURLException, InterruptedException, ExecutionException {
        // When the lambda returns null, computeIfAbsent stores no mapping, so a failed build is
        // attempted again on the next call.
        ConfidentialClientApplication app = appMap.computeIfAbsent(authUser, a -> {
            String clientId = a.getUsername();
            String clientSecret = a.getPassword();
            String tenantId = a.getOauthUsername();
            try {
                return ConfidentialClientApplication
                        .builder(
                                clientId,
                                ClientCredentialFactory.createFromSecret(clientSecret))
                        .authority(
                                "https://login.microsoftonline.com/" + tenantId)
                        .build();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            return null;
        });
        // A null here means the builder rejected the authority URL and no application was cached.
        if (app == null) {
            throw new RuntimeException("Unable to create ConfidentialClientApplication");
        }
        String scope = "https://outlook.office365.com/.default";
        ClientCredentialParameters parameters = ClientCredentialParameters
                .builder(Set.of(scope)).build();
        // Blocks until MSAL answers; a failed request surfaces as ExecutionException.
        IAuthenticationResult result = app.acquireToken(parameters).get();
        return result.accessToken();
    }

}
