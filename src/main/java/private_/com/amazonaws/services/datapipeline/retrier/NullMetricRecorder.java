/*
 * Discards every call report, for callers that want no metrics.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

public class NullMetricRecorder implements MetricRecorder {

	@Override
	public void record(String operation, int attempts, long millis, boolean success) {
	}
}
