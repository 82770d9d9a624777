// Stand-in for the cloud SDK's data warehouse describe-clusters result.
package private_.com.amazonaws.services.redshift.model;

import java.util.List;

public class DescribeClustersResult {
    private final List<Cluster> clusters;

    public DescribeClustersResult(List<Cluster> clusters) { this.clusters = clusters; }

    public List<Cluster> getClusters() { return clusters; }
}
