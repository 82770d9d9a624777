/*
 * Runs a background heartbeat thread for one task that wakes every progress period to call the
 * slow progress reporter. The thread exits once stop sets finished and notifies it. If a report
 * throws, the thread marks the work cancelled and tells the Cancellable. The task learns of this
 * through the reporter from getProgressReporter, which throws CanceledTaskException once the flag
 * is set. stop waits for the thread for at most ten seconds.
 */
package amazonaws.datapipeline.taskrunner;

import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

import private_.com.amazonaws.services.datapipeline.model.Field;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import private_.com.amazonaws.services.datapipeline.runner.Cancellable;
import private_.com.amazonaws.services.datapipeline.util.Waiter;
import com.google.common.collect.Lists;

public class HeartBeatService implements Runnable {
	Logger logger = Logger.getLogger(HeartBeatService.class);
	private static final long THREAD_JOIN_TIMEOUT = 10000;

    private Thread thread;
    private Waiter waiter;
    /**
     * These flags cross threads: cancelled is set by the heartbeat thread and read by the task's
     * thread, and finished is set by stop and read by the heartbeat loop.
     */
    private volatile boolean started = false;
	private volatile boolean finished = false;
	private volatile boolean cancelled;
	private Duration progressPeriod;
    private Cancellable onCancel;
    private TaskRunContext context;
    private HeartbeatProgressReporter heartbeatReporter;
    private ProgressReporter slowProgressReporter;
	

	class HeartbeatProgressReporter implements ProgressReporter {
		@Override
		public void reportProgress() throws CanceledTaskException {
			reportProgress(Lists.<Field> newArrayList());
		}

		@Override
		public void reportProgress(List<Field> fields)
				throws CanceledTaskException {
			// Checks only the local flag and makes no service call, so the task can call it often
			// at no cost.
			if (cancelled) {
				logger
						.info("HeartBeatService DataPipeline service requested this work be canceled : "
								+ context.getTaskObject().getPipelineId()
								+ "-"
								+ context.getTaskObject().getAttemptId());
				throw new CanceledTaskException(
						"DataPipeline service requested this work be canceled.");
			}
		}
	}
	
	public ProgressReporter getProgressReporter() {
		return heartbeatReporter;
	}

	public HeartBeatService(TaskRunContext context,
			Duration progressPeriod, 
			Cancellable onCancel,
			ProgressReporter slowProgressReporter,
			Waiter waiter) {
		
		this.context = context;
		this.progressPeriod = progressPeriod;
		this.slowProgressReporter = slowProgressReporter;
		this.onCancel = onCancel;
		this.cancelled = false;
		this.thread = new Thread(this);
		this.waiter = waiter;
		this.heartbeatReporter = new HeartbeatProgressReporter();
		
		TaskObject taskObject = context.getTaskObject();
		if (taskObject != null) {
			thread.setName("HeartBeatService-" + taskObject.getPipelineId() + "-"
					+ taskObject.getAttemptId());
		} else {
			thread.setName("HeartBeatService");
		}
	}
	
	public synchronized void start() {
		// The flag makes repeated calls harmless, since Thread.start throws if called twice on one
		// thread.
		if (!started) {
			thread.start();
			started = true;
		}
	}
	

	@Override
	public void run() {
		try {
			synchronized (this) {
				while (!finished) {
					logger.info("HeartBeatService  sleep "
							+ context.getTaskObject().getPipelineId() + "-"
							+ context.getTaskObject().getAttemptId());
					waiter.wait(this, progressPeriod.getMillis());
					// Rechecked after waking because stop sets finished and notifies, and no
					// report should go out once the service is stopping.
					if (!finished) {
						slowProgressReporter.reportProgress();
					}
				}
			}
			logger.info("HeartBeatService thread shutting down "
					+ context.getTaskObject().getPipelineId() + "-"
					+ context.getTaskObject().getAttemptId());
		} catch (Exception e) {
			logger
					.warn(
							"HeartBeatService  DataPipeline reportProgress  error thrown and workCancelled"
									+ context.getTaskObject().getPipelineId()
									+ "-"
									+ context.getTaskObject().getAttemptId(), e);

			// Any failure of the slow reporter, whether a cancellation request or not, ends the
			// loop and is treated as cancellation.
			workCancelled();
		}
	}
	
    protected void workCancelled() {
        this.cancelled = true;
        if (onCancel != null) {
            onCancel.setCanceled();
        }
    }

	public void stop() {
		// Setting the flag and notifying under the same monitor the loop waits on wakes the loop
		// so it can exit.
		synchronized (this) {
			this.finished = true;
			this.notifyAll();
		}
		
		try {
			thread.join(THREAD_JOIN_TIMEOUT);
			// The join is bounded, so stop returns even if the thread hangs, after logging that
			// the thread is still alive.
			if (thread.isAlive()) {
				logger.error("Heartbeat thread is still running!"
					+ context.getTask().getName());
			} else {
				logger.info("Finished waiting for heartbeat thread "
					+ context.getTask().getName());
			}
		} catch (Exception e) {
			logger.error("Unable to join with the heartbeat thread", e);
		}
	}
}
