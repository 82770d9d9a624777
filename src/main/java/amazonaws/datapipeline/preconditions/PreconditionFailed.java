/*
 * Exception type for a failed precondition; its three constructors pass a message, a cause, or
 * both straight to TaskExecutionException.
 */
package amazonaws.datapipeline.preconditions;

import amazonaws.datapipeline.taskrunner.TaskExecutionException;

/**
 * Thrown when a precondition fails.
 */
public class PreconditionFailed extends TaskExecutionException {

    private static final long serialVersionUID = 5160508308777524591L;

    public PreconditionFailed(String message, Throwable e) {
        super(message, e);
    }

    public PreconditionFailed(String message) {
        super(message);
    }

    public PreconditionFailed(Throwable e) {
        super(e);
    }

}
