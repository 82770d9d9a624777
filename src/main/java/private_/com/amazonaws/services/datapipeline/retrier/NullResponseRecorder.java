/*
 * Ignores every response, for retriers whose results need not be kept.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

public class NullResponseRecorder implements ResponseRecorder {

	@Override
	public void record(String operation, Object response) {
	}
}
