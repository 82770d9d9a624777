// Stand-in for the cloud SDK's provider of an instance's role credentials. No instance stands
// behind this machine, so it reaches no address and yields no credentials.
package private_.com.amazonaws.auth;

import private_.com.amazonaws.AmazonClientException;

public class InstanceProfileCredentialsProvider implements AWSCredentialsProvider {
    @Override
    public AWSCredentials getCredentials() {
        // Always throws; the SDK fetches these from instance metadata.
        throw new AmazonClientException("No instance profile credentials: not running on an instance");
    }

    @Override
    public void refresh() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
