// Stand-in for the cloud SDK's managed Hadoop cluster description: its status and master host.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class Cluster {
    private final ClusterStatus status;
    private final String masterPublicDnsName;

    public Cluster(String state, String masterPublicDnsName) {
        this.status = new ClusterStatus(state);
        this.masterPublicDnsName = masterPublicDnsName;
    }

    public ClusterStatus getStatus() { return status; }
    public String getMasterPublicDnsName() { return masterPublicDnsName; }
}
