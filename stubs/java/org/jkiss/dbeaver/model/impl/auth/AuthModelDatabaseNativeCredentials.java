/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.impl.auth;

/**
 * Base of the credentials that an auth model keeps for a connection.
 */
public class AuthModelDatabaseNativeCredentials {
}
