/*
 * Splits TSV input into fields, with the same end-of-record null and emptyField handling as
 * CsvReader. There is no quoting; instead the escape byte makes the next byte literal. End of
 * input ends a field without error, and trimLastField leaves carriage returns in place.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.google.common.base.Throwables;

public class TsvReader extends AbstractRecordReader {

    public TsvReader(InputStream in, RecordFormat recordFormat) {
        super(in, recordFormat);
    }

    @Override
    public byte[] readNextField() {
        try {
            if (currChar == -1 || currChar == recordFormat.recordSeparator) {
                if (emptyField) {
                    emptyField = false;
                    return new byte[0];
                } else {
                    read();
                    return null;
                }
            }

            emptyField = false;

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while (currChar != recordFormat.getRecordSeparator() && 
                currChar != recordFormat.getColumnSeparator() && 
                currChar != -1) {
                // The escaped byte is kept even if it is a separator, so backslash then tab yields
                // a tab inside the field. An escape as the very last byte is dropped.
                if (currChar == recordFormat.getEscapeCharacter()) {
                    // An escape character at the very end of the input has nothing to escape.
                    if (read() == -1) {
                        break;
                    }
                }
                buf.write(currChar);
                read();
            }

            // A column separator followed by the record separator or end of input means an empty
            // last field is still to come.
            if (currChar == recordFormat.getColumnSeparator()) {
                read();
                if (currChar == recordFormat.getRecordSeparator() || currChar == -1) {
                    emptyField = true;
                }
            }
            return buf.toByteArray();
        } catch (Exception e) {
            Throwables.propagate(e);
            return null;
        }
    }

    @Override
    public void trimLastField(ByteArray fieldValue) {
        // do nothing
    }
}
