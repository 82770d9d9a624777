/*
 * Adds retries and metrics to any client interface through a JDK dynamic proxy. decorate builds
 * the proxy, and invoke runs each call in a loop until it returns or its failure must be passed
 * on. Every finished call, successful or not, is reported exactly once to the metric recorder with
 * its attempt count and elapsed time. Only a successful result reaches the response recorder.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.Sleeper;

/**
 * Wraps a client in a proxy of one of its interfaces. Each call is made again while the policy
 * calls its failure retryable and attempts are left, waiting the policy's delay in between; then
 * the failure of the last attempt is thrown as the client threw it.
 */
public class MetricRetrier implements InvocationHandler {

	private static Logger logger = Logger.getLogger(MetricRetrier.class);

	private final Object client;
	private final String name;
	private final MetricRecorder metricRecorder;
	private final ResponseRecorder responseRecorder;
	private final RetryPolicy retryPolicy;
	private final Sleeper sleeper = new Sleeper();

	MetricRetrier(Object client, String name, MetricRecorder metricRecorder,
			ResponseRecorder responseRecorder, RetryPolicy retryPolicy) {
		this.client = client;
		this.name = name;
		this.metricRecorder = metricRecorder;
		this.responseRecorder = responseRecorder;
		this.retryPolicy = retryPolicy;
	}

	public static <T> T decorate(T client, Class<T> clientInterface, MetricRecorder metricRecorder,
			ResponseRecorder responseRecorder, RetryPolicy retryPolicy) {
		MetricRetrier retrier = new MetricRetrier(client, clientInterface.getSimpleName(), metricRecorder,
				responseRecorder, retryPolicy);
		return clientInterface.cast(Proxy.newProxyInstance(clientInterface.getClassLoader(),
				new Class<?>[] { clientInterface }, retrier));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String operation = name + "." + method.getName();
		// Taken once before the loop, so the reported time spans every attempt and every sleep.
		long start = System.currentTimeMillis();
		for (int attempt = 1;; attempt++) {
			try {
				Object response = method.invoke(client, args);
				metricRecorder.record(operation, attempt, System.currentTimeMillis() - start, true);
				responseRecorder.record(operation, response);
				return response;
			} catch (InvocationTargetException e) {
				// The client's own exception is unwrapped from the reflective wrapper, so the
				// policy judges it and callers receive it unchanged.
				Throwable failure = e.getCause();
				// With maxAttempts 3, a call that fails retryably every time runs three times with
				// two sleeps between; a maximum of 1 or less never retries.
				if (attempt >= retryPolicy.getMaxAttempts() || !retryPolicy.isRetryable(failure)) {
					metricRecorder.record(operation, attempt, System.currentTimeMillis() - start, false);
					throw failure;
				}
				logger.warn(operation + " failed on attempt " + attempt + " of " + retryPolicy.getMaxAttempts()
						+ ", retrying: " + failure);
				// An interrupt during this wait ends the call with InterruptedRuntimeException
				// instead of the client's failure.
				sleeper.sleep(retryPolicy.getDelay());
			}
		}
	}
}
