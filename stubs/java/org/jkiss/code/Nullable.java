/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.code;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.TYPE_USE})
public @interface Nullable {
}
