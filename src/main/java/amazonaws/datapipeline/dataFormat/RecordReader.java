package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.Record;

import java.io.Closeable;

/**
 * Parse the stream of byte data into records
 */
public interface RecordReader extends Closeable {

    /**
     * RecordReaderFactory builds readers reflectively, so implementations need a public
     * (InputStream, RecordFormat) constructor.
     */
    public Record readRecord();
    
}
