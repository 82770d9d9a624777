package amazonaws.datapipeline.preconditions;

import amazonaws.datapipeline.taskrunner.TaskRunContext;

import org.joda.time.Period;

/**
 * This interface specifies the methods are required to be implemented by
 * a precondition checker.
 *
 */
public interface Precondition {
    /**
     * Checks whether the specified condition for this object is satisfied.
     */
    boolean evaluate(TaskRunContext context);

    /** 
     * Duration after which progress is reported while the precondition
     * is being executed.
     */
    Period getReportProgressTimeout();      
}
