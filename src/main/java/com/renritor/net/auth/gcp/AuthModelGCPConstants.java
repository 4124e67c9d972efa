/*
 * Shared string keys for the GCP auth models. The gcp.* keys name stored connection auth
 * properties, written and read by AuthModelGCPAbstract's map helpers. The DRIVER_PROP_* values are
 * BigQuery driver property names set by AuthModelGCPBigquery. IAM_CREDENTIALS is the runtime
 * attribute from which loadCredentials copies cloud credentials, and GOOGLE_OPENID selects the
 * credential set read from the workspace session.
 */
package com.renritor.net.auth.gcp;

public interface AuthModelGCPConstants {
    String MODEL_ID = "iam";

    String GCP_SERVICE_ACCOUNT_CONFIG_PATH = "gcp.sa_config_path";
    String GCP_SERVICE_ACCOUNT_CONFIG = "gcp.sa_config";

    String GCP_AUTH_TYPE = "gcp.authType";

    String GCP_CLIENT_ID = "gcp.client_id";
    String GCP_CLIENT_SECRET = "gcp.client_secret";
    String GCP_REFRESH_TOKEN = "gcp.refresh_token";
    String GCP_OAUTH_ACCESS_TOKEN = "gcp.access_token";
    String GCP_SSO_OVER_CLI = "gcp.sso";
    String GCP_IAM_AUTH = "gcp.iam_auth";
    String GCP_DEFAULT_PROJECT = "gcp.default_project";
    /**
     * Only the presence of this key is tested when credentials are loaded.
     */
    String GCP_USE_SESSION_CREDENTIALS = "gcp.use_session_credentials";
    String IAM_CREDENTIALS = "gcp.iam_credentials";
    String GOOGLE_OPENID = "google-openid";
    String GCP_ACCESS_TOKEN = "access-token";
    String GCP_TOKEN_VALUE = "tokenValue";
    String PROP_USE_DEFAULT_CREDENTIALS = "useDefaultCredentials";
    String SERVICE_ACCOUNT = "SERVICE_ACCOUNT";
    String PREGENERATED_OAUTH = "PREGENERATED_OAUTH";
    String ACCESS_TOKEN = "ACCESS_TOKEN";
    /**
     * The OAuthType values used with this key are "0", "2" and "3", chosen per auth type.
     */
    String DRIVER_PROP_OAUTH_TYPE = "OAuthType";
    String DRIVER_PROP_OAUTH_PVT_KEY = "OAuthPvtKey";
    String DRIVER_PROP_OAUTH_PVT_KEY_PATH = "OAuthPvtKeyPath";
    String DRIVER_PROP_OAUTH_SERVICE_ACCT_EMAIL = "OAuthServiceAcctEmail";
    String DRIVER_PROP_OAUTH_REFRESH_TOKEN = "OAuthRefreshToken";
    String DRIVER_PROP_OAUTH_CLIENT_ID = "OAuthClientId";
    String DRIVER_PROP_OAUTH_CLIENT_SECRET = "OAuthClientSecret";
    String DRIVER_PROP_OAUTH_ACCESS_TOKEN = "OAuthAccessToken";
}
