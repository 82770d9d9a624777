/*
 * Copies every record of a wrapped input connector into a new local CSV file, then serves records
 * back from that file. run does the copy and sets the finished flag only after all records were
 * written and the writer closed. readRecord throws until then, and on its first call opens the
 * file through a lazily built CSV reader. So run must have completed before anything is read, and
 * a failed copy leaves reads refused.
 */
package amazonaws.datapipeline.inputfilters;

import amazonaws.datapipeline.connector.CsvRecordReader;
import amazonaws.datapipeline.connector.CsvRecordWriter;
import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.Record;
import amazonaws.datapipeline.dataFormat.CsvReader;
import amazonaws.datapipeline.dataFormat.CsvWriter;
import amazonaws.datapipeline.dataFormat.RecordFormat;
import amazonaws.datapipeline.dataFormat.RecordReaderFactory;
import amazonaws.datapipeline.dataFormat.RecordWriterFactory;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stages a reader into a local file so that it can be read.
 */
public class StageLocally extends FilteredInputConnector implements Runnable {

    private File localFile;
    private CsvRecordReader recordReader;
    /**
     * Volatile so a reader on another thread sees the flag that run sets.
     */
    private volatile boolean finished;

    public StageLocally(InputConnector input, File localFile) {
        super(input);
        this.localFile = localFile;
        // Directories are made before the existence check, so they stay even when an existing file
        // is rejected.
        localFile.getParentFile().mkdirs();
        if (localFile.exists()) {
            throw new IllegalArgumentException("File cannot already exist");
        }
    }

    @Override
    public Record readRecord() {
        if (!finished) {
            throw new IllegalStateException(
                    "Trying to read from a local file that isn't finished yet");
        }
        return getRecordReader().readRecord();
    }

    private CsvRecordReader getRecordReader() {
        // Built once and kept, so each call continues from the previous record rather than
        // reopening the file.
        if (recordReader == null) {
            try {
                RecordReaderFactory factory = new RecordReaderFactory(CsvReader.class,getDefaultRecordFormat());
                recordReader = new CsvRecordReader();
                recordReader.addInput(new FileInputStream(localFile),factory);
            } catch (FileNotFoundException e) {
                throw new TaskExecutionException(e);
            }
        }
        return recordReader;
    }

    @Override
    public void run() {
        try {
            RecordWriterFactory factory = new RecordWriterFactory(CsvWriter.class,getDefaultRecordFormat());
            
            CsvRecordWriter csvOut = new CsvRecordWriter();
            csvOut.withLocalFile(localFile).withRecordWriterFactory(factory);

            Record record;
            try {
                while ((record = getConnector().readRecord()) != null) {
                    csvOut.writeRecord(record);
                }
            } finally {
                // Closed even when reading or writing fails; the exception then skips setting the
                // flag below.
                csvOut.close();
            }

        } catch (IOException ex) {
            throw new TaskExecutionException(ex);
        }
        finished = true;
    }
    
    private RecordFormat getDefaultRecordFormat() {
        return RecordFormat.CSV;
    }

    public File getFile() {
        return localFile;
    }
}
