/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.auth.SMSession;

/**
 * The user's workspace and its current session, if any.
 */
public class DBPWorkspace {
    private SMSession workspaceSession;

    public SMSession getWorkspaceSession() {
        return workspaceSession;
    }

    public void setWorkspaceSession(SMSession workspaceSession) {
        this.workspaceSession = workspaceSession;
    }
}
