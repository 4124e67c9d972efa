/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;

/**
 * Holds the platform and whether the application is distributed.
 */
public class DBWorkbench {
    private static DBPPlatform platform = new DBPPlatform();
    private static boolean distributed;

    public static DBPPlatform getPlatform() {
        return platform;
    }

    /**
     * Starts over with a new platform: single-user, not distributed, no session.
     */
    public static void resetPlatform() {
        platform = new DBPPlatform();
        distributed = false;
    }

    public static boolean isDistributed() {
        return distributed;
    }

    public static void setDistributed(boolean distributed) {
        DBWorkbench.distributed = distributed;
    }
}
