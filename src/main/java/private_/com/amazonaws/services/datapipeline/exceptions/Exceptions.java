/*
 * Lets cleanup code close several resources in turn while carrying the first failure along. Each
 * closeReturnException call takes the exception so far and returns the one to keep.
 * closeThrowException ends the chain by throwing the kept exception as an unchecked one.
 */
package private_.com.amazonaws.services.datapipeline.exceptions;

import java.io.Closeable;

import org.apache.log4j.Logger;

import com.google.common.base.Throwables;

/**
 * Helpers for closing resources while keeping the first failure, and for rethrowing unchecked.
 */
public class Exceptions {
    private static Logger log = Logger.getLogger(Exceptions.class);

    private Exceptions() {
    }

    /**
     * Rethrows a RuntimeException as it is and wraps any other exception in one.
     */
    public static void throwRuntimeException(Exception e) {
        // Throwables.propagate rethrows unchecked exceptions and errors as they are and wraps
        // checked ones in RuntimeException; the throw keyword only marks that control never
        // continues.
        throw Throwables.propagate(e);
    }

    public static void throwRuntimeExceptionIfNotNull(Exception e) {
        if (e != null) {
            throwRuntimeException(e);
        }
    }

    /**
     * Closes the closeable and returns the earlier exception if there is one, otherwise the
     * exception the close threw, otherwise null. A later close failure is only logged.
     */
    public static Exception closeReturnException(Closeable closeable, Exception earlier) {
        try {
            closeable.close();
        } catch (Exception e) {
            // Example: a failed write followed by a failing close returns the write's exception
            // and logs the close's; with no earlier failure, the close's exception is returned.
            if (earlier == null) {
                return e;
            }
            log.warn("Error while closing " + closeable, e);
        }
        return earlier;
    }

    /**
     * Closes the closeable, then throws the cause if there is one, otherwise the close failure.
     */
    public static void closeThrowException(Closeable closeable, Exception cause) {
        // Nothing is thrown when both the cause and the close failure are null.
        throwRuntimeExceptionIfNotNull(closeReturnException(closeable, cause));
    }
}
