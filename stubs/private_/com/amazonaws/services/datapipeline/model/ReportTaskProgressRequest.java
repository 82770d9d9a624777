// Stand-in for the pipeline service's progress report request; the stand-in counts reports and keeps no fields.
package private_.com.amazonaws.services.datapipeline.model;

import java.util.List;

public class ReportTaskProgressRequest {
    private String taskId;

    public String getTaskId() { return taskId; }

    /**
     * Fields are dropped here; the SDK sends them.
     */
    public void setFields(List<Field> fields) { }

    public ReportTaskProgressRequest withTaskId(String taskId) { this.taskId = taskId; return this; }
}
