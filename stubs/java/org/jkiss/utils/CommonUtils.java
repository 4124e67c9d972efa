/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.utils;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isEmptyTrimmed(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Null gives an empty string.
     */
    public static String toString(Object value) {
        return toString(value, "");
    }

    public static String toString(Object value, String def) {
        return value == null ? def : value.toString();
    }

    public static boolean getBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    /**
     * The constant with that name, or null for an empty or unknown name.
     */
    public static <T extends Enum<T>> T valueOf(Class<T> type, String name) {
        if (isEmpty(name)) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
