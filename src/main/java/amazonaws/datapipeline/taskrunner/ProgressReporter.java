/*
 * Contract for sending a progress report, with or without fields; either call may throw
 * CanceledTaskException.
 */
package amazonaws.datapipeline.taskrunner;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.model.Field;

public interface ProgressReporter {

	public abstract void reportProgress() throws CanceledTaskException;

	public abstract void reportProgress(List<Field> fields) throws CanceledTaskException;

}
