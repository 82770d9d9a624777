// Stand-in for the cloud SDK's data warehouse cluster node.
package private_.com.amazonaws.services.redshift.model;

public class ClusterNode {
    private final String nodeRole;
    private final String privateIPAddress;

    public ClusterNode(String nodeRole, String privateIPAddress) {
        this.nodeRole = nodeRole;
        this.privateIPAddress = privateIPAddress;
    }

    public String getNodeRole() { return nodeRole; }
    public String getPrivateIPAddress() { return privateIPAddress; }
}
