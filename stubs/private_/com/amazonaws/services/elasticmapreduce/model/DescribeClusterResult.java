// Stand-in for the cloud SDK's managed Hadoop describe-cluster result.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class DescribeClusterResult {
    private final Cluster cluster;

    public DescribeClusterResult(Cluster cluster) { this.cluster = cluster; }

    public Cluster getCluster() { return cluster; }
}
