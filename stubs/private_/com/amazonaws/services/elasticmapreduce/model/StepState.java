// Stand-in for the cloud SDK's managed Hadoop step states.
package private_.com.amazonaws.services.elasticmapreduce.model;

public enum StepState {
    PENDING, RUNNING, COMPLETED, CANCELLED, FAILED, INTERRUPTED;

    /** Throws IllegalArgumentException for a state not listed here. */
    public static StepState fromValue(String value) {
        return valueOf(value);
    }
}
