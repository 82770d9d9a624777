/*
 * Reads an S3 object by downloading it to a temporary file, streaming that file and counting the
 * bytes handed out. When a read throws an IOException, open deletes the old copy, downloads the
 * object again and skips the bytes already read. The read is then retried, up to three times per
 * call. An end of stream before the object's content length also counts as an IOException, so
 * short downloads are retried the same way. close removes the temporary file and its directory.
 */
package amazonaws.datapipeline.connector.s3;

import amazonaws.datapipeline.connector.staging.S3Helper;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import private_.com.amazonaws.AmazonClientException;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.base.Throwables;
import com.google.common.io.ByteStreams;

public class RetryableS3Reader extends InputStream {
  Logger logger = Logger.getLogger(RetryableS3Reader.class);
  /**
   * Bytes returned to callers so far. open skips this many after a fresh download, and checkLength
   * compares it with the content length.
   */
  long totalRead = 0;
  FileInputStream fis;
  InputStream reader;
  private S3Path s3Path;
  private ObjectMetadata metadata;
  private S3Helper s3Helper;
  private File tempFile;
  private File tmpDir;
  private File tmpDirRoot;

  public RetryableS3Reader(S3Helper s3Helper, S3Path s3Path, File tmpDirRoot) throws
      AmazonClientException, IOException {
    this.s3Helper = s3Helper;
    this.s3Path = s3Path;
    this.tmpDirRoot = tmpDirRoot;
    // Metadata is fetched once. Its content length is the target for every reopen and for the
    // end-of-stream check.
    this.metadata = this.s3Helper.getS3Client().getObjectMetadata(s3Path.getBucket(), s3Path.getKey());
    this.open();
  }

  public void open() throws IOException {
    try {
      // Closing first deletes any earlier download and its directory before a new one is made.
      close();
      // A zero-length object needs no download. Reads then return -1, and checkLength sees 0 equal
      // to 0.
      if (this.metadata.getContentLength() == 0) {
        this.reader = new EmptyInputStream();
      }
      else {
        logger.info("RetryableS3Reader Use tmpDir root: " + this.tmpDirRoot);
        this.tmpDir = S3Helper.createTempDir(this.tmpDirRoot);
        logger.info("RetryableS3Reader Use tmpDirPath for this download: " + this.tmpDir.toString());
        this.tempFile = this.s3Helper.downloadFileFromS3(this.s3Path, this.tmpDir, this.s3Path.getLeafName());

        this.fis = new FileInputStream(this.tempFile);
        this.reader = new BufferedInputStream(this.fis);
        // A reopen resumes where the last read stopped.
        ByteStreams.skipFully(this.reader, totalRead);
      }
      logger.info("Reopening connection and advancing " + totalRead);
    }
    catch (Exception e) {
      // On any failure the partial state is released. Throwables.propagate rethrows unchecked
      // exceptions as they are and wraps checked ones, such as IOException, in a RuntimeException.
      close();
      Throwables.propagate(e);
    }
  }

  /**
   * Each resource is nulled after it is released, so a second call finds nothing left to close or
   * delete.
   */
  @Override public void close() throws IOException {
    if (this.reader != null) {
      this.reader.close();
    }

    this.reader = null;

    if (this.fis != null) {
      this.fis.close();
    }
    this.fis = null;

    if (this.tempFile != null && this.tempFile.exists()) {
      logger.info("RetryableS3Reader delete tempFile: " + this.tempFile.toString());
      this.tempFile.delete();
    }
    this.tempFile = null;

    if (this.tmpDir != null && this.tmpDir.exists()) {
      logger.info("RetryableS3Reader delete tempDir: " + this.tmpDir.toString());
      this.tmpDir.delete();
    }
    this.tmpDir = null;
  }

  @Override public int read() throws IOException {
    // Each public call allows three reopen-and-retry rounds, so up to four read attempts in total.
    return read(3);
  }

  private int read(int retries) throws IOException {
    try {
      int value = reader.read();
      if (value != -1) {
        totalRead++;
        return value;
      }
      else {
        // The EOFException from checkLength is an IOException and is caught below, so a truncated
        // download also triggers a reopen.
        return checkLength();
      }
    }
    catch (IOException e) {
      if (retries > 0) {
        // Reopening downloads the object again and skips totalRead bytes. For example, after 1000
        // bytes the new stream resumes at byte 1000.
        open();
        return read(retries - 1);
      }
      else {
        throw e;
      }
    }
  }

  /**
   * Returns -1 only when totalRead equals the content length. For example, reaching the end after
   * 800 of 1000 bytes throws.
   */
  private int checkLength() throws EOFException {
    if (metadata.getContentLength() != totalRead) {
      // fewer bytes than the object's content length were read: treat as a truncated download
      throw new EOFException("S3 didn't return the full contents of the file");
    }
    else {
      return -1;
    }
  }

  @Override public int read(byte[] b) throws IOException {
    return this.read(b, 0, b.length);
  }

  @Override public int read(byte[] b, int off, int len) throws IOException {
    return this.read(b, off, len, 3);
  }

  private int read(byte[] cbuf, int off, int len, int retries) throws IOException {
    try {
      // Uses the same retry scheme as the single-byte read. totalRead grows by each count
      // returned, so a retry after 4096 bytes skips 4096.
      int read = this.reader.read(cbuf, off, len);
      if (read == -1) {
        return checkLength();
      }
      else {
        totalRead += read;
        return read;
      }
    }
    catch (IOException ex) {
      if (retries > 0) {
        open();
        return read(cbuf, off, len, retries - 1);
      }
      throw ex;
    }
  }
}
