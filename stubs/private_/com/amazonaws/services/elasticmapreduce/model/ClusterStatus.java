// Stand-in for the cloud SDK's managed Hadoop cluster status.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class ClusterStatus {
    private final String state;

    public ClusterStatus(String state) { this.state = state; }

    public String getState() { return state; }
}
