// Stand-in for the pipeline service's progress report result: whether the task was canceled.
package private_.com.amazonaws.services.datapipeline.model;

public class ReportTaskProgressResult {
    private Boolean canceled;

    public Boolean isCanceled() { return canceled; }

    public ReportTaskProgressResult withCanceled(Boolean canceled) { this.canceled = canceled; return this; }
}
