package private_.com.amazonaws.services.datapipeline.poller;

/**
 * {@link Poller} provides an implementation of the poll, i.e. it takes the implementation of
 * how to find and execute a {@link Runnable}. Poller will also deal with the amount of time between every poll
 * and account for time spent in last fetch poll.
 *
 */
public interface Poller {
	/**
	 * Make and return the network poll that checks for work.
	 * @return Runnable that does the work
	 */
	public abstract Runnable poll();

	/**
	 * @return true if the poll last returned with Runnable working very quickly
	 */
	public abstract boolean wasFastPoll();

}
