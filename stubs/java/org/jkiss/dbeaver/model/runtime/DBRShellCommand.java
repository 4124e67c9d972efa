/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.runtime;

/**
 * A command line to run in a process.
 */
public class DBRShellCommand {
    private final String command;
    private boolean enabled;

    public DBRShellCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
