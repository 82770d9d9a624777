// Stand-in for the cloud SDK's data warehouse describe-clusters request; the stand-in describes
// the same cluster whatever its identifier.
package private_.com.amazonaws.services.redshift.model;

public class DescribeClustersRequest {
    public DescribeClustersRequest withClusterIdentifier(String clusterIdentifier) {
        return this;
    }
}
