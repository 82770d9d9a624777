// Stand-in for the cloud SDK's provider that reads the keys from the environment variables
// AWS_ACCESS_KEY_ID and AWS_SECRET_KEY (or AWS_SECRET_ACCESS_KEY).
package private_.com.amazonaws.auth;

import private_.com.amazonaws.AmazonClientException;

public class EnvironmentVariableCredentialsProvider implements AWSCredentialsProvider {
    @Override
    public AWSCredentials getCredentials() {
        // Unlike the SDK, this stub ignores AWS_ACCESS_KEY and AWS_SESSION_TOKEN, which the SDK
        // also reads.
        String accessKey = System.getenv("AWS_ACCESS_KEY_ID");
        String secretKey = System.getenv("AWS_SECRET_KEY");
        if (secretKey == null) {
            secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
        }
        if (accessKey == null || secretKey == null) {
            throw new AmazonClientException("Unable to load credentials from environment variables");
        }
        return new BasicAWSCredentials(accessKey.trim(), secretKey.trim());
    }

    @Override
    public void refresh() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
