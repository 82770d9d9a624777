// Stand-in for the cloud SDK's managed Hadoop cluster states.
package private_.com.amazonaws.services.elasticmapreduce.model;

public enum ClusterState {
    STARTING, BOOTSTRAPPING, RUNNING, WAITING, TERMINATING, TERMINATED, TERMINATED_WITH_ERRORS;

    /** Throws IllegalArgumentException for a state not listed here. */
    public static ClusterState fromValue(String value) {
        // A null value throws NullPointerException here, where the SDK's fromValue throws
        // IllegalArgumentException for null too.
        return valueOf(value);
    }
}
