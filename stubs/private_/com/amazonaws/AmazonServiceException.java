// Stand-in for the cloud SDK's error answered by a service (HTTP status, error code, service name).
package private_.com.amazonaws;

/**
 * getMessage here is the bare message, unlike the SDK, which appends service, status code and
 * error code.
 */
public class AmazonServiceException extends AmazonClientException {
    private static final long serialVersionUID = 1L;

    private int statusCode;
    private String errorCode;
    private String serviceName;

    public AmazonServiceException(String message) {
        super(message);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
