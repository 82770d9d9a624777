package private_.com.amazonaws.services.datapipeline.poller;

import java.util.Set;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;
import private_.com.amazonaws.services.datapipeline.util.Sleeper;
import private_.com.amazonaws.services.datapipeline.util.Waiter;
import com.google.common.collect.Sets;

/**
 * This class is the main pool for the polling threads. Pollers are created
 * and shared among worker threads to run its work items.
 * <p>
 * Th basic idea is as follows:
 * <ul>
 * <li>Each worker is running in a thread of its own.</li>
 * <li>Each worker can have a poller to enable it to do work.</li>
 * <li>After a poll, the worker returns the poller to this class and runs
 * the work item returned.</li>
 * <li>When a poller is returned, this class is told whether its last poll
 * returned quickly with a work item (a fast poll) or not.</li>
 * <li>Fast polls raise the target number of pollers up to the max pollers.</li>
 * <li>Other polls lower the target number of pollers down to the minimum.</li>
 * <li><b>Polling</b> is the process where the worker uses a Poller to
 * check a source of work. If the source has work, it returns a
 * work item which is a runnable that the worker is to run.</li>
 * </ul>
 */
public class PollManager implements Runnable {
	static final Logger logger = Logger.getLogger(PollManager.class);

	protected boolean closed = false;
	protected boolean stopped = false;
	protected Set<PollWorker> waitingWorkers = Sets.newHashSet();
	protected Set<PollWorker> workingWorkers = Sets.newHashSet();
	protected Set<Poller> workingPollers = Sets.newHashSet();
	protected Set<Poller> waitingPollers = Sets.newHashSet();
	protected Set<PollWorker> allWorkers = Sets.newHashSet();
	public Waiter waiter = new Waiter();
	public Sleeper sleeper = new Sleeper();

	protected Thread thread;
	protected Thread metricsThread;
	protected int maxWorkers;
	protected int maxPollers;
	protected int minPollers;
	protected int targetPollers;
	protected ThreadFactory threadFactory;
	protected PollerFactory pollerFactory;
	private String groupName;

	/**
	 * Constructor.
	 *
	 * @param maxPollers int maximum number of pollers that can be doing polling at any one time
	 * @param maxWorkers int maximum number of workers that can be doing work on work items returned
	 *                   by pollers
	 * @param threadFactory ThreadFactory used to create the manager, metrics and worker threads
	 * @param pollerFactory     PollerFactory used to create more pollers. Useful for injecting custom
	 *                   pollers
	 * @param groupName  the name of this group of polling threads
	 * @param metricsScope scope of metrics for this group of threads
	 */
	public PollManager(int maxPollers, int maxWorkers, ThreadFactory threadFactory, PollerFactory pollerFactory, String groupName, MetricsScope metricsScope) {
		this.threadFactory = threadFactory;
		this.pollerFactory = pollerFactory;
		this.maxWorkers = maxWorkers;
		this.maxPollers = maxPollers;
		this.groupName = groupName;
		this.minPollers = 1;
		this.targetPollers = 1; // start with 1 poller and it will scale up with work
		this.closed = false;
		// The manager and metrics threads start right away, but no poller is handed out until
		// start clears this flag.
		this.stopped = true; // User needs to call start to begin
		this.thread = threadFactory.newThread(this);
		this.metricsThread = threadFactory.newThread(new PollingExecutorMetricsEmitter(groupName, this, metricsScope));
		metricsThread.start();
		thread.start();
	}


	/**
	 * Tell the poll manager to start pulling the work queue. Call stop to cancel.
	 */
	public synchronized void start() {
		this.stopped = false;
		notifyAll();
	}


	/**
	 * Main thread run method. Distributes pollers to waiting workers.
	 */
	public synchronized void run() {
		while (!closed) {
			// A poller is handed out only when the manager is started, fewer than targetPollers
			// are polling, and fewer than maxWorkers are busy.
			while (!closed && (stopped || noFreePollers() || noFreeWorkers())) {
				waiter.wait(this);
			}
			if (!closed) {
				// Each pass pairs one poller with one worker. Both stay counted as working until
				// they are handed back.
				Poller poller = getPoller();
				PollWorker worker = getWorker();
				workingWorkers.add(worker);
				workingPollers.add(poller);
				worker.setPoller(poller);
			}
		}

	}


	/**
	 * @return true if no workers are available to be given work
	 */
	private boolean noFreeWorkers() {
		// A worker counts against maxWorkers from the hand-out until workerFinished, which
		// includes the time spent running its work item.
		return workingWorkers.size() >= maxWorkers;
	}


	/**
	 * @return true if no pollers are available to be given
	 */
	private boolean noFreePollers() {
		// Compares against the adaptive target rather than maxPollers.
		return workingPollers.size() >= targetPollers;
	}


	/**
	 * Pop an item off the set.
	 */
	private <T> T pop(Set<T> set) {

		// Precondition: the set is not empty. An empty set throws NoSuchElementException, so
		// callers check the size first.
		T t = set.iterator().next();
		set.remove(t);
		return t;
	}


	synchronized void workerFinished(PollWorker worker) {
		waitingWorkers.add(worker);
		workingWorkers.remove(worker);
		notifyAll();
	}


	synchronized void pollerFinished(Poller poller, boolean fast) {
		// A poller is freed as soon as its poll ends, before the work runs. A fast poll raises the
		// target by one and any other poll lowers it by one, within the range 1 to maxPollers.
		// With maxPollers 4, three fast polls in a row take the target from 1 to 4.
		workingPollers.remove(poller);
		waitingPollers.add(poller);

		// Adjust pollers
		if (fast && targetPollers < maxPollers) {
			targetPollers++;
		}
		else if (!fast && targetPollers > minPollers) {
			targetPollers--;
		}

		notifyAll();
	}


	/**
	 * @return worker from the waiting set, or creates a new worker
	 */
	private synchronized PollWorker getWorker() {
		PollWorker worker;
		if (waitingWorkers.size() > 0) {
			worker = pop(waitingWorkers);
			notifyAll();
		}
		else {
			// Names run groupName-0, groupName-1 and so on. The new worker's thread is already
			// running.
			worker = new PollWorker(this, groupName + "-" + allWorkers.size());
			// close iterates allWorkers under this lock without holding the manager's monitor.
			// Workers are never removed from the set.
			synchronized (allWorkers) {
				allWorkers.add(worker);
			}
		}
		return worker;
	}


	/**
	 * @return poller, or creates a new one if no poller is available.
	 */
	private synchronized Poller getPoller() {
		Poller poller;
		if (waitingPollers.size() > 0) {
			poller = pop(waitingPollers);
			notifyAll();
		}
		else {
			poller = pollerFactory.newPoller();
		}
		return poller;
	}


	public void close() {
		// Signal
		synchronized (this) {
			// Set under the monitor so that the run loop and any waiters wake and see it.
			closed = true;
			this.notifyAll();
		}

		// Stop workers from running
		synchronized (allWorkers) {
			// Runs outside the manager's monitor. Each worker hands back a poller it is still
			// holding and then ends its loop.
			for (PollWorker worker : allWorkers) {
				worker.close();
			}
		}
	}



	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}


	public synchronized void waitForClosed(int timeout) {
		// Waits until no worker is busy or the timeout has passed. The remaining time is
		// recomputed after each wake: with a 10000 ms timeout and a wake at 4000 ms, it waits up
		// to 6000 ms more. A timeout of 0 or less returns at once.
		long sunset = System.currentTimeMillis() + timeout;
		for (long t = timeout; workingWorkers.size() > 0 && t > 0; t = sunset - System.currentTimeMillis()) {
			waiter.wait(this, t);
		}
	}


	public synchronized void waitForStopped(int timeout) {
		waitForClosed(timeout);
	}


	/**
	 * @return percentage of used workers
	 */
	public synchronized double getActiveWorkers() {
		// Returns a fraction, not a percentage: 3 busy workers out of 10 gives 0.3.
		return (double) workingWorkers.size() / (double) maxWorkers;
	}


	/**
	 * @return percentage of used pollers
	 */
	public synchronized double getActivePollers() {
		return (double) workingPollers.size() / (double) maxPollers;
	}
}
