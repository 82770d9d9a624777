/*
 * Wraps a task id so it can be bound by type; toString returns the id unchanged.
 */
package amazonaws.datapipeline.taskrunner;

/**
 * The task id of the work that a task-level injector belongs to.
 */
public class WorkId {

    private final String id;

    public WorkId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
