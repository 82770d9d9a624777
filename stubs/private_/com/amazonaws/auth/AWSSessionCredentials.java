// Stand-in for the cloud SDK's temporary credentials, which add a session token.
package private_.com.amazonaws.auth;

public interface AWSSessionCredentials extends AWSCredentials {
    String getSessionToken();
}
