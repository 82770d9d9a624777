/*
 * Tracks nested metric scopes per thread, so callers enter before recording and exit afterwards on
 * that same thread.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

/**
 * A per-thread scope of metrics: entered by name, read with get, and left with exit.
 */
public interface MetricsScope {

	public void enter(String name);

	/**
	 * Leaves the scope entered last on this thread.
	 *
	 * @param emit whether the metrics gathered in the scope are to be sent on
	 */
	public void exit(boolean emit);

	/**
	 * The metrics of the scope entered last on this thread.
	 */
	public Metrics get();
}
