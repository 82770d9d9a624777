// Stand-in for the cloud SDK's managed Hadoop step status.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class StepStatus {
    private final String state;

    public StepStatus(String state) { this.state = state; }

    public String getState() { return state; }
}
