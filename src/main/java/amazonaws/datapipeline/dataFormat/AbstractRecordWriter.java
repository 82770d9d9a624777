/*
 * Writes records as delimited text. The constructor rejects a format with a null column or record
 * separator. writeRecord writes each field through the subclass's escape, puts the column
 * separator between fields and ends with the record separator. With "," and "\n", and an escape
 * that leaves the values unchanged, fields a and b become "a,b\n".
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;
import amazonaws.datapipeline.connector.Record;

import java.io.IOException;
import java.io.OutputStream;

import com.google.common.base.Throwables;

/**
 * This is a abstract representation of a record writer.
 */
public abstract class AbstractRecordWriter implements RecordWriter {

    protected OutputStream out;
    protected RecordFormat recordFormat;

    AbstractRecordWriter(OutputStream out, RecordFormat recordFormat) {
        this.out = out;
        this.recordFormat = recordFormat;
        if (recordFormat.columnSeparator == null) {
            throw new RuntimeException("Column separator cannot be null");
        }
        if (recordFormat.recordSeparator == null) {
            throw new RuntimeException("Record separator cannot be null");
        }
    }

    @Override
    public void writeRecord(Record record) {
        try {
            boolean first = true;
            // A record with no fields is rejected. The exception passes through the catch below
            // unchanged because it is already unchecked.
            if (record.getFieldValues().size() == 0) {
                throw new RuntimeException("Invalid record: records must have at least one value");
            }
            for (ByteArray value : record.getFieldValues()) {
                if (first) {
                    first = false;
                } else {
                    out.write(recordFormat.columnSeparator);
                }
                // Every field, including the first, goes through escape before its bytes are
                // written.
                out.write(escape(value).getBytes());
            }
            out.write(recordFormat.recordSeparator);
        } catch (Exception e) {
            // IOExceptions from the stream are rethrown unchecked, so writeRecord declares no
            // checked exception.
            Throwables.propagate(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the stream this writer was given; the writer does not add a trailing separator.
        out.close();
    }

    /**
     * Escapes a field value before it is written.
     */
    public abstract ByteArray escape(ByteArray value);
}
