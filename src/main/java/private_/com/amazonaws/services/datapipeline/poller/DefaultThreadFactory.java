/*
 * Names threads with a shared counter and marks them as daemons, so they never keep the JVM alive.
 */
package private_.com.amazonaws.services.datapipeline.poller;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named name-1, name-2 and so on.
 */
public class DefaultThreadFactory implements ThreadFactory {

	private final String name;
	private final AtomicInteger count = new AtomicInteger();

	public DefaultThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		// The counter is incremented before use, so the first thread is name-1; being atomic, it
		// keeps numbers unique across concurrent calls.
		Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
