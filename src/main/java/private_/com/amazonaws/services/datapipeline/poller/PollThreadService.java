package private_.com.amazonaws.services.datapipeline.poller;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;
import com.google.inject.Injector;

/**
 * PollThreadService base class wraps a PollManager and registers itself with a PollThreadDrainer
 * so its polling threads can be drained on shutdown.
 */
public abstract class PollThreadService {

	private static Logger logger = Logger.getLogger(PollThreadService.class);
	private String name;
	private PollManager pollingExecutor;
	private PollThreadDrainer drain;

	public PollThreadService(String name, String groupName, int numPollingThreads, int numWorkingThreads, 
			Injector injector, Class<? extends Poller> pollerClass){
		// The service name becomes name-SimpleName of the poller class, for example
		// "tasks-MyPoller".
		this(name + "-" + pollerClass.getSimpleName(), groupName, numPollingThreads, numWorkingThreads, 
				new DefaultPollerFactory(injector, pollerClass), 
				injector.getInstance(PollThreadDrainer.class),
				injector.getInstance(MetricsScope.class));
	}
	
	public PollThreadService(int numPollingThreads, int numWorkingThreads, 
			Injector injector, Class<? extends Poller> pollerClass){
		this(pollerClass.getSimpleName(), pollerClass.getSimpleName(), numPollingThreads, numWorkingThreads, 
				new DefaultPollerFactory(injector, pollerClass), 
				injector.getInstance(PollThreadDrainer.class),
				injector.getInstance(MetricsScope.class));
	}
	
	public PollThreadService(String name, String groupName, int numPollingThreads, int numWorkingThreads, 
			PollerFactory pollerFactory, PollThreadDrainer drain, MetricsScope metricsScope){
		this.name = name;
		this.drain = drain;
		// The manager's threads start here, but no polling happens until start is called.
		this.pollingExecutor = new PollManager(numPollingThreads, numWorkingThreads, new DefaultThreadFactory(name), 
				pollerFactory, groupName, metricsScope);
		// Registered so the drainer's shutdown hook closes this service. close(int) removes it.
		drain.addPollThreadService(this);
	}

	/**
	 * Starts the thread service. No threads will begin their polling until this method is called.
	 */
	public synchronized void start(){
		pollingExecutor.start();
	}

	public String getName(){
		return name;
	}
	
	public void stop() {
		pollingExecutor.stop();
	}

	public void waitForStopped(int timeout) {
		pollingExecutor.waitForStopped(timeout);
	}

	/**
	 * Close the polling executor, waiting up to 10 seconds for threads to finish.
	 */
	public void close(){
		close(10000);
	}

	/**
	 * Close the polling executor and the drainer. Hurry up all the threads and let them finish by the timeout.
	 * @param timeout milliseconds to wait for the threads to finish
	 */
	public void close(int timeout) {
		logger.info("Closing poller");
		// Closing first stops new pollers being handed out. Waiting afterwards lets running work
		// finish within the timeout.
		pollingExecutor.close();
		pollingExecutor.waitForClosed(timeout);
		drain.removePollThreadService(this);
	}
}
