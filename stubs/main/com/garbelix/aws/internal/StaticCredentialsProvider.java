// Stand-in for the AWS SDK's StaticCredentialsProvider (repackaged under com.garbelix.aws): only the members this project calls.
package com.garbelix.aws.internal;

import com.garbelix.aws.auth.AWSCredentials;

/**
 * Hands out the credentials it was made with.
 */
public class StaticCredentialsProvider {

    private final AWSCredentials credentials;

    public StaticCredentialsProvider(AWSCredentials credentials) {
        this.credentials = credentials;
    }

    public AWSCredentials getCredentials() {
        return credentials;
    }
}
