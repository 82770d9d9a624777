// Stand-in for the cloud SDK's provider chain: asks its providers in order and returns the
// credentials of the first one that yields both keys; a provider that throws is skipped.
package private_.com.amazonaws.auth;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import private_.com.amazonaws.AmazonClientException;

public class AWSCredentialsProviderChain implements AWSCredentialsProvider {
    private static final Logger logger = Logger.getLogger(AWSCredentialsProviderChain.class);

    private final List<AWSCredentialsProvider> providers;

    public AWSCredentialsProviderChain(AWSCredentialsProvider... providers) {
        this.providers = Arrays.asList(providers);
    }

    @Override
    public AWSCredentials getCredentials() {
        for (AWSCredentialsProvider provider : providers) {
            try {
                AWSCredentials credentials = provider.getCredentials();
                if (credentials != null && credentials.getAWSAccessKeyId() != null
                        && credentials.getAWSSecretKey() != null) {
                    logger.debug("Loading credentials from " + provider);
                    return credentials;
                }
            } catch (Exception e) {
                logger.debug("Unable to load credentials from " + provider + ": " + e.getMessage());
            }
        }
        throw new AmazonClientException("Unable to load credentials from any provider in the chain");
    }

    /**
     * Does nothing in this stub, unlike the SDK's chain, which asks each of its providers to
     * refresh.
     */
    @Override
    public void refresh() {
    }
}
