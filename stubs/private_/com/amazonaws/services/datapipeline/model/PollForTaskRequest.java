// Stand-in for the pipeline service's poll request.
package private_.com.amazonaws.services.datapipeline.model;

public class PollForTaskRequest {
    private String workerGroup;
    private String hostname;
    private InstanceIdentity instanceIdentity;

    public String getWorkerGroup() { return workerGroup; }
    public String getHostname() { return hostname; }
    public InstanceIdentity getInstanceIdentity() { return instanceIdentity; }

    public void setInstanceIdentity(InstanceIdentity instanceIdentity) { this.instanceIdentity = instanceIdentity; }

    public PollForTaskRequest withWorkerGroup(String workerGroup) { this.workerGroup = workerGroup; return this; }
    public PollForTaskRequest withHostname(String hostname) { this.hostname = hostname; return this; }
}
