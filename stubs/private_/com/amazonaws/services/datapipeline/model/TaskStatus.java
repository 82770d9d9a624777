// Stand-in for the pipeline service's task status values (only those the runner sends).
package private_.com.amazonaws.services.datapipeline.model;

public enum TaskStatus {
    FINISHED, FAILED, FALSE
}
