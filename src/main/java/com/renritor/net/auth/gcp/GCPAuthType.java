/*
 * Lists the credential sources the GCP auth model can use, each with a display title that toString
 * returns, an assume-role flag and a desktop flag. The two-argument constructor sets desktop to
 * false.
 */
package com.renritor.net.auth.gcp;

/**
 * GCP auth type
 */
public enum GCPAuthType {
    SERVICE_ACCOUNT("Key file", true),
    DEFAULT("Default credentials", true),
    /**
     * Only this type and PREGENERATED_OAUTH are desktop types, and the value list hides both in
     * multi-user applications.
     */
    SSO_OVER_CLI("Web Browser", true, true),
    SESSION_CREDENTIALS("Session credentials", false),
    PREGENERATED_OAUTH("OAuth (Pregenerated)", false, true),
    ACCESS_TOKEN("Access token", false);

    /**
     * Same text as the SERVICE_ACCOUNT title.
     */
    public static final String SERVICE_ACCOUNT_TITLE = "Key file";
    private final String title;
    private final boolean supportsAssumeRole;
    private final boolean desktop;

    GCPAuthType(String title, boolean supportsAssumeRole) {
        this(title, supportsAssumeRole, false);
    }

    GCPAuthType(String title, boolean supportsAssumeRole, boolean desktop) {
        this.title = title;
        this.supportsAssumeRole = supportsAssumeRole;
        this.desktop = desktop;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSupportsAssumeRole() {
        return supportsAssumeRole;
    }

    public boolean isDesktop() {
        return desktop;
    }

    @Override
    public String toString() {
        return title;
    }
}
