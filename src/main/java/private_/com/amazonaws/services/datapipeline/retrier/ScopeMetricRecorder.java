package private_.com.amazonaws.services.datapipeline.retrier;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Records each call as counts in the current metrics scope: attempts, time and failures, under the
 * operation name with a prefix.
 */
public class ScopeMetricRecorder implements MetricRecorder {

	private final MetricsScope metricsScope;
	private final String prefix;

	public ScopeMetricRecorder(MetricsScope metricsScope, String prefix) {
		this.metricsScope = metricsScope;
		this.prefix = prefix;
	}

	@Override
	public void record(String operation, int attempts, long millis, boolean success) {
		Metrics metrics = metricsScope.get();
		operation = prefix + operation;
		metrics.addCount(operation + "-Attempts", attempts, Unit.ONE);
		metrics.addCount(operation + "-Time", millis, SI.MILLI(SI.SECOND));
		metrics.addCount(operation + "-Failure", success ? 0 : 1, Unit.ONE);
	}
}
