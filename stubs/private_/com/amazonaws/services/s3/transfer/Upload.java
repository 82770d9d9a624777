// Stand-in for the cloud SDK's S3 upload handle of the transfer manager stand-in: the upload is
// already over; waiting throws its failure, if any.
package private_.com.amazonaws.services.s3.transfer;

public class Upload {
    private final RuntimeException failure;

    Upload(RuntimeException failure) {
        this.failure = failure;
    }

    /**
     * Always true; the SDK's is false mid-transfer.
     */
    public boolean isDone() {
        return true;
    }

    public void waitForCompletion() {
        if (failure != null) {
            throw failure;
        }
    }
}
