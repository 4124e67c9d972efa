/*
 * Credentials variant that exposes the auth type as an editable choice and adds a required
 * password-style access token field. The token field is hidden unless the chosen auth type is
 * ACCESS_TOKEN.
 */
package com.renritor.net.auth.gcp;

import java.util.Arrays;

import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class AuthModelGCPAccessTokenCredentials extends AuthModelGCPCredentials {
    public AuthModelGCPAccessTokenCredentials() {
        super();
    }

    /**
     * Builds this variant from any existing GCP credentials through the parent's copy constructor.
     */
    public AuthModelGCPAccessTokenCredentials(AuthModelGCPCredentials source){
        super(source);
    }
    @Override
    @Property(order = -1, listProvider = GCPAuthTypeValidValuesProvider.class, features = "large")
    @AuthProperty(authContextType = GCP_AUTH_CONTEXT_TYPE)
    public GCPAuthType getAuthType() {
        return super.getAuthType();
    }

    @Override
    @Property(viewable = true, editable = true, updatable = true, order = 0, password = true, required = true, hideExpr = "object.authType != 'ACCESS_TOKEN'")
    public String getAccessToken() {
        return super.getAccessToken();
    }

    public static class GCPAuthTypeValidValuesProvider implements IPropertyValueListProvider<AuthModelGCPCredentials> {

        /**
         * Users can only pick from the listed auth types.
         */
        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AuthModelGCPCredentials object) {
            // A multiuser application drops every type whose isDesktop() is true. A single-user
            // application offers all GCPAuthType values.
            return Arrays.stream(GCPAuthType.values()).filter(authType -> !DBWorkbench.getPlatform().getApplication().isMultiuser() || !authType.isDesktop()).toArray();
        }
    }
}
