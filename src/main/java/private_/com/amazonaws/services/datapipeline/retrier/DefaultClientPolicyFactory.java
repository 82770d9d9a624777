package private_.com.amazonaws.services.datapipeline.retrier;

/**
 * Wraps clients in a {@link MetricRetrier} with one retry policy and recorders.
 */
public class DefaultClientPolicyFactory {

	private final ResponseRecorder responseRecorder;
	private final RetryPolicy retryPolicy;
	private final MetricRecorder metricRecorder;

	/**
	 * @param metricRecorder null records each call in metricsScope
	 * @param metricPrefix put before the operation names recorded in metricsScope; null puts nothing
	 */
	public DefaultClientPolicyFactory(ResponseRecorder responseRecorder, RetryPolicy retryPolicy,
			MetricsScope metricsScope, MetricRecorder metricRecorder, String metricPrefix) {
		this.responseRecorder = responseRecorder;
		this.retryPolicy = retryPolicy;
		this.metricRecorder = metricRecorder != null ? metricRecorder
				: new ScopeMetricRecorder(metricsScope, metricPrefix != null ? metricPrefix : "");
	}

	public <T> T decorate(T client, Class<T> clientInterface) {
		return MetricRetrier.decorate(client, clientInterface, metricRecorder, responseRecorder, retryPolicy);
	}
}
