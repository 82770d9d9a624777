/*
 * Decouples a caller from a slower output connector: writeRecord puts records on a bounded queue
 * of 10000, and a thread started in the constructor drains them into the wrapped connector. The
 * two threads share the queue, the closing and finished flags and the stored IOException. close
 * must be called to end the thread; it waits for the drain to finish and only then closes the
 * wrapped connector.
 */
package amazonaws.datapipeline.inputfilters;

import amazonaws.datapipeline.connector.OutputConnector;
import amazonaws.datapipeline.connector.Record;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.InterruptedRuntimeException;

public class ConsumerOutputConnector extends FilteredOutputConnector  implements Runnable {
    private static final int CAPACITY = 10000;
    private Thread thread;
    private BlockingQueue<Record> queue;
    private volatile boolean finished = false;
    private volatile boolean closing = false;
    /**
     * Holds the first failure of the drain thread; close replaces it with a closed-stream error so
     * that writeRecord rejects records afterwards.
     */
    private volatile IOException exception;
    private Logger logger = Logger.getLogger(ProducerInputConnector.class);

    public ConsumerOutputConnector(OutputConnector connector) {
        super(connector);
        this.queue = new LinkedBlockingQueue<Record>(CAPACITY);
        this.thread = new Thread(this);
        this.thread.start();
    }

    @Override
    public void close() {
        // The thread drains the records already queued and stops before the wrapped connector is
        // closed; any later writeRecord call fails. A failure of the thread is thrown here.
        closing = true;
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt makes the drain thread's next poll throw and end its loop; the wrapped
            // connector is then left open.
            thread.interrupt();
            throw new InterruptedRuntimeException(e);
        }
        IOException failure = exception;
        exception = new IOException("Stream was already closed");
        super.close();
        if (failure != null) {
            throw new TaskExecutionException(failure);
        }
    }

    @Override
    public void writeRecord(Record record) throws IOException {
        if (exception != null) {
            throw exception;
        }
        try {
            // Blocks while 10000 records are waiting, until the drain thread takes one or clears
            // the queue after a failure.
            queue.put(record);
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }

    @Override
    public void run() {        
        try {
            while (!finished) {
                try {
                    // The 100 ms timeout lets the loop notice closing; it ends only on an empty
                    // poll, so every record queued before close is written first.
                    Record record = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (record != null) {
                        connector.writeRecord(record);
                    } else if (closing) {
                        finished = true;
                    }
                }catch (IOException e) {
                    // Stops draining and drops the queued records, so that a writer blocked on a
                    // full queue goes on; the error surfaces on the next writeRecord.
                    exception = e;
                    finished = true;   
                    queue.clear();
                }
            }
        } catch (InterruptedException ex) {
            logger.info("Consumer stopped");
        }
    }
}
