/*
 * Unchecked exception for task failures; as a root cause, TaskPoller leaves its class name out of
 * the failure reason.
 */
package amazonaws.datapipeline.taskrunner;

public class TaskExecutionException extends RuntimeException {
    private static final long serialVersionUID = 9169396575474716686L;

    public TaskExecutionException(Throwable e) {
        super(e);
    }

    public TaskExecutionException(String message, Throwable e) {
        super(message, e);
    }

    public TaskExecutionException(String message) {
        super(message);
    }

}
