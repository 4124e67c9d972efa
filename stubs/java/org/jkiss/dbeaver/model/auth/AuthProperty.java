/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.auth;

import java.lang.annotation.*;

/**
 * Marks a credentials property that belongs to an auth context type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthProperty {
    String authContextType();
}
