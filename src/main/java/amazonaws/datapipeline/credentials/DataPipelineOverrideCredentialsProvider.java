/*
 * Holds the two keys fixed at construction and builds a new credentials object from them on every
 * call.
 */
package amazonaws.datapipeline.credentials;

import private_.com.amazonaws.auth.AWSCredentials;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.auth.BasicAWSCredentials;

/**
 * Credentials given on the command line. When either key is missing, getCredentials throws and
 * the chain in BasicCredentialsProvider moves on to its next provider.
 */
public class DataPipelineOverrideCredentialsProvider implements AWSCredentialsProvider {

	private final String accessId;
	private final String secretKey;

	public DataPipelineOverrideCredentialsProvider(String accessId, String secretKey) {
		this.accessId = accessId;
		this.secretKey = secretKey;
	}

	@Override
	public AWSCredentials getCredentials() {
		// Nulls are passed straight to BasicAWSCredentials; no check is made here.
		return new BasicAWSCredentials(accessId, secretKey);
	}

	@Override
	public void refresh() {
	}

	@Override
	public String toString() {
		// Only the class name is printed, so the keys stay out of any text built from toString.
		return getClass().getSimpleName();
	}
}
