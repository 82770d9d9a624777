// Stand-in for the cloud SDK's provider that reads the keys from the Java system properties
// aws.accessKeyId and aws.secretKey.
package private_.com.amazonaws.auth;

import private_.com.amazonaws.AmazonClientException;

public class SystemPropertiesCredentialsProvider implements AWSCredentialsProvider {
    @Override
    public AWSCredentials getCredentials() {
        String accessKey = System.getProperty("aws.accessKeyId");
        String secretKey = System.getProperty("aws.secretKey");
        if (accessKey == null || secretKey == null) {
            throw new AmazonClientException("Unable to load credentials from Java system properties");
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
