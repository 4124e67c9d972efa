/*
 * Stand-in for the host platform (a database tool) that loads this plug-in: a plain replacement
 * with only what the plug-in and its example call. It is not the host's code.
 */
package org.jkiss.dbeaver.model.connection;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connection settings: host name, auth properties and runtime attributes.
 */
public class DBPConnectionConfiguration {
    private String hostName;
    private final Map<String, String> authProperties = new LinkedHashMap<>();
    private final Map<String, Object> runtimeAttributes = new HashMap<>();

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Map<String, String> getAuthProperties() {
        return authProperties;
    }

    /**
     * A null value removes the property.
     */
    public void setAuthProperty(String name, String value) {
        if (value == null) {
            authProperties.remove(name);
        } else {
            authProperties.put(name, value);
        }
    }

    public Object getRuntimeAttribute(String name) {
        return runtimeAttributes.get(name);
    }

    public void setRuntimeAttribute(String name, Object value) {
        runtimeAttributes.put(name, value);
    }
}
