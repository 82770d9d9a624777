/*
 * Describes S3 data as a pipeline node: either a single object (path or filePath) or a directory
 * prefix (directoryPath), with compression, data format, manifest path and encryption type. It
 * builds the input connector through the Guice injector and the output connector around an
 * injected S3Helper. It picks CSV or TSV reader and writer classes from the data format. exists
 * checks the object or prefix with an S3 client, which is built lazily from the node's credentials
 * unless the constructor was given one.
 */
package amazonaws.datapipeline.connector.s3;

import amazonaws.datapipeline.connector.AbstractDataNode;
import amazonaws.datapipeline.connector.DataInterval;
import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.connector.dataformat.AbstractDataFormat;
import amazonaws.datapipeline.connector.dataformat.Custom;
import amazonaws.datapipeline.connector.dataformat.TSV;
import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.dataFormat.CsvReader;
import amazonaws.datapipeline.dataFormat.CsvWriter;
import amazonaws.datapipeline.dataFormat.RecordFormat;
import amazonaws.datapipeline.dataFormat.RecordReaderFactory;
import amazonaws.datapipeline.dataFormat.RecordWriterFactory;
import amazonaws.datapipeline.dataFormat.TsvReader;
import amazonaws.datapipeline.dataFormat.TsvWriter;
import amazonaws.datapipeline.taskrunner.DirectoryModule;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

import private_.com.amazonaws.AmazonServiceException;
import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.services.datapipeline.dataNode.S3EncryptionType;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.AmazonS3;
import private_.com.amazonaws.services.s3.AmazonS3Client;
import private_.com.amazonaws.services.s3.model.ListObjectsRequest;
import private_.com.amazonaws.services.s3.model.ObjectListing;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import private_.com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.inject.Inject;
import com.google.inject.Injector;

@DataPipelineObject(id = "S3DataNode")
public class S3DataNode extends AbstractDataNode {
  private static Logger log = Logger.getLogger(S3DataNode.class);

  /**
   * path and filePath both name one object. getFilePath prefers filePath, while exists checks path
   * first.
   */
  @Property
  private S3Path path;
  @Property
  private S3Path filePath;
  @Property
  private S3Path directoryPath;
  @Property
  private String compression;
  @Property
  private AbstractDataFormat dataFormat;
  @Property
  private S3Path manifestFilePath;
  @Property
  String s3EncryptionType;

  /**
   * Used to build both connectors. The five-argument constructor does not set it, so those calls
   * need an injected instance.
   */
  @Inject
  private Injector injector;

  /**
   * Scratch directory that RetryableS3Reader downloads into, reached through getTempDir.
   */
  @Inject
  @DirectoryModule.TempDirectory
  private File tmpDir;

  /**
   * Built lazily by getS3Client unless it was passed to the constructor.
   */
  private AmazonS3 s3client;

  @Inject
  protected S3DataNode() {
    super();
  }

  /**
   * Lets a caller supply its own S3 client, which getS3Client then uses instead of building one.
   * path stays null here.
   */
  public S3DataNode(S3Path directoryPath, S3Path filePath, String compression,
                    DataInterval interval, AmazonS3 client) {
    super(null, null, interval);
    this.directoryPath = directoryPath;
    this.filePath = filePath;
    this.compression = compression;
    this.s3client = client;
  }

  @Override public InputConnector getInputConnector() {
    try {
      // The IOException comes from withDataNode, which lists the S3 files and opens the first one.
      // It is rethrown unchecked.
      return injector.getInstance(S3InputConnector.class).withDataNode(this);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override public S3OutputConnector getOutputConnector() {
    try {
      // A checked IOException from the connector constructor is wrapped in a RuntimeException.
      return new S3OutputConnector(injector.getInstance(S3Helper.class), this);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public S3Path getManifestPath() {
    return manifestFilePath;
  }

  public void setManifestPath(S3Path manifestFilePath) {
    this.manifestFilePath = manifestFilePath;
  }

  public String getTempDirPath() {
    return tmpDir.getAbsolutePath();
  }

  public File getTempDir() {
    return tmpDir;
  }

  public AbstractDataFormat getDataFormat() {
    return dataFormat;
  }

  public void setDataFormat(AbstractDataFormat dataFormat) {
    this.dataFormat = dataFormat;
  }

  public S3Path getDirectoryPath() {
    return directoryPath;
  }

  public S3Path getFilePath() {
    return filePath == null ? path : filePath;
  }

  public String getCompression() {
    return compression;
  }

  /**
   * Matches gzip or gz in any letter case. Anything else, including null, means no gzip.
   */
  public boolean useGzip() {
    return "gzip".equalsIgnoreCase(compression) ||
           "gz".equalsIgnoreCase(compression);
  }

  @Override
  public boolean exists() {
    try {
      // Only the first non-null of path, filePath and directoryPath is checked.
      if (path != null) {
        log.info("Verifying s3 path " + path + " exists");
        ObjectMetadata metadata = getS3Client().getObjectMetadata(path.getBucket(), path.getKey());
        // A missing object is reported through the 404 branch of the catch below.
        return metadata != null;
      } else if (filePath != null) {
        log.info("Verifying s3 path " + filePath + " exists");
        ObjectMetadata metadata = getS3Client().getObjectMetadata(filePath.getBucket(),
                                                                  filePath.getKey());
        return metadata != null;
      } else if (directoryPath != null) {
        log.info("Verifying s3 path " + directoryPath + " exists");

        String key = directoryPath.getKey();
        // The trailing slash limits the prefix to entries inside the directory, so "logs" does not
        // also match "logs-old/a".
        if (!key.endsWith("/")) {
          key = key + "/";
        }

        // With the delimiter, deeper keys are grouped into common prefixes. Only the first page of
        // the listing is examined.
        ObjectListing listing = getS3Client().listObjects(
            new ListObjectsRequest()
                .withBucketName(directoryPath.getBucket())
                .withPrefix(key)
                .withDelimiter("/"));

        for (S3ObjectSummary objSummary : listing.getObjectSummaries()) {
          // A key equal to the prefix is the directory's own marker object and does not count as
          // content. For "logs/", a listing holding only "logs/" returns false, while "logs/a"
          // returns true.
          if (!objSummary.getKey().equals(key)) {
            return true;
          }
        }
        for (String dir : listing.getCommonPrefixes()) {
          if (!dir.equals(key)) {
            return true;
          }
        }
        return false;
      }
      // Reached only when none of the three paths is set.
      throw new RuntimeException(
          "S3DataNode should contain at least one of: path, filePath or directoryPath");
    } catch (AmazonServiceException ex) {
      // Not found maps to false; any other service error propagates.
      if (ex.getStatusCode() == 404) {
        return false;
      }
      throw ex;
    }
  }

  public void setDirectoryPath(S3Path directoryPath) {
    this.directoryPath = directoryPath;
  }

  public S3Path getPath() {
    return path;
  }

  public void setPath(S3Path path) {
    this.path = path;
  }

  public void setFilePath(S3Path filePath) {
    this.filePath = filePath;
  }

  public void setCompression(String compression) {
    this.compression = compression;
  }

  public RecordFormat getRecordFormat() {
    if (dataFormat == null) {
      // Without a data format, the node reads and writes CSV.
      return RecordFormat.CSV;
    }
    else {
      return dataFormat.getRecordFormat(useGzip());
    }
  }

  public RecordWriterFactory getRecordWriterFactory() {
    // TSV and Custom (a TSV record format) select the TSV classes. Any other format, including
    // none, uses the CSV ones.
    if (dataFormat instanceof TSV || dataFormat instanceof Custom) {
      return new RecordWriterFactory(TsvWriter.class, getRecordFormat());
    }
    else {
      return new RecordWriterFactory(CsvWriter.class, getRecordFormat());
    }
  }

  public RecordReaderFactory getRecordReaderFactory() {
    // Follows the same rule as the writer factory: TSV or Custom selects TsvReader, and everything
    // else selects CsvReader.
    if (dataFormat instanceof TSV || dataFormat instanceof Custom) {
      return new RecordReaderFactory(TsvReader.class, getRecordFormat());
    }
    else {
      return new RecordReaderFactory(CsvReader.class, getRecordFormat());
    }
  }

  public S3EncryptionType getS3EncryptionType() {
    // An unset value means server-side encryption.
    if (s3EncryptionType == null) {
      return S3EncryptionType.SERVER_SIDE_ENCRYPTION;
    }
    try {
      // The value must match an enum constant name exactly. A difference in case or an unknown
      // name becomes the error below.
      return S3EncryptionType.valueOf(s3EncryptionType);
    } catch (RuntimeException e) {
      throw new RuntimeException(
          "s3EncryptionType '" + s3EncryptionType + "' is not valid");
    }
  }

  private AmazonS3 getS3Client() {
    if (this.s3client == null) {
      // Credentials come from the superclass. A null provider fails the task before a client is
      // built.
      AWSCredentialsProvider credentials = getCredentialsProvider();
      if (credentials == null) {
        throw new TaskExecutionException("No credentials found!", null);
      }
      // Disables SDK retries and sets a five-minute socket timeout, which is 300000 ms after the
      // int cast.
      ClientConfiguration config = new ClientConfiguration()
          .withMaxErrorRetry(0)
          .withSocketTimeout((int) Duration.standardMinutes(5).getMillis());
      // Cached in the field, so later calls share the same client.
      this.s3client = new AmazonS3Client(credentials, config);
    }
    return this.s3client;
  }
}
