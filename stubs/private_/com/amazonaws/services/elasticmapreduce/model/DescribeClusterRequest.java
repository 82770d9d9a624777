// Stand-in for the cloud SDK's managed Hadoop describe-cluster request.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class DescribeClusterRequest {
    private String clusterId;

    public String getClusterId() { return clusterId; }

    public DescribeClusterRequest withClusterId(String clusterId) { this.clusterId = clusterId; return this; }
}
