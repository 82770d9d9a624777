/*
 * Holds the database and table of a table-backed node. Both connector requests and the exists
 * check throw UnsupportedOperationException naming the concrete subclass, so a task has to reach
 * the table through its database.
 */
package amazonaws.datapipeline.connector;

import amazonaws.datapipeline.database.Database;

/**
 * A table in a database. It only holds properties: connectors and the exists check throw.
 */
public abstract class SqlDataNode extends AbstractDataNode {
    @Property
    protected Database database;
    @Property
    protected String table;

    @Override
    public InputConnector getInputConnector() {
        throw new UnsupportedOperationException(
            "Input connectors are not yet supported for " + getClass().getSimpleName());
    }

    @Override
    public OutputConnector getOutputConnector() {
        throw new UnsupportedOperationException(
            "Output connectors are not yet supported for " + getClass().getSimpleName());
    }

    @Override
    public boolean exists() {
        // An Exists precondition on such a node therefore fails rather than returning false.
        throw new UnsupportedOperationException(
            "Exists precondition is not yet supported for " + getClass().getSimpleName());
    }
}
