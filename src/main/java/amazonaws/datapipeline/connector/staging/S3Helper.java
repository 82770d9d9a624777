/*
 * Wraps one AmazonS3 client, and a TransferManager built on it, to move task data between S3 and
 * local disk. Downloads list the keys under a prefix and map each one to a path under a local
 * directory checked by resolveLocalFile. They start every transfer before waiting on any. Uploads
 * walk a local tree and send one file at a time with bucket-owner-full-control and optional
 * AES-256 server-side encryption. Other helpers test existence, sum object sizes, delete keys and
 * read a small object as UTF-8 text. Many public methods return early on null arguments and wrap
 * failures in TaskExecutionException.
 */
package amazonaws.datapipeline.connector.staging;

import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.annotation.concurrent.ThreadSafe;

import org.apache.log4j.Logger;

import private_.com.amazonaws.AmazonServiceException;
import private_.com.amazonaws.services.datapipeline.dataNode.S3EncryptionType;
import private_.com.amazonaws.services.datapipeline.exceptions.Exceptions;
import private_.com.amazonaws.services.datapipeline.logging.LogUtils;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.AmazonS3;
import private_.com.amazonaws.services.s3.model.CannedAccessControlList;
import private_.com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import private_.com.amazonaws.services.s3.model.GetObjectRequest;
import private_.com.amazonaws.services.s3.model.ListObjectsRequest;
import private_.com.amazonaws.services.s3.model.ObjectListing;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import private_.com.amazonaws.services.s3.model.PutObjectRequest;
import private_.com.amazonaws.services.s3.model.S3Object;
import private_.com.amazonaws.services.s3.model.S3ObjectSummary;
import private_.com.amazonaws.services.s3.transfer.Download;
import private_.com.amazonaws.services.s3.transfer.TransferManager;
import private_.com.amazonaws.services.s3.transfer.Upload;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.inject.Inject;
import org.apache.commons.lang.StringUtils;

@ThreadSafe
public class S3Helper {

    private static final Logger logger = Logger.getLogger(S3Helper.class);

    /**
     * Both are assigned once in the constructor, and the TransferManager sends its transfers
     * through this same client.
     */
    private AmazonS3 s3Client;
    private TransferManager transferManager;

    /**
     * Number of counter suffixes createTempDir tries before giving up.
     */
    private static final int TEMP_DIR_ATTEMPTS = 10000;

    @Inject
    public S3Helper(@DefaultS3Client AmazonS3 s3Client) {
        this.s3Client = s3Client;
        this.transferManager = new TransferManager(this.s3Client);

    }

    /**
     * Tries names of the form <UUID without dashes>-0, -1, and so on up to -9999 inside baseDir,
     * and returns the first one mkdir creates. mkdir fails for an existing name and does not
     * create baseDir itself, so a missing baseDir ends in the IllegalStateException.
     */
    public static File createTempDir(File baseDir) {
        String baseName = UUID.randomUUID().toString().replaceAll("[^a-zA-Z0-9]+", "");
        baseName += "-";

        for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
            File tempDir = new File(baseDir, baseName + counter);
            if (tempDir.mkdir()) {
                return tempDir;
            }
        }
        throw new IllegalStateException("Failed to create directory within "
                + TEMP_DIR_ATTEMPTS + " attempts (tried " + baseName + "0 to " + baseName
                + (TEMP_DIR_ATTEMPTS - 1) + ')');
    }

    public AmazonS3 getS3Client() {
        return s3Client;
    }

    /**
     * Lists keys starting with the path's key in pages of 100, following getNextMarker until it is
     * null, and returns them in listing order. The match is a plain prefix, so key data/in also
     * returns data/input.csv. Keys ending in / are dropped, and a null path gives an empty list.
     */
    public List<S3Path> getFilePathsFromS3(S3Path path) {
        List<S3Path> paths = Lists.newArrayList();
        if (path == null) {
            return paths;
        }

        try {

            String marker = null;
            ObjectListing results;
            String prefix = path.getKey();
            do {
                ListObjectsRequest request =
                        new ListObjectsRequest().withBucketName(path.getBucket()).withMaxKeys(100)
                                .withPrefix(prefix).withMarker(marker);
                results = s3Client.listObjects(request);

                for (S3ObjectSummary object : results.getObjectSummaries()) {

                    S3Path s3Path = new S3Path(path.getBucket(), object.getKey());

                    // skip the directory entries
                    if (s3Path.toString().endsWith("/")) {
                        continue;
                    }

                    paths.add(s3Path);
                }

                marker = results.getNextMarker();
            } while (marker != null);


            return paths;

        } catch (Exception e) {
            throw new TaskExecutionException("Error while getting file listing from S3. ", e);
        }
    }

    /**
     * Resolves the target under localDirectory, creates its parent, then blocks on the transfer.
     * Any failure, including a relative path that leaves localDirectory, is wrapped in
     * TaskExecutionException, and a null argument returns null.
     */
    public File downloadFileFromS3(S3Path s3path, File localDirectory,
            String localFileRelativePathFileName) {
        if (s3path == null || localDirectory == null || localFileRelativePathFileName == null) {
            return null;
        }

        try {

            File localFile = resolveLocalFile(localDirectory, localFileRelativePathFileName);
            logger.info("Begin Downloading S3 file " + s3path.toString() + " to "
                    + localFile.getAbsolutePath());

            GetObjectRequest request = new GetObjectRequest(s3path.getBucket(), s3path.getKey());

            // The parent must exist and accept a test file before the transfer starts writing into
            // it.
            createDirectoryIfNotExists(localFile.getParentFile());

            Download download = transferManager.download(request, localFile);

            // Block until the resource is downloaded. This will throw exception if there's an error
            // downloading the resource.
            download.waitForCompletion();

            logger.info("Downloaded S3 file " + s3path.toString() + " to "
                    + localFile.getAbsolutePath());

            return localFile;
        } catch (Exception e) {
            throw new TaskExecutionException("Staging S3 file to local directory failed. "
                    + e.getMessage(), e);
        }

    }

    /**
     * Returns dir once it exists as a directory and a throwaway file can be created and deleted in
     * it. A plain file at that path, a failed mkdirs or a failed test raises
     * IllegalArgumentException, while an IOException from touch propagates.
     */
    public File createDirectoryIfNotExists(File dir) throws IOException {

        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException(String.format("Not a directory: %s", dir));
            }
        } else {
            if (!dir.mkdirs()) {
                throw new IllegalArgumentException(String.format("Cannot create %s directory", dir));
            }
        }

        // blindly make sure the directory is writable by creating a test file
        String randomName = UUID.randomUUID().toString().replaceAll("\\W", "_");
        File test = new File(dir, randomName);
        Files.touch(test);
        if (!test.exists() || !test.delete()) {
            throw new IllegalArgumentException(String.format("Cannot write to %s directory", dir));
        }

        return dir;
    }

    /**
     * Lists everything under the root prefix and hands the list to downloadFilesFromS3 with the
     * same root, so local paths mirror the keys relative to that root.
     */
    public void downloadDirectory(S3Path inputRootPath, File localDirPath) {
        if (inputRootPath == null || localDirPath == null) {
            return;
        }

        try {
            logger.info("Begin Downloading directory from S3 Path:" + inputRootPath.toString()
                    + " to " + localDirPath.toString());

            List<S3Path> s3Paths = getFilePathsFromS3(inputRootPath);

            downloadFilesFromS3(inputRootPath, localDirPath, s3Paths);

            logger.info("Completed Downloading directory from S3 Path:" + inputRootPath.toString()
                    + " to " + localDirPath.toString());
        } catch (Exception e) {
            throw new TaskExecutionException("Staging directory from S3 failed. " + e.getMessage(),
                    e);
        }
    }

    /**
     * Starts one download per key, then waits on each in turn, so the transfers overlap in the
     * TransferManager. The first wait that throws ends the method with a TaskExecutionException.
     */
    public void downloadFilesFromS3(S3Path inputRootPath, File localDirPath, List<S3Path> s3Paths) {

        if (inputRootPath == null || localDirPath == null || s3Paths == null) {
            return;
        }

        try {
            logger.info("Begin Downloading files from S3 Path:" + inputRootPath.toString() + " to "
                    + localDirPath.toString());

            List<Download> pendingDownloads = Lists.newArrayList();

            for (S3Path s3Path : s3Paths) {
                // Maps the key to a path relative to the root; resolveLocalFile later rejects
                // results that fall outside localDirPath.
                String localFileRelativePath = s3Path.getRelativePathToRoot(inputRootPath);
                logger.info("Local File Relative compared to Input Root Path:"
                        + inputRootPath.toString() + " is " + localFileRelativePath);
                // An empty relative path is the root file itself, so it is stored under its leaf
                // name directly in localDirPath.
                if (localFileRelativePath.isEmpty()) {
                    localFileRelativePath = s3Path.getLeafName();
                    logger.info("Download just the root file to the local dir. "
                            + "Updated File Relative compared to Input Root Path:"
                            + inputRootPath.toString() + " is " + localFileRelativePath);
                }

                pendingDownloads.add(beginDownloadFileFromS3(s3Path, localDirPath,
                        localFileRelativePath));
            }

            // check if all the download has completed
            for (Download download : pendingDownloads) {
                download.waitForCompletion();
            }

            logger.info("Completed Downloading files from S3 Path:" + inputRootPath.toString()
                    + " to " + localDirPath.toString());
        } catch (Exception e) {
            throw new TaskExecutionException("Staging files from S3 failed. " + e.getMessage(), e);
        }
    }

    /**
     * Uploads every file under localRootDirPath beneath the path's key. A null argument is a
     * no-op, and any failure, including a missing directory, becomes a TaskExecutionException.
     */
    public void uploadFilesToS3(S3Path s3Path, File localRootDirPath,
            S3EncryptionType s3EncryptionType) {

        if (s3Path == null || localRootDirPath == null) {
            return;
        }

        try {
            logger.info("Begin Uploading local directory:" + localRootDirPath + " to S3 "
                    + s3Path.toString());

            uploadDirectory(s3Path.getBucket(), s3Path.getKey(), localRootDirPath,
                    s3EncryptionType);

            logger.info("Completed upload of local dir " + localRootDirPath + " to "
                    + s3Path.toString());
        } catch (Exception e) {
            throw new TaskExecutionException("Staging local files to S3 failed. " + e.getMessage(),
                    e);
        }

    }

    /**
     * Same as the four-argument form with no content type, so the object metadata carries no
     * explicit type.
     */
    public void uploadFileToS3(S3Path s3Path, File file, S3EncryptionType s3EncryptionType) {
        uploadFileToS3(s3Path, file, null, s3EncryptionType);
    }

    /**
     * Starts the upload and blocks until it ends. A null path or file is a no-op, and failures are
     * rethrown with the file URI, bucket and key.
     */
    public void uploadFileToS3(S3Path s3Path, File file, String contentType,
            S3EncryptionType s3EncryptionType) {
        if (s3Path == null || file == null) {
            return;
        }

        try {
            Upload upload = beginFileUpload(s3Path, file, contentType, s3EncryptionType);

            // Safe to call even if the upload has already been completed
            upload.waitForCompletion();

            logger.info("Completed upload of local file " + file.getAbsolutePath() + " to "
                    + s3Path.toString());
        } catch (Exception e) {
            throw new TaskExecutionException("Unable to upload file:" + file.toURI()
                    + " to bucket: " + s3Path.getBucket() + " key: " + s3Path.getKey(), e);
        }
    }

    /**
     * Lists at most one key with the path's key as prefix, so the result is true when any object
     * key starts with it; e.g. a/b also matches a/bc. A 404 from S3 counts as absent, and other
     * service errors are wrapped.
     */
    public boolean exists(S3Path path) {
        try {
            ListObjectsRequest listObjectsRequest =
                    new ListObjectsRequest().withBucketName(path.getBucket()).withMaxKeys(1)
                            .withPrefix(path.getKey());
            ObjectListing result = s3Client.listObjects(listObjectsRequest);
            return result.getObjectSummaries().size() > 0;
        } catch (AmazonServiceException e) {
            if (e.getStatusCode() == 404) {
                return false;
            }
            throw new TaskExecutionException(e);

        }

    }

    /**
     * Reads the object at the URL as UTF-8, throwing when its content length exceeds maxStringSize
     * bytes. The getObject call sits outside the try, so its errors propagate directly. Errors
     * inside the try are passed, with the stream, to Exceptions.closeThrowException, and null is
     * returned only if that call returns after one.
     */
    public String getFileContents(String scriptUrl, int maxStringSize) {

        S3Path s3Path = new S3Path(scriptUrl);

        S3Object s3Object =
                s3Client.getObject(new GetObjectRequest(s3Path.getBucket(), s3Path.getKey()));
        Exception causeException = null;

        try {
            if (s3Object.getObjectMetadata().getContentLength() > maxStringSize) {
                throw new RuntimeException("The script file " + scriptUrl
                        + " may not be longer than " + maxStringSize + " bytes");
            }

            ByteArrayOutputStream outp = new ByteArrayOutputStream();

            ByteStreams.copy(s3Object.getObjectContent(), outp);

            return new String(outp.toByteArray(), Charsets.UTF_8);
        } catch (Exception e) {
            causeException = e;
        } finally {

            Exceptions.closeThrowException(s3Object.getObjectContent(), causeException);
        }

        return null;
    }

    /**
     * Deletes the exact key; failures are wrapped in TaskExecutionException.
     */
    public void deleteFile(S3Path file) {
        try {
            s3Client.deleteObject(file.getBucket(), file.getKey());
        } catch (Exception e) {
            throw new TaskExecutionException("S3 file could not be deleted. " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the objects whose keys start with the folder's key, listing again while a listing
     * is truncated.
     */
    public void deleteFolder(S3Path folderPath) {
        try {
            ObjectListing listing;
            do {
                // No marker is passed: each pass deletes what it listed, so the next listing
                // starts at the keys still left. The prefix is used as given, so folder key logs
                // also removes logs2/x.
                listing = s3Client.listObjects(folderPath.getBucket(), folderPath.getKey());
                for (S3ObjectSummary file : listing.getObjectSummaries()) {
                    s3Client.deleteObject(folderPath.getBucket(), file.getKey());
                }
            } while (listing.isTruncated());
        } catch (Exception e) {
            throw new TaskExecutionException("S3 folder could not be deleted. " + e.getMessage(), e);
        }
    }

    /**
     * Exact-key check through a metadata request. Every AmazonServiceException, not only a 404, is
     * read as absent; other exceptions propagate.
     */
    public boolean s3ObjectExists(S3Path path) {
        try {
            s3Client.getObjectMetadata(path.getBucket(), path.getKey());
        } catch (AmazonServiceException e) {
            return false;
        }

        return true;
    }

    /**
     * Sums the sizes of all objects under the key with a trailing / added, so logs covers logs/a
     * but not logs2/a. Pages of 100 are followed by marker while the listing is truncated, and a
     * null path gives 0.
     */
    public long getTotalFileSizeForDirectory(S3Path path) {

        long totalSize = 0;
        if (path == null) {
            return totalSize;
        }

        try {
            String prefix = path.getKey();

            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }


            ObjectListing results;
            ListObjectsRequest request =
                    new ListObjectsRequest().withBucketName(path.getBucket()).withMaxKeys(100)
                            .withPrefix(prefix);
            do {
                results = s3Client.listObjects(request);

                for (S3ObjectSummary object : results.getObjectSummaries()) {
                    totalSize += object.getSize();
                }

                if (!results.isTruncated()) {
                    break;
                }

                request.setMarker(results.getNextMarker());

            } while (true);


            return totalSize;

        } catch (Exception e) {
            throw new TaskExecutionException("Error while getting file listing from S3. ", e);
        }

    }

    /**
     * Content length of the single object, read from its metadata; S3 errors propagate unwrapped.
     */
    public long getTotalFileSizeForPath(S3Path filePath) {

        ObjectMetadata md =
                s3Client.getObjectMetadata(new GetObjectMetadataRequest(filePath.getBucket(),
                        filePath.getKey()));

        return md.getContentLength();
    }


    /**
     * Same steps as downloadFileFromS3, but returns the Download without waiting and leaves
     * completion to the caller. The assert runs only when assertions are enabled.
     */
    private Download beginDownloadFileFromS3(S3Path s3path, File localDirectory,
            String localFileRelativePathFileName) {
        assert (s3path != null && localDirectory != null && localFileRelativePathFileName != null);

        try {

            File localFile = resolveLocalFile(localDirectory, localFileRelativePathFileName);
            logger.info("Begin Downloading S3 file " + s3path.toString() + " to "
                    + localFile.getAbsolutePath());

            GetObjectRequest request = new GetObjectRequest(s3path.getBucket(), s3path.getKey());

            createDirectoryIfNotExists(localFile.getParentFile());

            return transferManager.download(request, localFile);
        } catch (Exception e) {
            throw new TaskExecutionException("Downloading S3 file to local directory failed. "
                    + e.getMessage(), e);
        }
    }

    /**
     * Joins the relative path onto the directory and compares canonical forms, so .. and symlinks
     * are resolved first. With base /tmp/stage, a/x.csv gives /tmp/stage/a/x.csv and passes, while
     * ../etc/x gives /tmp/etc/x and is rejected. The added separator keeps /tmp/stage2 from
     * passing as a child. An empty relative path resolves to the base itself, which is allowed.
     */
    private File resolveLocalFile(File localDirectory, String relativePath) throws IOException {
        File localFile = new File(addFileSeparator(localDirectory.getAbsolutePath(), relativePath));
        String basePath = localDirectory.getCanonicalPath();
        String targetPath = localFile.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IllegalArgumentException(String.format(
                    "Local path %s is outside of directory %s", targetPath, basePath));
        }
        return localFile;
    }

    /**
     * Joins the parts with one / between them: (/tmp/d, /a/b) and (/tmp/d/, a/b) both give
     * /tmp/d/a/b. Only one leading / of subPath is dropped, and an empty subPath returns path
     * unchanged.
     */
    private String addFileSeparator(String path, String subPath) {
        if (StringUtils.isEmpty(subPath)) {
            return path;
        }

        String returnValue = null;

        if (path.endsWith("/")) {
            returnValue = path;
        } else {
            returnValue = path + "/";
        }

        if (subPath.startsWith("/")) {
            returnValue += subPath.substring(1);
        } else {
            returnValue += subPath;
        }

        return returnValue;
    }

    private Upload beginFileUpload(S3Path s3Path, File file, String contentType,
            S3EncryptionType s3EncryptionType) {

        logger.info("Begin Upload single file to S3:" + s3Path.toString());

        PutObjectRequest request = new PutObjectRequest(s3Path.getBucket(), s3Path.getKey(), file);

        // Add permissions so the bucket owner gets access
        request.setCannedAcl(CannedAccessControlList.BucketOwnerFullControl);

        // Metadata is always attached. It carries a content type only when one is given, and the
        // AES-256 algorithm only for SERVER_SIDE_ENCRYPTION; other encryption types add nothing.
        ObjectMetadata metadata = new ObjectMetadata();

        if (!Strings.isNullOrEmpty(contentType)) {
            metadata.setContentType(contentType);
        }
        if (s3EncryptionType == S3EncryptionType.SERVER_SIDE_ENCRYPTION) {
            metadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
        }

        request.setMetadata(metadata);

        return transferManager.upload(request);
    }

    /**
     * Uploads each regular file under directory, one after another, to the prefix plus the file's
     * path relative to directory, with backslashes turned into /. E.g. directory /tmp/out has
     * length 8, and +1 for the separator gives 9; file /tmp/out/a/b.csv with prefix dest then gets
     * key dest/a/b.csv. A null or empty prefix puts keys at the bucket root. Failures are logged
     * and rethrown as RuntimeException.
     */
    private void uploadDirectory(String bucketName, String virtualDirectoryKeyPrefix,
            File directory, S3EncryptionType s3EncryptionType) {

        if (directory == null || !directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException("Must provide a common base directory for uploaded files");
        }

        try {

            if (Strings.isNullOrEmpty(virtualDirectoryKeyPrefix)) {
                virtualDirectoryKeyPrefix = "";
            } else {
                if (!virtualDirectoryKeyPrefix.endsWith("/")) {
                    virtualDirectoryKeyPrefix = virtualDirectoryKeyPrefix + "/";
                }
            }

            int startingPosition = directory.getAbsolutePath().length();

            if (!directory.getAbsolutePath().endsWith(File.separator)) {
                startingPosition++;
            }

            List<File> files = LogUtils.listFilesRec(directory);
            for (File fileToUpload : files) {
                if (fileToUpload.isFile()) {
                    String key =
                            fileToUpload.getAbsolutePath().substring(startingPosition)
                                    .replaceAll("\\\\", "/");
                    S3Path s3Path = new S3Path(bucketName, virtualDirectoryKeyPrefix + key);
                    Upload upload =
                            beginFileUpload(s3Path, fileToUpload, null, s3EncryptionType);
                    logger.info("Begin upload of file " + fileToUpload.getAbsolutePath()
                            + " to  S3 path" + s3Path.toString());

                    if (!upload.isDone()) {
                        upload.waitForCompletion();
                    }

                    logger.info("Completed upload of file " + fileToUpload.getAbsolutePath()
                            + " to  S3 path" + s3Path.toString());
                }
            }

            logger.info("Completed uploading of all files");
        } catch (Exception e) {
            logger.error(e);
            throw new RuntimeException(e);
        }
    }
}
