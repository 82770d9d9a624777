// Stand-in for the pipeline service's poll result; the task object is null when no task is waiting.
package private_.com.amazonaws.services.datapipeline.model;

public class PollForTaskResult {
    private TaskObject taskObject;

    public TaskObject getTaskObject() { return taskObject; }

    public PollForTaskResult withTaskObject(TaskObject taskObject) { this.taskObject = taskObject; return this; }
}
