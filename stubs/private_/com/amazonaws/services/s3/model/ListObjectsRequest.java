// Stand-in for the cloud SDK's S3 listing request: keys of a bucket that start with a prefix, after
// a marker, at most maxKeys of them (1000 when unset), deeper keys folded at a delimiter.
package private_.com.amazonaws.services.s3.model;

public class ListObjectsRequest {
    private String bucketName;
    private String prefix;
    private String marker;
    private String delimiter;
    private Integer maxKeys;

    public ListObjectsRequest() {
    }

    public ListObjectsRequest(String bucketName, String prefix, String marker, String delimiter,
            Integer maxKeys) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.marker = marker;
        this.delimiter = delimiter;
        this.maxKeys = maxKeys;
    }

    public String getBucketName() {
        return bucketName;
    }

    public ListObjectsRequest withBucketName(String bucketName) {
        this.bucketName = bucketName;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public ListObjectsRequest withPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public ListObjectsRequest withMarker(String marker) {
        this.marker = marker;
        return this;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public ListObjectsRequest withDelimiter(String delimiter) {
        this.delimiter = delimiter;
        return this;
    }

    public Integer getMaxKeys() {
        return maxKeys;
    }

    public ListObjectsRequest withMaxKeys(Integer maxKeys) {
        this.maxKeys = maxKeys;
        return this;
    }
}
