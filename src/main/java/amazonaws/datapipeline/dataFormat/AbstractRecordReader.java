/*
 * Base for readers that split a byte stream into records of numbered fields, keeping one byte of
 * lookahead in currChar. The constructor reads the first byte. readRecord returns null once
 * currChar is -1; otherwise it calls readNextField, which subclasses must override, until it
 * returns null, then passes the last field to trimLastField. The stream is closed automatically at
 * end of stream or through close(). An IOException from closing is stored and surfaced by close().
 */
package amazonaws.datapipeline.dataFormat;

import amazonaws.datapipeline.connector.ByteArray;
import amazonaws.datapipeline.connector.GenericRecord;
import amazonaws.datapipeline.connector.Record;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.exceptions.Exceptions;
import com.google.common.base.Throwables;

public abstract class AbstractRecordReader implements RecordReader {

    protected InputStream in;
    protected RecordFormat recordFormat;
    /**
     * currChar holds the next unconsumed byte, or -1 at end of stream. pos counts the bytes read
     * and never counts the end marker.
     */
    protected int currChar = 0;
    protected boolean emptyField = false;
    protected int pos = 0;
    private boolean streamClosed = false;
    private IOException thrownIOException = null;
    private static Logger log = Logger.getLogger(AbstractRecordReader.class);

    AbstractRecordReader(InputStream in, RecordFormat recordFormat) {
        this.in = in;
        this.recordFormat = recordFormat;
        // read the first char ahead so that the end of stream can be detected
        read();
    }

    protected int read() {
        try {
            // Once the stream is closed, every read reports end of stream without touching the
            // stream.
            if (streamClosed) {
                currChar = -1;
            } else {
                currChar = in.read();
            }
            if (currChar != -1) {
                pos++;
            }
        } catch (EOFException e) {
            currChar = -1;
        } catch (Exception e) {
            // Any other failure is rethrown unchecked, so subclasses never see a checked exception
            // from read.
            Throwables.propagate(e);
        }
        return currChar;
    }

    @Override
    public void close() throws IOException {
        closeInputStream();
        Exceptions.throwRuntimeExceptionIfNotNull(thrownIOException);
    }

    private void closeInputStream() {
        if (!streamClosed) {
            try {
                in.close();
            } catch (IOException e) {
                log.warn("Exception while closing reader AbstractRecordReader@readRecord", e);
                // remembered here and rethrown from close()
                thrownIOException = e;
            }
            // Set even when close threw, so the stream is never closed a second time.
            streamClosed = true;
        }
    }

    @Override
    public Record readRecord() {
        // The first call at end of stream closes the input. Later calls keep returning null
        // because read keeps currChar at -1.
        if (atEndOfStream()) {
            closeInputStream();
            return null;
        }
        GenericRecord record = new GenericRecord();
        byte[] fieldValue;
        int fieldNumber = 1;
        while ((fieldValue = readNextField()) != null) {
            record.addField(String.valueOf(fieldNumber), fieldValue);
            fieldNumber++;
        }
        if (fieldNumber == 1) {
            // add an empty field for empty records
            record.addField("");
            fieldNumber++;
        }
        // fieldNumber is one past the last field's name, so fieldNumber - 2 is the list index of
        // the last field. With three fields, fieldNumber is 4 and the index is 2. For an empty
        // record, the added "" sits at index 0.
        trimLastField(record.getFieldValues().get(fieldNumber - 2));
        return record;
    }

    public byte[] readNextField() {
        // Subclasses that produce fields must override this; the base version always throws.
        throw new RuntimeException("Not implemented");
    }

    public boolean atEndOfStream() {
        return currChar == -1;
    }

    public abstract void trimLastField(ByteArray field);
}
