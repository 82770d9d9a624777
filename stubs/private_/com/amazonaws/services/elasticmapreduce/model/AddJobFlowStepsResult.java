// Stand-in for the cloud SDK's managed Hadoop add-steps result: the ids given to the steps.
package private_.com.amazonaws.services.elasticmapreduce.model;

import java.util.List;

public class AddJobFlowStepsResult {
    private final List<String> stepIds;

    public AddJobFlowStepsResult(List<String> stepIds) { this.stepIds = stepIds; }

    public List<String> getStepIds() { return stepIds; }
}
