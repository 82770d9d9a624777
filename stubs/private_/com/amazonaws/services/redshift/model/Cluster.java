// Stand-in for the cloud SDK's data warehouse cluster description.
package private_.com.amazonaws.services.redshift.model;

import java.util.List;

public class Cluster {
    private final String dBName;
    private final Endpoint endpoint;
    private final List<ClusterNode> clusterNodes;

    public Cluster(String dBName, Endpoint endpoint, List<ClusterNode> clusterNodes) {
        this.dBName = dBName;
        this.endpoint = endpoint;
        this.clusterNodes = clusterNodes;
    }

    public String getDBName() { return dBName; }
    public Endpoint getEndpoint() { return endpoint; }
    public List<ClusterNode> getClusterNodes() { return clusterNodes; }
}
