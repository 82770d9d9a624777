// Stand-in for the cloud SDK's managed Hadoop describe-step request.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class DescribeStepRequest {
    private String clusterId;
    private String stepId;

    public String getClusterId() { return clusterId; }
    public String getStepId() { return stepId; }

    public DescribeStepRequest withClusterId(String clusterId) { this.clusterId = clusterId; return this; }
    public DescribeStepRequest withStepId(String stepId) { this.stepId = stepId; return this; }
}
