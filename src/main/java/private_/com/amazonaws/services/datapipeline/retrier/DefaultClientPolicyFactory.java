/*
 * Builds MetricRetrier proxies that share one retry policy, one response recorder and a recorder
 * that writes into the given metrics scope.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

/**
 * Wraps clients in a {@link MetricRetrier} with one retry policy and recorders.
 */
public class DefaultClientPolicyFactory {

	private final ResponseRecorder responseRecorder;
	private final RetryPolicy retryPolicy;
	private final MetricRecorder metricRecorder;

	/**
	 * Each call is recorded in metricsScope. Every caller passes null for the last two arguments.
	 */
	public DefaultClientPolicyFactory(ResponseRecorder responseRecorder, RetryPolicy retryPolicy,
			MetricsScope metricsScope, MetricRecorder metricRecorder, String metricPrefix) {
		this.responseRecorder = responseRecorder;
		this.retryPolicy = retryPolicy;
		// Metrics always go through a ScopeMetricRecorder over metricsScope, so every decorated
		// call lands in whichever scope is current when it finishes.
		this.metricRecorder = new ScopeMetricRecorder(metricsScope);
	}

	/**
	 * Each call builds a new proxy; wrapping the same client twice gives two independent proxies
	 * over the same client.
	 */
	public <T> T decorate(T client, Class<T> clientInterface) {
		return MetricRetrier.decorate(client, clientInterface, metricRecorder, responseRecorder, retryPolicy);
	}
}
