/*
 * Holds the error ids as string constants, each equal to its own name; the private constructor
 * prevents instances.
 */
package private_.com.amazonaws.services.datapipeline.error;

/**
 * Error ids sent with a failed task. A failure reason may follow after a colon.
 */
public final class TaskErrorId {

	public static final String PRECONDITION_FAILED = "PRECONDITION_FAILED";
	public static final String ACTIVITY_FAILED = "ACTIVITY_FAILED";
	public static final String CANCELED = "CANCELED";
	public static final String OBJECT_IMPLEMENTATION_NOT_FOUND = "OBJECT_IMPLEMENTATION_NOT_FOUND";
	public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

	private TaskErrorId() {
	}
}
