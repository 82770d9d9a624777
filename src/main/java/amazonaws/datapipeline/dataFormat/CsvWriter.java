/*
 * Writes CSV fields, quoting a field only when it holds a separator, quote or escape byte, and
 * requires both quote and escape to be set.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import com.google.common.base.Throwables;

public class CsvWriter extends AbstractRecordWriter {

    public CsvWriter(OutputStream out, RecordFormat recordFormat) {
        super(out, recordFormat);
        if (recordFormat.quoteCharacter == null) {
            throw new RuntimeException("Quote character must be defined in record format");
        }
        if (recordFormat.escapeCharacter == null) {
            throw new RuntimeException("Escape character must be defined in record format");
        }
    }

    /**
     * Null becomes the two bytes backslash and n, and a field with no special byte is returned as
     * the same object. Otherwise each quote or escape byte gets an escape prefix inside
     * surrounding quotes, so with the CSV preset say "hi" becomes "say ""hi""".
     */
    @Override
    public ByteArray escape(ByteArray s) {
        try {
            if (s.isNull()) {
                return new ByteArray("\\n".getBytes());
            }

            if (!containsSpecialCharacter(s)) {
                return s;
            }

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(recordFormat.quoteCharacter);

            byte[] bytes = s.getBytes();
            for (int i = 0; i < bytes.length; i++) {
                // Bytes are sign-extended, so a byte of 0x80 or above is negative and never
                // matches a separator.
                int c = bytes[i];
                if (c == recordFormat.escapeCharacter || c == recordFormat.quoteCharacter) {
                    buf.write(recordFormat.escapeCharacter);
                }
                buf.write(c);
            }

            buf.write(recordFormat.quoteCharacter);

            buf.close();
            return new ByteArray(buf.toByteArray());
        } catch (Exception e) {
            Throwables.propagate(e);
            return null;
        }
    }

    private boolean containsSpecialCharacter(ByteArray s) {
        for (int c : s.getBytes()) {
            if (c == recordFormat.quoteCharacter || c == recordFormat.columnSeparator || c == recordFormat.recordSeparator || c == recordFormat.escapeCharacter) {
                return true;
            }
        }
        return false;
    }
}
