/*
 * Copies one S3 object described by an S3CopyEntry, as a Runnable. run first reads input and
 * output metadata and skips the work when the MD5 and encryption already match. Otherwise it
 * downloads inputs over 5 GiB into a fresh temp directory and uploads them again through S3Helper,
 * and copies smaller ones with a CopyObject request. The copied flag, read through isCopied, turns
 * true only on a skip or a finished copy. Any failure is logged and rethrown as a
 * RuntimeException, and the finally block removes the temp files.
 */
package amazonaws.datapipeline.activity.copy.helpers;

import amazonaws.datapipeline.connector.staging.S3Helper;

import java.io.File;

import org.apache.log4j.Logger;

import private_.com.amazonaws.AmazonServiceException;
import private_.com.amazonaws.services.datapipeline.dataNode.S3EncryptionType;
import private_.com.amazonaws.services.s3.model.CopyObjectRequest;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;

public class UploadToS3Task implements Runnable {

    private static Logger logger = Logger.getLogger(UploadToS3Task.class);
    /**
     * 5 * 1024^3 = 5,368,709,120 bytes; only inputs strictly larger take the download-and-upload
     * path, so an input of exactly this size still uses CopyObject.
     */
    private static final long fiveGb = 5L * 1024 * 1024 * 1024;
    
    S3CopyEntry entry;
    /**
     * Stays false when run throws, so a caller can tell which entries did not complete.
     */
    boolean copied = false;
    S3Helper s3Helper;
    /**
     * Parent under which each large-file copy creates its own temp directory.
     */
    private File tmpDirRoot;

    public  UploadToS3Task(S3CopyEntry entry, S3Helper s3Helper, File tmpDirRoot) {
        this.entry = entry;
        this.s3Helper = s3Helper;
        this.tmpDirRoot = tmpDirRoot;
    }

    @Override
    public void run() {
        // Declared outside the try so the finally block can remove whatever was created, even
        // after a failure.
        File tempFile = null;
        File tmpDir = null;
        try {
            ObjectMetadata inputMetadata = null, outputMetadata = null;
            try {
                inputMetadata = s3Helper.getS3Client().getObjectMetadata(entry.inputFile.getBucket(), entry.inputFile.getKey());
                // A missing output object makes this lookup throw AmazonServiceException;
                // inputMetadata is already set by then, so the size test below still sees the real
                // input length.
                outputMetadata = s3Helper.getS3Client().getObjectMetadata(entry.outputFile.getBucket(), entry.outputFile.getKey());

                // Skip only when both MD5 values are present and equal, and the output already has
                // the encryption a copy would give it: server-side encryption when it is asked
                // for, else the same algorithm as the input, or none when neither has one.
                if (inputMetadata != null && outputMetadata != null
                        && outputMetadata.getContentMD5() != null
                        && outputMetadata.getContentMD5().equals(inputMetadata.getContentMD5())
                        && (entry.outputFileS3EncryptionType == S3EncryptionType.SERVER_SIDE_ENCRYPTION
                                ? ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION.equals(outputMetadata.getSSEAlgorithm())
                                : isEncryptionSame(inputMetadata,outputMetadata))) {

                    logger.info("Output file already exists and has same md5sum & encryption as input, skipping.\n");
                    // A skip counts as success for isCopied.
                    copied = true;
                    return;
                }

            } catch (AmazonServiceException e) {
                // A failed lookup only means the skip test cannot apply, so the copy goes ahead
                // instead of failing.
                logger.info("Wasn't able to find metadata for input and output, proceeding to copy\n");
            }
            logger.info("Copying " + entry.inputFile  + " to " + entry.outputFile);

            // Large files are downloaded to a local temp directory and uploaded again instead of using CopyObject
            if(inputMetadata != null && inputMetadata.getContentLength() > fiveGb) {
                logger.info("Input file size is greater than 5GB, so download & upload to copy from " + entry.inputFile  + " to " + entry.outputFile);
                
                // a fresh temp directory under tmpDirRoot holds the downloaded file until it is uploaded
                logger.info("UploadToS3Task Use tmpDir root " + tmpDirRoot.toString());
                // A new directory for each run keeps this download apart from other files under
                // tmpDirRoot and leaves one directory for the finally block to delete.
                tmpDir = S3Helper.createTempDir(tmpDirRoot);
                logger.info("UploadToS3Task Use tmpDirPath for this download: " + tmpDir.toString());
                
                // The local file keeps the input's leaf name; the upload then applies the
                // requested encryption type.
                tempFile = s3Helper.downloadFileFromS3(entry.inputFile, tmpDir, entry.inputFile.getLeafName());
                logger.info("Completed downloading " + entry.inputFile  + " to " + tempFile.getPath());

                s3Helper.uploadFileToS3(entry.outputFile, tempFile, entry.outputFileS3EncryptionType);
                logger.info("Completed uploading " + tempFile.getPath() + " to " + entry.outputFile);

            }
            else {
                // Also reached when the input lookup failed and inputMetadata is null, whatever
                // the real size.
                logger.info("Input file size is less than 5GB, so use S3 CopyObject to copy from " + entry.inputFile  + " to " + entry.outputFile);
                CopyObjectRequest request = new CopyObjectRequest(
                            entry.inputFile.getBucket(), entry.inputFile.getKey(),
                            entry.outputFile.getBucket(), entry.outputFile.getKey());

                // Only server-side encryption sets new metadata on the request; other types send
                // none.
                if (entry.outputFileS3EncryptionType == S3EncryptionType.SERVER_SIDE_ENCRYPTION) {
                    ObjectMetadata objectMetadata = new ObjectMetadata();
                    objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
                    request.setNewObjectMetadata(objectMetadata);
                }
                s3Helper.getS3Client().copyObject(request);
            }

            logger.info("Done copying " + entry.inputFile  + " to " + entry.outputFile);
            copied = true;

        } catch (Exception e) {
            logger.error("Failed copying " + entry.inputFile  + " to " + entry.outputFile, e);
            // Wraps any failure, including download or upload errors, with both paths; copied
            // stays false.
            throw new RuntimeException(String.format("Unable to copy %s to %s", entry.inputFile, entry.outputFile), e);
        }
        finally{
            if(tempFile != null && tempFile.exists()){
                logger.info("UploadToS3Task delete tempFile: " + tempFile.toString());
                tempFile.delete();
            }

            // delete tempDir since we are using this one for download & upload
            if(tmpDir != null && tmpDir.exists()){
                logger.info("UploadToS3Task delete tempDir: " + tmpDir.toString());
                // File.delete removes only an empty directory, which is why tempFile is deleted
                // first; neither delete's result is checked.
                tmpDir.delete();
            }

        }
    }

    public boolean isCopied() {
        return this.copied;
    }

    /**
     * Two objects match when neither has an SSE algorithm or both report the same one: null/null
     * gives true and AES256/null gives false. Null metadata on either side gives false.
     */
    private static boolean isEncryptionSame(ObjectMetadata inputMetadata, ObjectMetadata outputMetadata) {

        if(inputMetadata != null && outputMetadata != null)  {
            String inputFileSSEAlgorithm = inputMetadata.getSSEAlgorithm();
            String outputFileSSEAlgorithm = outputMetadata.getSSEAlgorithm();
            if (inputFileSSEAlgorithm == null)
                return outputFileSSEAlgorithm == null;
            else return inputFileSSEAlgorithm.equals(outputFileSSEAlgorithm);

        }
        return false;
    }
}
