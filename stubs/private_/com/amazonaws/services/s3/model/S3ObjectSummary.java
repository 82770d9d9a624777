// Stand-in for the cloud SDK's S3 listing entry: bucket, key and size of one object.
package private_.com.amazonaws.services.s3.model;

public class S3ObjectSummary {
    private final String bucketName;
    private final String key;
    private final long size;

    public S3ObjectSummary(String bucketName, String key, long size) {
        this.bucketName = bucketName;
        this.key = key;
        this.size = size;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public long getSize() {
        return size;
    }
}
