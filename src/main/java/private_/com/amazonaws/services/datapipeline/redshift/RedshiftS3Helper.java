/*
 * Deletes the S3 objects that sit directly under a bucket and key prefix. It lists and deletes one
 * page at a time until the listing is no longer truncated.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.AmazonS3;
import private_.com.amazonaws.services.s3.model.ListObjectsRequest;
import private_.com.amazonaws.services.s3.model.ObjectListing;
import private_.com.amazonaws.services.s3.model.S3ObjectSummary;

public class RedshiftS3Helper {
    AmazonS3 s3Client;

    public RedshiftS3Helper(AmazonS3 s3Client) {
        this.s3Client = s3Client;
    }

    public void deleteContents(S3Path inputPath) {
        // With the "/" delimiter, deeper keys come back only as common prefixes, so nested objects
        // are not deleted; each page holds at most 1000 keys.
        ObjectListing result = s3Client.listObjects(new ListObjectsRequest(inputPath.getBucket(), inputPath.getKey(), null, "/", 1000));
        deleteKeys(result);
        // Each following page starts at the previous page's next marker.
        while (result.isTruncated()) {
            result = s3Client.listObjects(new ListObjectsRequest(inputPath.getBucket(), inputPath.getKey(), result.getNextMarker(), "/", 1000));
            deleteKeys(result);
        }
    }

    private void deleteKeys(ObjectListing result) {
        for (S3ObjectSummary obj: result.getObjectSummaries()) {
            s3Client.deleteObject(result.getBucketName(), obj.getKey());
        }
    }
}
