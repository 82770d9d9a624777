/*
 * Holds the name and the retry and progress properties shared by runnable objects, plus the cancel
 * state. A cancel request may arrive on a thread other than the one running the task. Stopping
 * therefore depends on the subclass's cancel() override, on the subclass calling
 * verifyNotCanceled() at points where it can stop, or on both.
 */
package amazonaws.datapipeline.objects;

import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.taskrunner.CanceledTaskException;

import org.apache.log4j.Logger;
import org.joda.time.Period;

/**
 * Base of the runnable pipeline objects. A cancel request from the service sets the canceled flag
 * and calls cancel(), which subclasses override to stop their running work; verifyNotCanceled()
 * then ends the run with a CanceledTaskException.
 */
public abstract class AbstractTask implements Task {
    private static Logger logger = Logger.getLogger(AbstractTask.class);

    /**
     * Delay between two attempts; null means the subclass default.
     */
    @Property
    protected Period retryDelay;

    @Property
    protected Period reportProgressTimeout;

    private String name;

    /**
     * volatile so that the running thread sees a flag set by another thread without locking.
     */
    private volatile boolean canceled = false;

    public Period getRetryDelay() {
        return retryDelay;
    }

    public Period getReportProgressTimeout() {
        return reportProgressTimeout;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setCanceled() {
        logger.info("Cancel requested for " + name);
        canceled = true;
        // The flag is set before cancel() runs, so work that cancel() interrupts and that then
        // calls verifyNotCanceled() always sees the request.
        cancel();
    }

    /**
     * Throws once a cancel was requested.
     */
    protected void verifyNotCanceled() {
        // Only the flag is checked, so a run that never calls this keeps going after a cancel
        // unless cancel() stops it.
        if (canceled) {
            throw new CanceledTaskException("Task " + name + " was canceled.");
        }
    }

    /**
     * Stops the running work; nothing to stop by default.
     */
    public void cancel() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
