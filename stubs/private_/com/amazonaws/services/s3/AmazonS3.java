// Stand-in for the cloud SDK's S3 client interface: the calls the task runner makes on S3.
package private_.com.amazonaws.services.s3;

import java.io.InputStream;

import private_.com.amazonaws.regions.Region;
import private_.com.amazonaws.services.s3.model.CopyObjectRequest;
import private_.com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import private_.com.amazonaws.services.s3.model.GetObjectRequest;
import private_.com.amazonaws.services.s3.model.ListObjectsRequest;
import private_.com.amazonaws.services.s3.model.ObjectListing;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import private_.com.amazonaws.services.s3.model.PutObjectRequest;
import private_.com.amazonaws.services.s3.model.S3Object;

public interface AmazonS3 {
    void setEndpoint(String endpoint);

    void setRegion(Region region);

    ObjectListing listObjects(ListObjectsRequest request);

    ObjectListing listObjects(String bucketName, String prefix);

    S3Object getObject(GetObjectRequest request);

    ObjectMetadata getObjectMetadata(String bucketName, String key);

    ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request);

    /**
     * Returns nothing here, unlike the SDK, where putObject gives a PutObjectResult and copyObject
     * a CopyObjectResult.
     */
    void putObject(PutObjectRequest request);

    void putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata);

    void copyObject(CopyObjectRequest request);

    void deleteObject(String bucketName, String key);
}
