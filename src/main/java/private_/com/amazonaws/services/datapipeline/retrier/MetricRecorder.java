package private_.com.amazonaws.services.datapipeline.retrier;

/**
 * Told of every call made through a {@link MetricRetrier}.
 */
public interface MetricRecorder {

	/**
	 * @param operation interface and method name, for example "AmazonS3.getObject"
	 * @param attempts how many times the call was made
	 * @param millis time taken by all the attempts, waits included
	 * @param success whether the last attempt returned normally
	 */
	public void record(String operation, int attempts, long millis, boolean success);
}
