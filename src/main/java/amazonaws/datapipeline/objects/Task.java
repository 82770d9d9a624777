/*
 * run is the task's work, returning a TaskStatus, and Cancellable supplies setCanceled, which
 * AbstractTask implements to reach a task from outside run.
 */
package amazonaws.datapipeline.objects;

import amazonaws.datapipeline.taskrunner.TaskRunContext;

import private_.com.amazonaws.services.datapipeline.model.TaskStatus;
import private_.com.amazonaws.services.datapipeline.runner.Cancellable;

/**
 * A pipeline object that the task runner runs: an activity or a precondition.
 */
public interface Task extends Cancellable {

    TaskStatus run(TaskRunContext context);

    String getName();
}
