/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.app;

/**
 * The running application.
 */
public class DBPApplication {
    private boolean multiuser;

    public boolean isMultiuser() {
        return multiuser;
    }

    public void setMultiuser(boolean multiuser) {
        this.multiuser = multiuser;
    }
}
