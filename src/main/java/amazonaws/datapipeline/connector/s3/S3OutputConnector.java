/*
 * Stages records into a local CSV file, gzipped when the data node asks for it, and uploads that
 * file to S3 when the connector is closed. The constructor fixes the local path. The first
 * writeRecord opens a CsvRecordWriter on that path. close finishes the writer, picks the S3
 * target, and uploads the file, or writes an empty object when no file was produced. It then
 * deletes the local file. The tempFile field is the shared state: it is non-null from construction
 * until close, and close does nothing once it is null.
 */
package amazonaws.datapipeline.connector.s3;

import amazonaws.datapipeline.connector.CsvRecordWriter;
import amazonaws.datapipeline.connector.OutputConnector;
import amazonaws.datapipeline.connector.Record;
import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Helper;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.io.Closeables;

/**
 * An OutputConnector class used to write activities data to S3. This is having responsibility to
 * write the {@link Record} to s3 file. Temporarly this class creates a local file, all the records
 * are written to this file and then this file gets uploaded to s3.
 *
 */
public class S3OutputConnector implements OutputConnector {

    /**
     * Progress is logged whenever the record count is a multiple of this, e.g. after record 100000
     * and after record 200000.
     */
    private static final int PRINT_AFTER_RECORDS = 100000;

    private static Logger log = Logger.getLogger(S3OutputConnector.class);

    private static final String SUFFIX = ".csv";

    /**
     * Local staging file; set in the constructor and cleared by close after the upload attempt.
     */
    private File tempFile;

    private S3DataNode node;

    private CsvRecordWriter writer;

    /**
     * Count of records handed to the writer, used for the progress logs and the commit message in
     * close.
     */
    private long records;

    private S3Helper s3Helper;

    public S3OutputConnector(@DefaultS3Helper S3Helper s3helper, S3DataNode node)
            throws IOException {
        this.node = node;
        this.s3Helper = s3helper;
        // Only the path is chosen here; the writer, and with it the file contents, comes later in
        // writeRecord.
        createTmpFile();
    }

    private CsvRecordWriter openWriter() throws IOException {
        CsvRecordWriter myWriter = new CsvRecordWriter();
        myWriter.withGzip(node.useGzip()).withLocalFile(tempFile)
                .withRecordWriterFactory(node.getRecordWriterFactory());

        return myWriter;
    }

    /**
     * Builds <tempDir>/<random UUID>.csv, plus .gz when gzip is on, under the node's temp
     * directory. When no directory is set, it lets the JVM pick a temp file named s3-*.csv, and
     * that name never gets .gz.
     */
    private void createTmpFile() throws IOException {
        // Only matters when tempFile already names a file, so that an earlier staging file is not
        // left on disk.
        if (tempFile != null && tempFile.exists()) {
            tempFile.delete();
            tempFile = null;
        }
        StringBuilder fileName = new StringBuilder();
        if (node.getTempDirPath() != null) {
            fileName.append(node.getTempDirPath());
            if (!node.getTempDirPath().endsWith(File.separator)) {
                fileName.append(File.separator);
            }

            File parent = new File(fileName.toString());
            // Creates the temp directory and any missing parents; the boolean result is ignored.
            parent.mkdirs();

            fileName.append(UUID.randomUUID().toString()).append(SUFFIX);

            if (node.useGzip()) {
                fileName.append(".gz");
            }

            tempFile = new File(fileName.toString());
        } else {
            tempFile = File.createTempFile("s3-", SUFFIX);
        }

        // File.createTempFile leaves an empty file on disk. Removing it means the file exists only
        // once the writer has written it, which close relies on to tell staged records from none.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        log.info("Staging S3 File to " + tempFile.getAbsolutePath());
    }

    @Override
    public void writeRecord(Record record) throws IOException {
        // Opened lazily, so a connector that never receives a record never creates the local file.
        if (writer == null) {
            writer = openWriter();
        }

        writer.writeRecord(record);

        records++;
        if ((records % PRINT_AFTER_RECORDS) == 0) {
            log.info("Staged Record " + records);
        }
    }

    @Override
    public void close() {
        // A second close finds tempFile null and leaves the uploaded object as it is.
        if (tempFile == null) {
            return;
        }
        // A failure finishing the writer is only logged, and the upload below still runs on
        // whatever the file holds.
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (TaskExecutionException ex) {
            log.warn("Error closing streams", ex);
        }

        S3Path s3Path;
        // With a directory path, the object key is that directory plus the local file name, e.g.
        // key out becomes out/<uuid>.csv.gz. Otherwise the node's file path is the full target.
        if (node.getDirectoryPath() == null) {
            s3Path = new S3Path(node.getFilePath());
        } else {
            String s3Key = node.getDirectoryPath().getKey();
            if (s3Key.endsWith("/")) {
                s3Key += tempFile.getName();
            } else {
                s3Key += "/" + tempFile.getName();
            }
            s3Path = new S3Path(node.getDirectoryPath().getBucket(), s3Key);
        }

        try {
            if (tempFile != null && tempFile.exists()) {
                log.info("Preparing to upload " + tempFile.length() + " bytes");
                s3Helper.uploadFileToS3(s3Path, tempFile, node.getS3EncryptionType());
                log.info("Committed " + records + " records to s3 file " + s3Path.getBucket() + "/"
                        + s3Path.getKey());
            } else {
                // Tells Closeables.close whether putObject failed. A close error is then
                // swallowed; otherwise it is raised and logged by the catch below.
                boolean threw = true;
                EmptyInputStream inputStream = new EmptyInputStream();
                try {
                    s3Helper.getS3Client().putObject(s3Path.getBucket(), s3Path.getKey(),
                            inputStream, new ObjectMetadata());
                    log.info("No records to commit " + node.getFilePath());
                    threw = false;
                } finally {
                    try {
                        Closeables.close(inputStream, threw);
                    } catch (IOException ex) {
                        log.warn("Error closing streams", ex);
                    }
                }
            }
        } finally {
            // The local file is removed after either branch, also when the upload fails, so a
            // second close() finds tempFile null.
            try {
                if (tempFile != null) {
                    tempFile.delete();
                    tempFile = null;
                }
            } catch (Exception ex) {
                log.warn("Error closing streams", ex);
            }
        }
    }

}
