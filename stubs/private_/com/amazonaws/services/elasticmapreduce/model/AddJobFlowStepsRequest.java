// Stand-in for the cloud SDK's managed Hadoop add-steps request.
package private_.com.amazonaws.services.elasticmapreduce.model;

import java.util.Arrays;
import java.util.List;

public class AddJobFlowStepsRequest {
    private String jobFlowId;
    private List<StepConfig> steps;

    public String getJobFlowId() { return jobFlowId; }
    public List<StepConfig> getSteps() { return steps; }

    public AddJobFlowStepsRequest withJobFlowId(String jobFlowId) { this.jobFlowId = jobFlowId; return this; }
    /**
     * Varargs only here; the SDK also takes a collection.
     */
    public AddJobFlowStepsRequest withSteps(StepConfig... steps) { this.steps = Arrays.asList(steps); return this; }
}
