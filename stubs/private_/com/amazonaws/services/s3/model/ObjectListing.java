// Stand-in for the cloud SDK's S3 listing result: one page of object summaries and common
// prefixes; when truncated, the next marker is the last key or prefix of this page.
package private_.com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectListing {
    private final String bucketName;
    private final List<S3ObjectSummary> objectSummaries = new ArrayList<S3ObjectSummary>();
    private final List<String> commonPrefixes = new ArrayList<String>();
    private boolean truncated;
    private String nextMarker;

    public ObjectListing(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<S3ObjectSummary> getObjectSummaries() {
        return objectSummaries;
    }

    public List<String> getCommonPrefixes() {
        return commonPrefixes;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public String getNextMarker() {
        return nextMarker;
    }

    /**
     * Sets the flag and the marker together; the SDK class has separate setTruncated and
     * setNextMarker setters.
     */
    public void setTruncated(boolean truncated, String nextMarker) {
        this.truncated = truncated;
        this.nextMarker = nextMarker;
    }
}
