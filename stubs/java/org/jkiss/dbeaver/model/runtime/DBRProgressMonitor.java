/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.runtime;

/**
 * Progress of a long task. Nothing is shown, nothing cancels and caches are not forced.
 */
public interface DBRProgressMonitor {

    default void subTask(String name) {
    }

    default boolean isCanceled() {
        return false;
    }

    default boolean isForceCacheUsage() {
        return false;
    }
}
