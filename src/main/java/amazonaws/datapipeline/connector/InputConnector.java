/*
 * close is redeclared without IOException, so callers need not catch it.
 */
package amazonaws.datapipeline.connector;

import java.io.Closeable;

/**
 * A source of records. readRecord returns null at the end of the input.
 */
public interface InputConnector extends Closeable {
    Record readRecord();

    @Override
    void close();
}
