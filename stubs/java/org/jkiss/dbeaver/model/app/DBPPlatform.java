/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.app;

/**
 * The platform: its application and workspace.
 */
public class DBPPlatform {
    private final DBPApplication application = new DBPApplication();
    private final DBPWorkspace workspace = new DBPWorkspace();

    public DBPApplication getApplication() {
        return application;
    }

    public DBPWorkspace getWorkspace() {
        return workspace;
    }
}
