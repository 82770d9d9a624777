/*
 * Base for input connectors that wrap another input connector; subclasses read through the
 * protected field, and closing the wrapper closes the wrapped one.
 */
package amazonaws.datapipeline.inputfilters;

import amazonaws.datapipeline.connector.InputConnector;

public abstract class FilteredInputConnector implements InputConnector {
    protected InputConnector connector;
    
    public FilteredInputConnector(InputConnector connector) {
        this.connector = connector;
    }

    @Override
    public void close() {
        connector.close();
    }
    
    public InputConnector getConnector() {
        return this.connector;
    }
}
