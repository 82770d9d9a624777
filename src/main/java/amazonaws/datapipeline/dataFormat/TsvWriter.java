/*
 * Writes TSV fields by prefixing the escape byte instead of quoting, and null values as backslash
 * and n.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import com.google.common.base.Throwables;

public class TsvWriter extends AbstractRecordWriter {

    public TsvWriter(OutputStream out, RecordFormat recordFormat) {
        super(out, recordFormat);
    }

    @Override
    public ByteArray escape(ByteArray s) {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Under the TSV preset this null marker cannot collide with real data, because a
            // literal backslash in data is written doubled.
            if (s.isNull()) {
                return new ByteArray("\\n".getBytes());
            }
            byte[] bytes = s.getBytes();
            for (int i = 0; i < bytes.length; i++) {
               int c = bytes[i];
                // A column or record separator is written after the escape byte, so with the TSV
                // preset a, tab, b becomes a, backslash, tab, b. With no escape defined, the field
                // cannot be written and this throws.
                if (c == recordFormat.columnSeparator) {
                    if (recordFormat.escapeCharacter == null) {
                        throw new RuntimeException("Field contains column or record seperator but an escape character is not defined");
                    } else {
                        buf.write(recordFormat.escapeCharacter);
                    }
                } else if (c == recordFormat.recordSeparator) {
                    if (recordFormat.escapeCharacter == null) {
                        throw new RuntimeException("Field contains column or record seperator but an escape character is not defined");
                    } else {
                        buf.write(recordFormat.escapeCharacter);
                    }
                }else if (recordFormat.escapeCharacter != null && c == recordFormat.escapeCharacter) {
                    buf.write(recordFormat.escapeCharacter);
                }
                buf.write(c);
            }

            buf.close();
            return new ByteArray(buf.toByteArray());
        } catch (Exception e) {
            Throwables.propagate(e);
            return null;
        }
    }
}
