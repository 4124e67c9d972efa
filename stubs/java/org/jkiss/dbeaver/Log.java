/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver;

/**
 * Prints debug lines to stderr.
 */
public class Log {
    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void debug(Object message) {
        debug(String.valueOf(message), null);
    }

    public void debug(String message, Throwable error) {
        System.err.println("[DEBUG " + name + "] " + message + (error == null ? "" : ": " + error));
    }
}
