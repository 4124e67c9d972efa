/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver;

public class DBException extends Exception {

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
