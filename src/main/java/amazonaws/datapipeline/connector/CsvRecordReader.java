/*
 * Keeps a queue of readers: readRecord drains the head and close drops whatever remains. A stream
 * added after the queue has run dry is read on the next call.
 */
package amazonaws.datapipeline.connector;

import amazonaws.datapipeline.dataFormat.RecordReader;
import amazonaws.datapipeline.dataFormat.RecordReaderFactory;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import com.google.common.collect.Lists;

/**
 * Reads records from the streams added to it, one stream after the other in the order they were
 * added, each through a reader its own factory makes. A stream is closed as soon as its records
 * are used up; readRecord returns null once every stream added so far is used up.
 */
public class CsvRecordReader {
    private static Logger log = Logger.getLogger(CsvRecordReader.class);

    private LinkedList<RecordReader> readers = Lists.newLinkedList();

    public void addInput(InputStream in, RecordReaderFactory factory) {
        readers.add(factory.create(new BufferedInputStream(in)));
    }

    public Record readRecord() {
        // A reader that returns null is closed and removed before the next one is tried, so empty
        // streams are skipped. For inputs A with 2 records and B with 1, the calls return A1, A2,
        // B1, then null.
        while (!readers.isEmpty()) {
            Record record = readers.getFirst().readRecord();
            if (record != null) {
                return record;
            }
            // If closing the used-up reader throws, that exception leaves readRecord, and the
            // reader is already out of the queue.
            close(readers.removeFirst());
        }
        return null;
    }

    /**
     * Closes every stream not yet used up. The first failure is thrown once all are closed.
     */
    public void close() {
        TaskExecutionException failure = null;
        while (!readers.isEmpty()) {
            try {
                close(readers.removeFirst());
            } catch (TaskExecutionException e) {
                // Later failures are dropped so the first one is the one thrown, and the loop
                // carries on so that every reader gets closed.
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void close(RecordReader reader) {
        try {
            reader.close();
        } catch (IOException e) {
            log.warn("Error closing input", e);
            // The IOException is logged and rethrown as a TaskExecutionException, which is the
            // type close() above collects.
            throw new TaskExecutionException("Error closing input", e);
        }
    }
}
