// Stand-in for the cloud SDK's S3 request for an object's metadata.
package private_.com.amazonaws.services.s3.model;

public class GetObjectMetadataRequest {
    private final String bucketName;
    private final String key;

    public GetObjectMetadataRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }
}
