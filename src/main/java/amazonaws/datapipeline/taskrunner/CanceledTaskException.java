/*
 * Unchecked exception signalling that a task was canceled, carrying a message, a cause, or both.
 */
package amazonaws.datapipeline.taskrunner;

public class CanceledTaskException extends RuntimeException {
    public CanceledTaskException(Throwable e) {
        super(e);

	}	

	public CanceledTaskException(String message, Throwable e) {
		super(message, e);
	}

	public CanceledTaskException(String message) {
		super(message);
	}
}
