// Stand-in for the AWS SDK's AmazonClientException (repackaged under com.garbelix.aws): only the members this project calls.
package com.garbelix.aws;

/**
 * A request to the service could not be made or answered.
 */
public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
