/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.runtime;

/**
 * A progress monitor for work that no one watches.
 */
public class VoidProgressMonitor implements DBRProgressMonitor {
}
