/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Loads the driver class from the driver's libraries.
 */
public interface DBPDriverLoader {

    Object getDriverInstance(DBRProgressMonitor monitor) throws DBException;
}
