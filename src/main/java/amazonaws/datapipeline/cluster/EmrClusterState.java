package amazonaws.datapipeline.cluster;

/**
 * Coarse state derived from EMR's ClusterState. Only RUNNING counts as ready for
 * pollIfClusterRunningWithProgress.
 */
public enum EmrClusterState {
	/**
	 * Cluster is still waiting to enter the RUNNING state.
	 */
	STARTING,
	/**
	 * Cluster is available in one of the following states:
	 * RUNNING, WAITING. A cluster in the running state is running steps.
	 * A cluster in the waiting state is ready to run steps.
	 */
	RUNNING,
	/**
	 * The cluster has terminated or is in a state where it won't become ready.
	 */
	SHUTDOWN;
}
