/*
 * Sleeps for a Joda Duration and turns an interrupt into an unchecked exception, so callers need
 * no checked-exception handling.
 */
package private_.com.amazonaws.services.datapipeline.util;

import org.joda.time.Duration;

/**
 * Sleeps the calling thread; an interrupt ends the sleep with InterruptedRuntimeException.
 */
public class Sleeper {
    /**
     * Thread.sleep has already cleared the interrupt flag when it throws, and it stays cleared.
     */
    public void sleep(Duration duration) {
        try {
            Thread.sleep(duration.getMillis());
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }
}
