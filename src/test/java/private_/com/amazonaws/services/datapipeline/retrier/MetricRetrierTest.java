/*
 * Tests the retry wrapper that MetricRetrier.decorate puts around a client interface, with Failing
 * as a Callable client that throws scripted exceptions in order. The policy allows three attempts
 * in all with a 1 ms delay, as the call counts below show. The null recorders keep metrics out of
 * the result.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import org.joda.time.Duration;
import org.junit.Test;

import private_.com.amazonaws.AmazonClientException;
import private_.com.amazonaws.AmazonServiceException;

public class MetricRetrierTest {

    private final RetryPolicy policy = new AwsRetryPolicy(3, Duration.millis(1));

    /** Throws the given failures in turn, then answers "done". */
    static class Failing implements Callable<String> {
        final RuntimeException[] failures;
        /**
         * Counts every call, including the one that answers done.
         */
        int calls;

        Failing(RuntimeException... failures) {
            this.failures = failures;
        }

        @Override
        public String call() {
            calls++;
            // After the increment calls is 1-based, so call n throws failures[n - 1]; for example,
            // two failures throw on calls 1 and 2, and call 3 answers done.
            if (calls <= failures.length) {
                throw failures[calls - 1];
            }
            return "done";
        }
    }

    private static AmazonServiceException serviceError(int status) {
        AmazonServiceException e = new AmazonServiceException("status " + status);
        e.setStatusCode(status);
        return e;
    }

    @SuppressWarnings("unchecked")
    private Callable<String> decorate(Failing client) {
        return MetricRetrier.decorate(client, Callable.class, new NullMetricRecorder(), new NullResponseRecorder(),
                policy);
    }

    @Test
    public void retriesThrottlingAndClientFailures() throws Exception {
        // A 429 throttling error and a client-side failure are both retried, so the third call
        // succeeds.
        Failing client = new Failing(serviceError(429), new AmazonClientException("connection reset"));
        assertEquals("done", decorate(client).call());
        assertEquals(3, client.calls);
    }

    @Test
    public void rethrowsTheLastFailureAfterTheLastAttempt() throws Exception {
        AmazonServiceException last = serviceError(503);
        // Four failures but only three attempts, so the third failure, last, is rethrown as the
        // same instance and the fourth is never reached.
        Failing client = new Failing(serviceError(500), serviceError(502), last, serviceError(503));
        try {
            decorate(client).call();
            fail();
        } catch (AmazonServiceException e) {
            assertSame(last, e);
        }
        assertEquals(3, client.calls);
    }

    @Test
    public void doesNotRetryRequestErrorsOrOtherExceptions() throws Exception {
        // A 404 is treated as a request error and thrown after one call.
        Failing client = new Failing(serviceError(404));
        try {
            decorate(client).call();
            fail();
        } catch (AmazonServiceException e) {
            assertEquals(404, e.getStatusCode());
        }
        assertEquals(1, client.calls);

        // An exception outside the SDK's types also passes straight through on the first call.
        client = new Failing(new IllegalStateException("bug"));
        try {
            decorate(client).call();
            fail();
        } catch (IllegalStateException e) {
            assertEquals(1, client.calls);
        }
    }
}
