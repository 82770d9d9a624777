// Stand-in for the cloud SDK's client-side error (credentials missing, local I/O failure, ...).
package private_.com.amazonaws;

public class AmazonClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
