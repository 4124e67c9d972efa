package com.renritor.net.auth.gcp;

/**
 * Credentials of the BigQuery, Bigtable, Firestore and Spanner models.
 */
public class AuthModelGCPSimpleCredentials extends AuthModelGCPCredentials {
}
