/*
 * Receives each successful call's operation name and return value.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

/**
 * Told of the result of every call that a {@link MetricRetrier} completes.
 */
public interface ResponseRecorder {

	public void record(String operation, Object response);
}
