// Stand-in for the cloud SDK's S3 object: its content stream and its metadata.
package private_.com.amazonaws.services.s3.model;

import java.io.InputStream;

public class S3Object {
    private final InputStream objectContent;
    private final ObjectMetadata objectMetadata;

    public S3Object(InputStream objectContent, ObjectMetadata objectMetadata) {
        this.objectContent = objectContent;
        this.objectMetadata = objectMetadata;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }

    public ObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }
}
