/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.data.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.Map;

public class JSONUtils {
    public static final Gson GSON = new Gson();

    /**
     * Parses a JSON object; empty input gives an empty map.
     */
    public static Map<String, Object> parseMap(Gson gson, Reader reader) {
        Map<String, Object> map = gson.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
        return map == null ? Map.of() : map;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getObjectOrNull(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    public static String getString(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value == null ? null : value.toString();
    }
}
