package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.Record;

import java.io.Closeable;

/**
 * Handle the writing of a record of data to a stream
 */
public interface RecordWriter extends Closeable {

    /**
     * RecordWriterFactory builds writers reflectively, so implementations need a public
     * (OutputStream, RecordFormat) constructor.
     */
    public void writeRecord(Record record);

}
