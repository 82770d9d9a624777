// Stand-in for the cloud SDK's S3 client: a working S3 on a local folder. The folder is the system
// property standin.s3.root (default ${java.io.tmpdir}/standin-s3); a bucket is a folder below it
// and a key a path below the bucket. Metadata the content does not carry (server-side encryption,
// MD5) is kept beside it under <root>/.standin-meta/<bucket>/<key>.properties. Endpoint and region
// change nothing; credentials are not needed.
package private_.com.amazonaws.services.s3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import private_.com.amazonaws.AmazonClientException;
import private_.com.amazonaws.AmazonServiceException;
import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.regions.Region;
import private_.com.amazonaws.services.s3.model.CopyObjectRequest;
import private_.com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import private_.com.amazonaws.services.s3.model.GetObjectRequest;
import private_.com.amazonaws.services.s3.model.ListObjectsRequest;
import private_.com.amazonaws.services.s3.model.ObjectListing;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import private_.com.amazonaws.services.s3.model.PutObjectRequest;
import private_.com.amazonaws.services.s3.model.S3Object;
import private_.com.amazonaws.services.s3.model.S3ObjectSummary;

public class AmazonS3Client implements AmazonS3 {
    private static final String META_DIR = ".standin-meta";

    private final File root;

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider, ClientConfiguration config) {
        this.root = new File(System.getProperty("standin.s3.root",
                new File(System.getProperty("java.io.tmpdir"), "standin-s3").getPath()));
    }

    @Override
    public void setEndpoint(String endpoint) {
    }

    @Override
    public void setRegion(Region region) {
    }

    @Override
    public ObjectListing listObjects(String bucketName, String prefix) {
        return listObjects(new ListObjectsRequest().withBucketName(bucketName).withPrefix(prefix));
    }

    @Override
    public ObjectListing listObjects(ListObjectsRequest request) {
        String bucket = request.getBucketName();
        Path bucketPath = existingBucket(bucket).toPath();
        String prefix = request.getPrefix() == null ? "" : request.getPrefix();
        String marker = request.getMarker();
        String delimiter = request.getDelimiter();
        int maxKeys = request.getMaxKeys() == null ? 1000 : request.getMaxKeys();

        List<String> keys = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(bucketPath)) {
            files.filter(Files::isRegularFile).forEach(
                    p -> keys.add(bucketPath.relativize(p).toString().replace(File.separatorChar, '/')));
        } catch (IOException e) {
            throw new AmazonClientException("Unable to list bucket " + bucket, e);
        }
        Collections.sort(keys);

        ObjectListing listing = new ObjectListing(bucket);
        String last = null;
        int count = 0;
        for (String key : keys) {
            if (!key.startsWith(prefix) || (marker != null && key.compareTo(marker) <= 0)) {
                continue;
            }
            // Keys with more of the delimiter after the prefix fold into one common prefix; sorted
            // keys keep each such group together.
            String commonPrefix = null;
            if (delimiter != null && !delimiter.isEmpty()) {
                int at = key.indexOf(delimiter, prefix.length());
                if (at >= 0) {
                    commonPrefix = key.substring(0, at + delimiter.length());
                    if (commonPrefix.equals(last) || (marker != null && commonPrefix.compareTo(marker) <= 0)) {
                        continue;
                    }
                }
            }
            if (count == maxKeys) {
                listing.setTruncated(true, last);
                break;
            }
            if (commonPrefix != null) {
                listing.getCommonPrefixes().add(commonPrefix);
                last = commonPrefix;
            } else {
                listing.getObjectSummaries().add(
                        new S3ObjectSummary(bucket, key, bucketPath.resolve(key).toFile().length()));
                last = key;
            }
            count++;
        }
        return listing;
    }

    @Override
    public S3Object getObject(GetObjectRequest request) {
        ObjectMetadata metadata = getObjectMetadata(request.getBucketName(), request.getKey());
        try {
            return new S3Object(new FileInputStream(objectFile(request.getBucketName(), request.getKey())),
                    metadata);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to read " + request.getKey(), e);
        }
    }

    @Override
    public ObjectMetadata getObjectMetadata(GetObjectMetadataRequest request) {
        return getObjectMetadata(request.getBucketName(), request.getKey());
    }

    @Override
    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        File file = objectFile(bucketName, key);
        if (!file.isFile()) {
            throw serviceError(404, "NoSuchKey", "The specified key does not exist: " + bucketName + "/" + key);
        }
        // Only the content length, SSE algorithm and content MD5 are filled in here, while the
        // SDK's metadata from S3 also carries the ETag, last-modified time, content type and user
        // metadata.
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(file.length());
        File metaFile = metaFile(bucketName, key);
        if (metaFile.isFile()) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(metaFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new AmazonClientException("Unable to read metadata of " + key, e);
            }
            metadata.setSSEAlgorithm(props.getProperty("sseAlgorithm"));
            metadata.setContentMD5(props.getProperty("contentMD5"));
        }
        return metadata;
    }

    @Override
    public void putObject(PutObjectRequest request) {
        ObjectMetadata metadata = request.getMetadata() == null ? new ObjectMetadata() : request.getMetadata();
        try (InputStream in = new FileInputStream(request.getFile())) {
            putObject(request.getBucketName(), request.getKey(), in, metadata);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to read " + request.getFile(), e);
        }
    }

    /**
     * The content goes to a temporary file under the metadata folder and is then moved into place, so a
     * reader never sees half an object.
     */
    @Override
    public void putObject(String bucketName, String key, InputStream input, ObjectMetadata metadata) {
        File file = objectFile(bucketName, key);
        File tmp = null;
        try {
            // Creating the parent folders also creates a missing bucket folder, so a put to an
            // unknown bucket succeeds here, where S3 answers with NoSuchBucket.
            Files.createDirectories(file.getParentFile().toPath());
            File tmpDir = new File(root, META_DIR);
            Files.createDirectories(tmpDir.toPath());
            tmp = File.createTempFile("put-", ".tmp", tmpDir);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            try (InputStream in = new DigestInputStream(input, md5);
                    OutputStream out = new FileOutputStream(tmp)) {
                in.transferTo(out);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

            Properties props = new Properties();
            // The stored MD5 is always computed from the bytes read, and only the SSE algorithm is
            // kept from the given metadata. A content MD5, content type, length or user metadata
            // passed in is ignored, whereas S3 keeps those and rejects an upload whose content
            // does not match a given MD5.
            props.setProperty("contentMD5", Base64.getEncoder().encodeToString(md5.digest()));
            if (metadata != null && metadata.getSSEAlgorithm() != null) {
                props.setProperty("sseAlgorithm", metadata.getSSEAlgorithm());
            }
            File metaFile = metaFile(bucketName, key);
            Files.createDirectories(metaFile.getParentFile().toPath());
            try (OutputStream out = new FileOutputStream(metaFile)) {
                props.store(out, null);
            }
        } catch (Exception e) {
            if (tmp != null) {
                tmp.delete();
            }
            throw new AmazonClientException("Unable to store " + bucketName + "/" + key, e);
        }
    }

    @Override
    public void copyObject(CopyObjectRequest request) {
        ObjectMetadata metadata = request.getNewObjectMetadata() != null ? request.getNewObjectMetadata()
                : getObjectMetadata(request.getSourceBucketName(), request.getSourceKey());
        S3Object source = getObject(new GetObjectRequest(request.getSourceBucketName(), request.getSourceKey()));
        try (InputStream in = source.getObjectContent()) {
            putObject(request.getDestinationBucketName(), request.getDestinationKey(), in, metadata);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to copy " + request.getSourceKey(), e);
        }
    }

    /**
     * Deleting a key that is not there is no error.
     */
    @Override
    public void deleteObject(String bucketName, String key) {
        existingBucket(bucketName);
        objectFile(bucketName, key).delete();
        metaFile(bucketName, key).delete();
    }

    private File existingBucket(String bucketName) {
        File dir = bucketDir(bucketName);
        if (!dir.isDirectory()) {
            throw serviceError(404, "NoSuchBucket", "The specified bucket does not exist: " + bucketName);
        }
        return dir;
    }

    /**
     * A bucket is one folder name directly below the root; names starting with "." are not buckets.
     */
    private File bucketDir(String bucketName) {
        // This is looser than S3, which wants 3 to 63 lowercase letters, digits, dots and hyphens.
        // Only empty names, names that start with a dot and names that hold a slash are refused
        // here.
        if (bucketName == null || bucketName.isEmpty() || bucketName.startsWith(".")
                || bucketName.contains("/") || bucketName.contains(File.separator)) {
            throw serviceError(400, "InvalidBucketName", "The specified bucket is not valid: " + bucketName);
        }
        return new File(root, bucketName);
    }

    /**
     * A key must name a path inside its bucket folder.
     */
    private File objectFile(String bucketName, String key) {
        Path bucketPath = bucketDir(bucketName).toPath().normalize();
        // Unlike S3, where a key is any string, keys act as file paths here. "a/./b", "a//b" and
        // "a/b" name one object, a trailing slash is dropped, and keys "a" and "a/b" cannot both
        // exist, since one file cannot also be a folder.
        Path path = bucketPath.resolve(key == null ? "" : key).normalize();
        if (!path.startsWith(bucketPath) || path.equals(bucketPath)) {
            throw serviceError(400, "InvalidArgument", "The specified key is not valid: " + key);
        }
        return path.toFile();
    }

    private File metaFile(String bucketName, String key) {
        objectFile(bucketName, key);
        return new File(new File(new File(root, META_DIR), bucketName), key + ".properties");
    }

    private static AmazonServiceException serviceError(int statusCode, String errorCode, String message) {
        AmazonServiceException e = new AmazonServiceException(message);
        e.setStatusCode(statusCode);
        e.setErrorCode(errorCode);
        e.setServiceName("S3 stand-in");
        return e;
    }
}
