package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.taskrunner.CanceledTaskException;
import amazonaws.datapipeline.taskrunner.ProgressReporter;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.redshift.CancelableTask;
import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;
import private_.com.amazonaws.services.datapipeline.util.Waiter;
import com.google.inject.Inject;

/**
 * Runs a {@link CancelableTask} while reporting progress at a specified rate.
 * 
 * The runner keeps no per-run state (Though the task that is passed in is not
 * necessarily thread-safe).
 * 
 */
public class HeartbeatingTaskRunner {

    private static Logger logger = Logger.getLogger(HeartbeatingTaskRunner.class);

    @Inject
    Waiter waiter;
    
    @Inject
    MetricsScope metricsScope;
    
    /**
     * Class to help wait for the task to finish. this is needed because when
     * waiting we could receive spurious wake ups (we may receive a wake up to
     * heartbeat, but after that the task is actually finished), we need to
     * distinguish between a task being finished and a wake-up call to heart
     * beat.
     */
    class TaskRunner implements Runnable {
        /**
         * Volatile, and also read under the lock in waitForFinished.
         */
        volatile boolean finished = false;
        CancelableTask task;
        RuntimeException exception;

        TaskRunner(CancelableTask task) {
            this.task = task;
        }

        @Override
        public void run() {
			try {
                // Entered on the worker thread and always exited in the finally block.
                metricsScope.enter("");
                task.run();

            } catch (RuntimeException e) {
                synchronized (this) {
                    exception = e;
                }
                task.cancel();

			} catch (Throwable t) {
                logger.fatal("Throwable raised while executing task: " + t);

                synchronized (this) {
					exception = new RuntimeException(t);
                }
                task.cancel();

			} finally {
				// Setting the flag and notifying under the lock means a waiter checking finished
				// cannot miss the wake-up, even when the task fails.
				synchronized (this) {
					finished = true;
					notifyAll();
                }
                metricsScope.exit(false);
            }
        }

        public boolean waitForFinished(int timeout) {
            synchronized (this) {
                // finished is checked under the same lock before waiting, so a notify sent earlier
                // is not lost. Returns false on timeout or an early wake-up, and the caller
                // heartbeats again.
                if (!finished) {

                    waiter.wait(this, timeout);
                }
                return finished;
            }
        }

        public synchronized RuntimeException getException() {
            return exception;
        }
    }

    /**
     * Runs the specified task, reporting progress periodically until the task
     * finishes or a cancel is requested. If the task fails, that exception
     * is propagated.
     * 
     * @param task
     *            the task to run
     * @param reporter
     *            the reporter which we are checking for cancel requests
     * @param sleepTime
     *            how often to heart beat
     */
    public void run(CancelableTask task, ProgressReporter reporter, int sleepTime) {
        TaskRunner taskRunner = new TaskRunner(task);

        // Start the task
        Thread thread = new Thread(taskRunner);
        // Non-daemon, so the JVM does not exit while a load is still running.
        thread.setDaemon(false);
        thread.setName("TaskRunner");
        thread.start();

        boolean canceled = false;
        // Progress is reported at least once before the first wait. The loop ends on a cancel
        // request or when the task finishes.
        do {
            try {
                reporter.reportProgress();
            } catch (CanceledTaskException e) {
                logger.info("Cancel task requested, cancelling task");
                task.cancel();
                canceled = true;
            }
        } while (!canceled && !taskRunner.waitForFinished(sleepTime));

        // After a cancel, the worker may still be running, so the exception can still be null
        // here.
        if (taskRunner.getException() != null) {
            throw taskRunner.getException();
        }
    }

}
