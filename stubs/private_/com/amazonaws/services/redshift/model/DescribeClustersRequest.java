// Stand-in for the cloud SDK's data warehouse describe-clusters request.
package private_.com.amazonaws.services.redshift.model;

public class DescribeClustersRequest {
    private String clusterIdentifier;

    public DescribeClustersRequest withClusterIdentifier(String clusterIdentifier) {
        this.clusterIdentifier = clusterIdentifier;
        return this;
    }
}
