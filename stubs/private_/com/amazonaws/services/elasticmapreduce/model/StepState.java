// Stand-in for the cloud SDK's managed Hadoop step states (only the one the stand-in gives).
package private_.com.amazonaws.services.elasticmapreduce.model;

public enum StepState {
    PENDING;

    /** Throws IllegalArgumentException for a state not listed here. */
    public static StepState fromValue(String value) {
        // A null value throws NullPointerException here, where the SDK's fromValue throws
        // IllegalArgumentException for null too.
        return valueOf(value);
    }
}
