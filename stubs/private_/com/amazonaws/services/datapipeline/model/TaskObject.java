// Stand-in for the pipeline service's task: ids and the pipeline objects the task carries, keyed by object id.
package private_.com.amazonaws.services.datapipeline.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskObject {
    private String taskId;
    private String pipelineId;
    private String attemptId;
    private Map<String, PipelineObject> objects = new LinkedHashMap<String, PipelineObject>();

    public String getTaskId() { return taskId; }
    public String getPipelineId() { return pipelineId; }
    public String getAttemptId() { return attemptId; }
    public Map<String, PipelineObject> getObjects() { return objects; }

    public TaskObject withTaskId(String taskId) { this.taskId = taskId; return this; }
    public TaskObject withPipelineId(String pipelineId) { this.pipelineId = pipelineId; return this; }
    public TaskObject withAttemptId(String attemptId) { this.attemptId = attemptId; return this; }
    public TaskObject withObjects(Map<String, PipelineObject> objects) { this.objects = objects; return this; }
}
