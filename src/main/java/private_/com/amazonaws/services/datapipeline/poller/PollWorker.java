package private_.com.amazonaws.services.datapipeline.poller;

import org.apache.log4j.Logger;

/**
 * PollWorker runs in a thread, grabbing pollers and running runnables.
 *
 */
public class PollWorker implements Runnable {

	private static Logger logger = Logger.getLogger(PollWorker.class);
	PollManager pollingExecutor;
	// The next poller to run work
	Poller poller;
	// Work to be executed
	Runnable workItem;
	Thread thread;
	volatile boolean closed;

	/**
	 * The thread comes from the manager's thread factory and starts immediately. It then waits for
	 * setPoller.
	 */
	PollWorker(PollManager pollingExecutor) {
		init(pollingExecutor);
		thread.start();
	}

	PollWorker(PollManager pollingExecutor, String threadName) {
		init(pollingExecutor);
		thread.setName(threadName);
		thread.start();
	}

	private void init(PollManager pollingExecutor) {
		this.closed = false;
		poller = null;
		workItem = null;
		this.pollingExecutor = pollingExecutor;
		this.thread = pollingExecutor.threadFactory.newThread(this);
	}

	public synchronized void setPoller(Poller poller) {
		this.poller = poller;
		notifyAll();
	}

	/**
	 * Thread run method. Wait for a poller or close request. If the close
	 * request comes in, return the poller back to the polling executor.
	 */
	public synchronized void run() {
		while (!closed) {
			while (!closed && poller == null) {
				pollingExecutor.waiter.wait(this);
			}
			if (!closed) {
				// Order matters. The poller is handed back, with its fast or slow flag, before the
				// work runs, so another worker can poll while this one works.
				pollForWork();
				returnPoller();
				executeWork();
			}
			else {
				// On close, a poller already handed over is returned without being used.
				if (poller != null) {
					returnPoller();
				}
			}
			// Marks this worker idle again after every pass, including the final pass after close.
			returnWorker();
		}
	}

	private void returnWorker() {
		pollingExecutor.workerFinished(this);
		workItem = null;
	}

	private void returnPoller() {
		if (poller != null) {
			pollingExecutor.pollerFinished(poller, poller.wasFastPoll());
			poller = null;
		}
	}

	private void executeWork() {
		if (workItem != null) {
			try {
				// Only Exception is caught, so one failing item does not end the thread. Errors
				// still propagate.
				workItem.run();
			}
			catch (Exception e) {
				logger.error("Worker threw exception", e);
			}
		}
	}

	private void pollForWork() {
		try {
			// Cleared first so that a poll that throws leaves no stale item to run.
			workItem = null;
			workItem = poller.poll();
		}
		catch (Exception e) {
			logger.error("Poller threw exception", e);
		}
	}


	public synchronized void close() {
		closed = true;
		notifyAll();
	}
}
