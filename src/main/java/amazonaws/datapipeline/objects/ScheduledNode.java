package amazonaws.datapipeline.objects;

/**
 * A pipeline object that an activity or precondition names in its "node" field.
 */
public interface ScheduledNode {
}
