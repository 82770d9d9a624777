/*
 * Factory that hands out a new TaskRunContextModule for each task object and reporter pair.
 */
package amazonaws.datapipeline.taskrunner;

import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import com.google.inject.Module;

public class TaskRunContextModuleBuilder
{
    public Module create(TaskObject workObject, ProgressReporter reporter)
    {
        return new TaskRunContextModule(workObject, reporter);
    }
}
