/*
 * Picks the reader class, either given or chosen from the format type (CSV or TSV, anything else
 * throws), and builds readers of it by reflection.
 */
package amazonaws.datapipeline.dataFormat;

import java.io.DataInput;
import java.io.InputStream;

import com.google.common.base.Throwables;

public class RecordReaderFactory {
    
    Class<? extends RecordReader> recordReaderClass;
    
    RecordFormat recordFormat;
    
    public RecordReaderFactory(Class<? extends RecordReader> readerClass, RecordFormat recordFormat) {
        this.recordReaderClass = readerClass;
        this.recordFormat = recordFormat;
    }

    public RecordReaderFactory(RecordFormat recordFormat) {
        if (recordFormat.getFormatType() == RecordFormat.FormatType.CSV) {
            this.recordReaderClass = CsvReader.class;
        } else if (recordFormat.getFormatType() == RecordFormat.FormatType.TSV) {
            this.recordReaderClass = TsvReader.class;
        } else {
            throw new RuntimeException("Unsupported record format type was " + recordFormat.getFormatType());
        }
        this.recordFormat = recordFormat;
    }

    /**
     * getConstructor finds only a public (InputStream, RecordFormat) constructor. A missing
     * constructor, or an exception thrown inside it such as CsvReader's validation, reaches the
     * caller wrapped as an unchecked exception.
     */
    public RecordReader create(InputStream in) {
        try {
            return recordReaderClass.getConstructor(InputStream.class, RecordFormat.class).newInstance(in, recordFormat);

        } catch (Exception e) {
            Throwables.propagate(e);
            return null;
        }
    }

    /**
     * Needs a public (DataInput, RecordFormat) constructor on the chosen class; otherwise
     * NoSuchMethodException is rethrown unchecked.
     */
    public RecordReader createFromDataInput(DataInput in) {
        try {
            return recordReaderClass.getConstructor(DataInput.class, RecordFormat.class).newInstance(in, recordFormat);

        } catch (Exception e) {
            Throwables.propagate(e);
            return null;
        }
    }
}
