/*
 * Picks the writer class, either given or chosen from the format type, rejecting types other than
 * CSV and TSV, and builds writers by reflection.
 */
package amazonaws.datapipeline.dataFormat;

import java.io.OutputStream;

import com.google.common.base.Throwables;

public class RecordWriterFactory {
    Class<? extends RecordWriter> recordWriterClass;
    
    RecordFormat recordFormat;
    
    public RecordWriterFactory(Class<? extends RecordWriter> writerClass, RecordFormat recordFormat) {
        this.recordWriterClass = writerClass;
        this.recordFormat = recordFormat;
    }

    public RecordWriterFactory(RecordFormat recordFormat) {
        if (recordFormat.getFormatType() == RecordFormat.FormatType.CSV) {
            this.recordWriterClass = CsvWriter.class;
        } else if (recordFormat.getFormatType() == RecordFormat.FormatType.TSV) {
            this.recordWriterClass = TsvWriter.class;
        } else {
            throw new RuntimeException("Unsupported format type, type was " + recordFormat.getFormatType());
        }
        this.recordFormat = recordFormat;
    }

    /**
     * Requires a public (OutputStream, RecordFormat) constructor. Failures, including the
     * CsvWriter check for quote and escape, reach the caller as unchecked exceptions.
     */
    public RecordWriter create(OutputStream out) {
        try {
            return recordWriterClass.getConstructor(OutputStream.class, RecordFormat.class).newInstance(out, recordFormat);

        } catch (Exception e) {
           Throwables.propagate(e);
            return null;
        }
    }
}
