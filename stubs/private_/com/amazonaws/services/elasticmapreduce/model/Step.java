// Stand-in for the cloud SDK's managed Hadoop step description.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class Step {
    private final StepStatus status;

    public Step(String state) { this.status = new StepStatus(state); }

    public StepStatus getStatus() { return status; }
}
