/*
 * Turns each call report into three counts on the scope that is current at record time.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Records each call as counts in the current metrics scope: attempts, time and failures, under the
 * operation name.
 */
public class ScopeMetricRecorder implements MetricRecorder {

	private final MetricsScope metricsScope;

	public ScopeMetricRecorder(MetricsScope metricsScope) {
		this.metricsScope = metricsScope;
	}

	@Override
	public void record(String operation, int attempts, long millis, boolean success) {
		Metrics metrics = metricsScope.get();
		// For AmazonS3.getObject succeeding on attempt 2 after 150 ms this adds Attempts 2, Time
		// 150 ms and Failure 0; Failure is written even on success.
		metrics.addCount(operation + "-Attempts", attempts, Unit.ONE);
		metrics.addCount(operation + "-Time", millis, SI.MILLI(SI.SECOND));
		metrics.addCount(operation + "-Failure", success ? 0 : 1, Unit.ONE);
	}
}
