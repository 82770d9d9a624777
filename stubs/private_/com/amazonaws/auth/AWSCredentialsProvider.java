// Stand-in for the cloud SDK's source of credentials.
package private_.com.amazonaws.auth;

public interface AWSCredentialsProvider {
    AWSCredentials getCredentials();

    void refresh();
}
