/*
 * Supplies MetricRetrier with its attempt limit, its retry decision for each failure and the fixed
 * wait between attempts.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import org.joda.time.Duration;

/**
 * How often and after which failures a call is made again.
 */
public interface RetryPolicy {

	/**
	 * Attempts in all, the first one included.
	 */
	public int getMaxAttempts();

	public boolean isRetryable(Throwable failure);

	/**
	 * The wait before the next attempt.
	 */
	public Duration getDelay();
}
