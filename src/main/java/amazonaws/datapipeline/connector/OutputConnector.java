/*
 * writeRecord may throw IOException, while close is redeclared to throw no checked exception.
 */
package amazonaws.datapipeline.connector;

import java.io.Closeable;
import java.io.IOException;

/**
 * A sink of records; close commits what was written.
 */
public interface OutputConnector extends Closeable {
    void writeRecord(Record record) throws IOException;

    @Override
    void close();
}
