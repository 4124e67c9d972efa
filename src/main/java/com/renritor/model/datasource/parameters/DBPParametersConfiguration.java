package com.renritor.model.datasource.parameters;

import org.jkiss.code.NotNull;
import org.jkiss.utils.CommonUtils;

/**
 * Configuration of an external parameters provider, identified by the provider and a config id.
 */
public abstract class DBPParametersConfiguration {
    @NotNull
    private final String providerId;
    @NotNull
    private final String configId;

    protected DBPParametersConfiguration(@NotNull String providerId, @NotNull String configId) {
        this.providerId = providerId;
        this.configId = configId;
    }

    /**
     * Valid when it names its provider. Subclasses add their own requirements.
     */
    public boolean valid() {
        return CommonUtils.isNotEmpty(providerId);
    }
}
