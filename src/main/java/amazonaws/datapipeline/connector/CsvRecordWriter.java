/*
 * The with-setters must all be called before the first record, because open() reads them once. It
 * builds the stream on the first write or on close and keeps it in writer for every later call.
 */
package amazonaws.datapipeline.connector;

import amazonaws.datapipeline.dataFormat.RecordWriter;
import amazonaws.datapipeline.dataFormat.RecordWriterFactory;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes records to a local file through a writer its factory makes, gzip-compressed when asked.
 * The file is created on the first record, or by close when no record came, so a closed writer
 * always leaves a file behind.
 */
public class CsvRecordWriter {
    private boolean gzip;
    private File localFile;
    private RecordWriterFactory factory;
    private RecordWriter writer;

    public CsvRecordWriter withGzip(boolean gzip) {
        this.gzip = gzip;
        return this;
    }

    public CsvRecordWriter withLocalFile(File localFile) {
        this.localFile = localFile;
        return this;
    }

    public CsvRecordWriter withRecordWriterFactory(RecordWriterFactory factory) {
        this.factory = factory;
        return this;
    }

    public void writeRecord(Record record) throws IOException {
        // The first call opens the file, and FileOutputStream truncates any file already at
        // localFile.
        open().writeRecord(record);
    }

    /**
     * Closing finishes the gzip stream, so a compressed file is complete only after this.
     */
    public void close() {
        try {
            // Going through open first means a writer that got no records still creates the file
            // before closing it.
            open().close();
        } catch (IOException e) {
            throw new TaskExecutionException("Error closing " + localFile, e);
        }
    }

    private RecordWriter open() throws IOException {
        // The streams nest as file, then gzip, then buffer, so buffered bytes are compressed on
        // their way to the file. A file that cannot be opened surfaces from the first write, or
        // from close as a TaskExecutionException.
        if (writer == null) {
            OutputStream out = new FileOutputStream(localFile);
            if (gzip) {
                out = new GZIPOutputStream(out);
            }
            writer = factory.create(new BufferedOutputStream(out));
        }
        return writer;
    }
}
