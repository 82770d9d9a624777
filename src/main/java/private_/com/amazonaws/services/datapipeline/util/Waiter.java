/*
 * Calls Object.wait with or without a timeout and rethrows interrupts unchecked.
 */
package private_.com.amazonaws.services.datapipeline.util;

/**
 * Waits on a monitor the caller already holds; an interrupt ends the wait with
 * InterruptedRuntimeException.
 */
public class Waiter {
    /**
     * Without the monitor held, Object.wait throws IllegalMonitorStateException, which passes
     * through unwrapped.
     */
    public void wait(Object monitor) {
        try {
            monitor.wait();
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }

    public void wait(Object monitor, long timeoutMillis) {
        try {
            // A timeout of 0 waits with no limit, as Object.wait does.
            monitor.wait(timeoutMillis);
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }
}
