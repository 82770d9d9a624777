/*
 * Precondition that holds when the data node referenced by the scheduled task exists;
 * AbstractPrecondition's retry loop calls evaluate repeatedly until it returns true or the
 * deadline passes.
 */
package amazonaws.datapipeline.preconditions;

import amazonaws.datapipeline.connector.DataNode;
import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.taskrunner.ProgressReporter;
import amazonaws.datapipeline.taskrunner.TaskRunContext;

import com.google.inject.Inject;

/**
 * This class checks that the referenced data node exists.
 */
@DataPipelineObject (id = "Exists")
public class Exists extends AbstractPrecondition {

    private DataNode node;

    @Inject
    ProgressReporter reporter;

    @Override 
    public boolean evaluate(TaskRunContext context) {
        // The node is looked up from the context only on the first call and cached, so later
        // retries on this object reuse it; a reference that is not a DataNode fails the cast.
        if (node == null) {
            node = (DataNode) context.getReferencedScheduledNode();
        }
        return node.exists();
    }
}
