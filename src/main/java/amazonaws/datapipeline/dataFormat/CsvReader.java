/*
 * Splits a CSV byte stream into fields, one field per readNextField call, using the cursor
 * inherited from AbstractRecordReader: currChar holds the current byte and read() moves it on. A
 * field starting with the quote byte may contain separators and escaped quotes; any other field
 * runs to the next column or record separator. The end of a record is signalled by a null return.
 * The emptyField flag carries a trailing empty field across calls so it is returned before that
 * null.
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import com.google.common.base.Throwables;

public class CsvReader extends AbstractRecordReader {
    
    public CsvReader(InputStream in, RecordFormat recordFormat) {
        super(in, recordFormat);
        // Formats without a quote or escape byte, such as the TSV preset, are rejected when the
        // reader is built.
        validate(recordFormat);
    }

    private void validate(RecordFormat recordFormat) {
        if (recordFormat.quoteCharacter == null) {
            throw new RuntimeException("Quote character must be defined in record format");
        }
        if (recordFormat.escapeCharacter == null) {
            throw new RuntimeException("Escape character must be defined in record format");
        }
    }

    /**
     * Each call returns the next field, an empty array for a trailing empty field, or null at the
     * record separator or end of input, stepping past it so the next call starts a new record. For
     * "a,\n" the calls return "a" (setting emptyField, since the comma is followed by the
     * newline), then an empty array, then null.
     */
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
            if (currChar == recordFormat.getQuoteCharacter()) {
                read();
                boolean finished = false;
                while (!finished) {
                    // Taken only when escape and quote are the same byte, as in the CSV preset,
                    // where a doubled quote stands for one literal quote. Only the byte after the
                    // quote shows whether it is a doubled quote or the closing one.
                    if ((currChar == recordFormat.getEscapeCharacter()) && (currChar == recordFormat.getQuoteCharacter())) {
                        read();
                        if (currChar == recordFormat.getQuoteCharacter()) {
                            buf.write(currChar);
                            read();
                        } else {
                            finished = true;
                            // A record separator right after the closing quote is left under the
                            // cursor, so the next call returns the end-of-record null.
                            if (currChar == recordFormat.getColumnSeparator()) {
                                read();
                                if (currChar == recordFormat.getRecordSeparator()) {
                                    emptyField = true;
                                }
                            } else if (currChar == recordFormat.getRecordSeparator()) {
                            } else if (currChar == '\r' && read() == recordFormat.getRecordSeparator()) {
                                // CRLF line endings: the carriage return is dropped.
                            } else {
                                throw new RuntimeException("Parse error, expected record or column separator to follow endQuote at " + pos);
                            }
                        }
                    } else if (currChar == recordFormat.getEscapeCharacter()) {
                        read();
                        buf.write(currChar);
                        read();
                    } else if (currChar == recordFormat.getQuoteCharacter()) {
                        finished = true;
                        read();
                        if (currChar == recordFormat.getColumnSeparator()) {
                            read();
                            if (currChar == recordFormat.getRecordSeparator()) {
                                emptyField = true;
                            }
                        } else if (currChar == recordFormat.getRecordSeparator()) {
                        } else if (currChar == '\r' && read() == recordFormat.getRecordSeparator()) {
                            // CRLF line endings: the carriage return is dropped.
                        } else {
                            throw new RuntimeException("Parse error: expected record or column separator to follow endQuote at " + pos);
                        }
                    } else {
                        if (currChar == -1) {
                            throw new RuntimeException("Parse error: expected field to be terminated by endOfRecord or endOfField but was endOfFile");
                        }
                        buf.write(currChar);
                        read();
                    }
                }
            } else {
                // An unquoted field takes every byte up to a separator, so with CRLF endings the
                // carriage return lands in the last field, and a final line with no newline throws
                // below.
                while (currChar != -1 && currChar != recordFormat.getColumnSeparator() && currChar != recordFormat.getRecordSeparator()) {
                    buf.write(currChar);
                    read();
                }
                if (currChar == -1) {
                    throw new RuntimeException("Parse error: expected field to be terminated by endOfRecord or endOfField but was endOfFile");
                } else if (currChar == recordFormat.getRecordSeparator()) {
                } else {
                    read();
                    if (currChar == recordFormat.getRecordSeparator()) {
                        emptyField = true;
                    }
                }
            }

            buf.close();
            return buf.toByteArray();
        } catch (Exception e) {
            Throwables.propagate(e);
            return null;
        }

    }

    /**
     * Removes one trailing carriage return, so "b\r" becomes "b"; an empty field is left as it is.
     */
    @Override
    public void trimLastField(ByteArray fieldValue) {
        final byte[] bytes = fieldValue.getBytes();
        if (bytes.length > 0) {
            if (bytes[bytes.length - 1] == '\r') {
                fieldValue.setBytes(Arrays.copyOfRange(bytes, 0, bytes.length - 1));
            }
        }
    }
}
