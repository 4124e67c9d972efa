package com.renritor.model.auth;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Credentials that may come from, or open, a session with an identity provider.
 */
public interface SMSessionAuthCredentials {

    boolean isSessionCredentials();

    /**
     * Makes the credentials ready to connect, signing in where needed.
     */
    void resolveCredentials(DBRProgressMonitor monitor) throws DBException;

    /**
     * Returns false when there is no session to refresh.
     */
    boolean refreshSession(DBRProgressMonitor monitor) throws DBException;

    /**
     * Returns false when there is no session to close.
     */
    boolean closeSession(DBRProgressMonitor monitor) throws DBException;

    void resetCache();

    @Nullable
    String getUserIdentity(DBRProgressMonitor monitor);

    /**
     * Takes the credentials from the login data that the user's session holds. Returns false when
     * the session holds none for them.
     */
    boolean updateFromSession(@NotNull SMSession session);
}
