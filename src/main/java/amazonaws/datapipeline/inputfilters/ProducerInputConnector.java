/*
 * Reads ahead from a wrapped input connector: a thread started in the constructor moves its
 * records into a bounded queue of 10000, and readRecord takes them from the other end. The threads
 * share the queue, the finished flag and a stored RuntimeException, which reaches the reader only
 * after the records queued before it. close stops the thread and closes the wrapped connector.
 */
package amazonaws.datapipeline.inputfilters;

import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.Record;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.InterruptedRuntimeException;

public class ProducerInputConnector extends FilteredInputConnector implements Runnable {
    private static final int CAPACITY = 10000;
    private Thread thread;
    private BlockingQueue<Record> queue;
    private volatile boolean finished = false;
    private volatile RuntimeException exception; 
    private Logger logger = Logger.getLogger(ProducerInputConnector.class);
    
    public ProducerInputConnector(InputConnector connector) {
        super(connector);
        this.queue = new LinkedBlockingQueue<Record>(CAPACITY);
        this.thread = new Thread(this);
        this.thread.start();
    }
    
    
    @Override
    public void close() {
        // Written before finished, so a reader that sees finished also sees this error and does
        // not report a plain end of input.
        exception = new TaskExecutionException("Stream was already closed");
        finished = true;
        // Drops records not yet read, and the interrupt wakes a producer waiting in put so its
        // loop ends.
        queue.clear();
        thread.interrupt();
        super.close();
    }

    @Override
    public Record readRecord() {
        // Records queued before the producer stopped are handed out first. Once it has stopped and
        // the queue is empty, a stored error or the close marker is rethrown. Without one, null
        // signals end of input. Short polls notice a producer that stops while this waits.
        try {
            Record item;
            while ((item = queue.poll(100, TimeUnit.MILLISECONDS)) == null) {
                if (finished && queue.isEmpty()) {
                    if (exception != null) {
                        throw exception;
                    }
                    return null;
                }
            }
            return item;
        } catch (InterruptedException e) {
            throw new InterruptedRuntimeException(e);
        }
    }

    @Override
    public void run() {
        Record record;
        try {
            while ((record = connector.readRecord()) != null) {
                queue.put(record);
            }
        } catch (RuntimeException ex) {
            exception = ex;
        } catch (InterruptedException ex) {
            logger.info("Thread interrupted");
        } finally {
            // Set on every exit, end of input included, so readRecord stops waiting.
            finished = true;
        }
    }
}
