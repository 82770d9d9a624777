/*
 * Binds the given scope, and binds a ScopeMetricRecorder wrapping that same scope as the
 * MetricRecorder. Code that injects either one therefore works on one scope.
 */
package private_.com.amazonaws.services.datapipeline.guice;

import private_.com.amazonaws.services.datapipeline.retrier.MetricRecorder;
import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;
import private_.com.amazonaws.services.datapipeline.retrier.ScopeMetricRecorder;
import com.google.inject.AbstractModule;

/**
 * Binds the metrics scope given, and a recorder that records client calls in it.
 */
public class MetricsModule extends AbstractModule {

	private final MetricsScope metricsScope;

	public MetricsModule(MetricsScope metricsScope) {
		this.metricsScope = metricsScope;
	}

	@Override
	protected void configure() {
		bind(MetricsScope.class).toInstance(metricsScope);
		bind(MetricRecorder.class).toInstance(new ScopeMetricRecorder(metricsScope));
	}
}
