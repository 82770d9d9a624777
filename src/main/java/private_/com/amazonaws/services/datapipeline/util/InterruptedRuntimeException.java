/*
 * Wraps an InterruptedException as an unchecked exception and keeps the original as its cause.
 */
package private_.com.amazonaws.services.datapipeline.util;

/**
 * Carries an InterruptedException out of code that cannot throw checked exceptions.
 */
public class InterruptedRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InterruptedRuntimeException(InterruptedException cause) {
        super(cause);
    }
}
