/*
 * Reads records from the S3 files of an S3DataNode through one shared CsvRecordReader. setDataNode
 * lists the files under the node's directory or file path and opens the first batch. readRecord
 * opens further files one batch at a time whenever the reader returns null. Each file is read
 * through RetryableS3Reader and gunzipped when the node asks for it.
 */
package amazonaws.datapipeline.connector.s3;

import amazonaws.datapipeline.connector.CsvRecordReader;
import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.Record;
import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.exceptions.Exceptions;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

public class S3InputConnector implements InputConnector {

  private static final Logger LOG = Logger.getLogger(S3InputConnector.class);
  
  @Inject
  private CsvRecordReader reader;
  private S3DataNode node;
  private List<S3Path> s3Files = Lists.newArrayList();
  /**
   * Position in s3Files of the next file to open.
   */
  private int index = 0;
  /**
   * Number of files opened per batch. With 1, files are opened one at a time.
   */
  final int MAX_CONNECTIONS = 1;
  private S3Helper s3Helper;

  @Inject
  private S3InputConnector(@DefaultS3Helper S3Helper helper) {
    this.s3Helper = helper;
  }

  public void setDataNode(S3DataNode node) throws IOException {
    this.node = node;

    // The directory path wins when both are set.
    S3Path path = node.getDirectoryPath() == null ? node.getFilePath() : node.getDirectoryPath();
    this.s3Files = this.s3Helper.getFilePathsFromS3(path);

    LOG.debug("Found S3 files: " + s3Files);
    getNextBatch();
  }

  public S3InputConnector withDataNode(S3DataNode node) throws IOException {
    setDataNode(node);
    return this;
  }

  protected CsvRecordReader getReader() {
    return reader;
  }

  private void getNextBatch() throws IOException {
    LOG.debug("S3InputConnector Next Batch: " + index);
    // The limit is the smaller of index + MAX_CONNECTIONS and the file count. For example, at
    // index 2 of 3 files, only file 2 is opened.
    int limit = index + MAX_CONNECTIONS > s3Files.size() ? s3Files.size() : index + MAX_CONNECTIONS;
    while (index < limit) {
      InputStream in = new RetryableS3Reader(this.s3Helper, s3Files.get(index), this.node.getTempDir());
      // Decompression wraps the retrying reader, so retries work on the compressed bytes.
      if (node.useGzip()) {
        in = new GZIPInputStream(in);
      }
      reader.addInput(in, node.getRecordReaderFactory());
      index++;
    }
  }

  @Override
  public Record readRecord() {
    Record rec = getReader().readRecord();
    if (rec == null) {
      int totalFiles = s3Files.size();
      // Keeps opening files until one yields a record, so empty files are skipped. Null is
      // returned only once every file has been opened and the reader still returns null.
      while (rec == null && index < totalFiles){
        try {
          getNextBatch();
          rec = getReader().readRecord();
        } catch (IOException e) {
          // getNextBatch throws before index advances, so this names the file that failed to open.
          LOG.error("Error reading record from " + s3Files.get(index), e);
          throw new TaskExecutionException("Error reading record",
              Exceptions.closeReturnException(node, e));
        }
      }
    }
    return rec;
  }

  @Override
  public void close() {
    // Closes the shared reader, which holds every stream added by getNextBatch.
    getReader().close();
  }

}
