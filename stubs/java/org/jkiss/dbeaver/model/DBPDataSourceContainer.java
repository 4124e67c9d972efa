/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.connection.DBPDriver;

/**
 * A configured data source: its driver and where it came from.
 */
public interface DBPDataSourceContainer {

    DBPDriver getDriver();

    DBPDataSourceOrigin getOrigin();
}
