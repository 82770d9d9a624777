/*
 * Declares a pipeline data node, registered as CloudSearchDataNode, whose only state is the
 * injected domainName property exposed through its getter. Both connector getters and the exists
 * check throw UnsupportedOperationException unconditionally, so the node can name a domain but
 * cannot be read, written or checked.
 */
package amazonaws.datapipeline.connector.cloudsearch;

import amazonaws.datapipeline.connector.AbstractDataNode;
import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.OutputConnector;
import amazonaws.datapipeline.connector.Property;

import com.google.inject.Inject;

@DataPipelineObject(id = "CloudSearchDataNode")
public class CloudSearchDataNode extends AbstractDataNode {
    @Property
    private String domainName;

    @Inject
    protected CloudSearchDataNode() {
    }

    public String getDomainName() {
        return this.domainName;
    }

    @Override
    public InputConnector getInputConnector() {
        throw new UnsupportedOperationException("Input connectors are not yet supported for CloudSearchDataNode");
    }

    @Override
    public OutputConnector getOutputConnector() {
        throw new UnsupportedOperationException("Output connectors are not yet supported for CloudSearchDataNode");
    }

    @Override
    public boolean exists() {
        throw new UnsupportedOperationException("Exists precondition is not yet supported for CloudSearchDataNode");
    }
}
