// Stand-in for the pipeline service's set-task-status request; the stand-in saves its fields as JSON.
package private_.com.amazonaws.services.datapipeline.model;

public class SetTaskStatusRequest {
    private String taskId;
    private String taskStatus;
    private String errorId;
    private String errorMessage;
    private String errorStackTrace;

    public String getTaskId() { return taskId; }

    public SetTaskStatusRequest withTaskId(String taskId) { this.taskId = taskId; return this; }
    /**
     * Takes only a string here; the SDK also has an overload taking TaskStatus.
     */
    public SetTaskStatusRequest withTaskStatus(String taskStatus) { this.taskStatus = taskStatus; return this; }
    public SetTaskStatusRequest withErrorId(String errorId) { this.errorId = errorId; return this; }
    public SetTaskStatusRequest withErrorMessage(String errorMessage) { this.errorMessage = errorMessage; return this; }
    public SetTaskStatusRequest withErrorStackTrace(String errorStackTrace) { this.errorStackTrace = errorStackTrace; return this; }
}
