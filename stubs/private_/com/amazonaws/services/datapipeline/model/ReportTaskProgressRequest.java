// Stand-in for the pipeline service's progress report request.
package private_.com.amazonaws.services.datapipeline.model;

import java.util.List;

public class ReportTaskProgressRequest {
    private String taskId;
    private List<Field> fields;

    public String getTaskId() { return taskId; }
    public List<Field> getFields() { return fields; }

    public void setFields(List<Field> fields) { this.fields = fields; }

    public ReportTaskProgressRequest withTaskId(String taskId) { this.taskId = taskId; return this; }
}
