// Stand-in for the cloud SDK's S3 download handle of the transfer manager stand-in: the download
// is already over; waiting throws its failure, if any.
package private_.com.amazonaws.services.s3.transfer;

public class Download {
    private final RuntimeException failure;

    Download(RuntimeException failure) {
        this.failure = failure;
    }

    public void waitForCompletion() {
        if (failure != null) {
            throw failure;
        }
    }
}
