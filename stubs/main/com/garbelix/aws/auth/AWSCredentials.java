// Stand-in for the AWS SDK's AWSCredentials (repackaged under com.garbelix.aws): only the members this project calls.
package com.garbelix.aws.auth;

public interface AWSCredentials {

    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
