package private_.com.amazonaws.services.datapipeline.poller;

import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

/**
 * PollThreadDrainer provides a mechanism to close all the currently active PollThreadServices
 * registered in the Application.
 */
public class PollThreadDrainer {
	
	Logger log = Logger.getLogger(PollThreadDrainer.class);
	
	/**
	 * Guarded by its own lock. The drainer's monitor also guards it.
	 */
	Set<PollThreadService> pollThreadList = Sets.newHashSet();
	// 3 minutes
	long timeout = 1000*60*3;

	/**
	 * Default constructor registers hook which drain the pollers when the JVM shutdown hook is called.
	 */
	PollThreadDrainer(){
		// The hook drains every registered service at JVM shutdown, waiting up to 180000 ms in
		// total.
		try {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
                public void run() {
					drainPollers(timeout);
				}
			});
		}
		// Ignore shutdown already in progress
		catch (IllegalStateException e) {
			// addShutdownHook throws IllegalStateException once shutdown has begun. In that case
			// the drainer is built without a hook.
			log.warn(e.getMessage());
		}
	}
	
	/**
	 * Add PollThreadService to drain.
	 * @param pollThreadService Add PollThreadService to drain.
	 */
	public synchronized void addPollThreadService(PollThreadService pollThreadService){
		synchronized (pollThreadList){
			pollThreadList.add(pollThreadService);
		}
	}
	
	/**
	 * Remove PollThreadService from draining.
	 * @param pollThreadService Remove PollThreadService from draining.
	 */
	public synchronized void removePollThreadService(PollThreadService pollThreadService){
		synchronized (pollThreadList){
			pollThreadList.remove(pollThreadService);
		}
	}
	
	/**
	 * Closes all registered poll thread services and then waits for them to stop until the timeout.
	 * @param timeout time to wait to drain. If time is met, move on to next poller.
	 */
	public synchronized void drainPollers(long timeout){
		long timeoutTime = System.currentTimeMillis() + timeout;
		List<PollThreadService> pollThreadListCopy;
		synchronized (pollThreadList){
			// A copy is taken because closing a service removes it from pollThreadList while the
			// loop runs.
			pollThreadListCopy = Lists.newArrayList(pollThreadList);
		}
		
		//Close all poll thread services
		for (PollThreadService p : pollThreadListCopy){
			log.info("Stopping threads in poller: " + p.getName());
			// All services are closed before any waiting, so they drain in parallel. Each close
			// also waits up to 10 seconds on its own.
			p.close();
		}
		
		//Wait for all to stop until the timeout.
		log.info("Waiting for thread poll to drain.");
		for (PollThreadService p : pollThreadListCopy){
			// All services share one deadline. Later services get whatever time is left and are
			// skipped once it has passed.
			long t = timeoutTime - System.currentTimeMillis();
			if (t > 0){
				p.waitForStopped((int)t);
			} 
		}
		
	}

}
