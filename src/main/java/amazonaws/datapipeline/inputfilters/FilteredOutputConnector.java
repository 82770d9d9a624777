/*
 * Base for output connectors that wrap another output connector; subclasses write through the
 * protected field, and close passes straight on to the wrapped connector, which may throw
 * TaskExecutionException.
 */
package amazonaws.datapipeline.inputfilters;

import amazonaws.datapipeline.connector.OutputConnector;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;

public abstract class FilteredOutputConnector implements OutputConnector {

    protected OutputConnector connector;
    
    public FilteredOutputConnector(OutputConnector connector) {
        this.connector = connector;
    }
    
    @Override
    public void close() throws TaskExecutionException {
        connector.close();
    }

    public OutputConnector getConnector() {
      return connector;
    }
}
