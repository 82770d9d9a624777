/*
 * Accepts scope entries and exits with no effect and hands out one shared Metrics object whose
 * addCount ignores every value.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import javax.measure.unit.Unit;

/**
 * A metrics scope that keeps nothing.
 */
public class NullMetricsScope implements MetricsScope {

	/**
	 * A single instance serves every caller because it holds no state.
	 */
	private static final Metrics NULL_METRICS = new Metrics() {
		@Override
		public void addCount(String name, double value, Unit<?> unit) {
		}
	};

	@Override
	public void enter(String name) {
	}

	@Override
	public void exit(boolean emit) {
	}

	@Override
	public Metrics get() {
		return NULL_METRICS;
	}
}
