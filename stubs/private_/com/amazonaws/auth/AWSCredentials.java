// Stand-in for the cloud SDK's credentials: an access key id and a secret key.
package private_.com.amazonaws.auth;

public interface AWSCredentials {
    String getAWSAccessKeyId();

    String getAWSSecretKey();
}
