package com.renritor.model.auth;

import java.util.Map;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;

/**
 * Reads credentials from the user's session.
 */
public class SMAuthUtils {
    private static final Log log = Log.getLog(SMAuthUtils.class);

    /**
     * The credentials that the session holds for the auth provider, or null.
     */
    @Nullable
    public static Map<String, Object> getCredentialsFromSession(@NotNull SMSession session, @NotNull String authProviderId) {
        return session.getAuthProviderCredentials(authProviderId);
    }

    /**
     * Updates the credentials from the login that the current workspace session holds. Returns
     * false when there is no session or it holds no login for them.
     */
    public static boolean updateSessionCredentialsFromSession(
        @NotNull DBRProgressMonitor monitor,
        @NotNull String authContextType,
        @NotNull String providerName,
        @NotNull SMSessionAuthCredentials credentials
    ) {
        SMSession session = DBWorkbench.getPlatform().getWorkspace().getWorkspaceSession();
        if (session == null) {
            log.debug("No session to take " + providerName + " credentials from");
            return false;
        }
        monitor.subTask("Read " + providerName + " credentials (" + authContextType + ") from session");
        return credentials.updateFromSession(session);
    }
}
