/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's session: the login data that each auth provider gave.
 */
public class SMSession {
    private final Map<String, Map<String, Object>> authProviderCredentials = new HashMap<>();

    public Map<String, Object> getAuthProviderCredentials(String authProviderId) {
        return authProviderCredentials.get(authProviderId);
    }

    public void setAuthProviderCredentials(String authProviderId, Map<String, Object> credentials) {
        authProviderCredentials.put(authProviderId, credentials);
    }
}
