// Stand-in for the cloud SDK's managed Hadoop describe-step result.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class DescribeStepResult {
    private final Step step;

    public DescribeStepResult(Step step) { this.step = step; }

    public Step getStep() { return step; }
}
