// Stand-in for the pipeline service's poll request; the stand-in hands out tasks by worker group only.
package private_.com.amazonaws.services.datapipeline.model;

public class PollForTaskRequest {
    private String workerGroup;

    public String getWorkerGroup() { return workerGroup; }

    /**
     * Dropped here, as is hostname; the SDK sends both.
     */
    public void setInstanceIdentity(InstanceIdentity instanceIdentity) { }

    public PollForTaskRequest withWorkerGroup(String workerGroup) { this.workerGroup = workerGroup; return this; }
    public PollForTaskRequest withHostname(String hostname) { return this; }
}
