/*
 * Decides retries from the failure's type and HTTP status, with an attempt count and delay fixed
 * by the caller.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import org.joda.time.Duration;

import private_.com.amazonaws.AmazonClientException;
import private_.com.amazonaws.AmazonServiceException;

/**
 * Retries client failures and service failures other than 4xx answers; a 429 (too many requests)
 * is retried. The wait between attempts is the same each time.
 */
public class AwsRetryPolicy implements RetryPolicy {

	private final int maxAttempts;
	private final Duration delay;

	public AwsRetryPolicy(int maxAttempts, Duration delay) {
		this.maxAttempts = maxAttempts;
		this.delay = delay;
	}

	@Override
	public int getMaxAttempts() {
		return maxAttempts;
	}

	@Override
	public boolean isRetryable(Throwable failure) {
		// Checked before the client-exception test because in the AWS SDK a service exception is
		// also a client exception, so without this branch every service failure would be retried.
		if (failure instanceof AmazonServiceException) {
			int status = ((AmazonServiceException) failure).getStatusCode();
			// For example 503, 429 and 302 retry, while 400 and 404 do not.
			return status == 429 || status < 400 || status >= 500;
		}
		return failure instanceof AmazonClientException;
	}

	@Override
	public Duration getDelay() {
		return delay;
	}
}
