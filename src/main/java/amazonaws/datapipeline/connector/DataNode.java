/*
 * Adds to whatever ScheduledNode declares: a connector for each direction and an existence check.
 */
package amazonaws.datapipeline.connector;

import amazonaws.datapipeline.objects.ScheduledNode;

/**
 * A data location a task reads, writes or checks.
 */
public interface DataNode extends ScheduledNode {
    InputConnector getInputConnector();

    OutputConnector getOutputConnector();

    /**
     * Used by the Exists precondition. Data nodes that cannot check throw
     * UnsupportedOperationException.
     */
    boolean exists();
}
