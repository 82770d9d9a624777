/*
 * A record is nothing but its ordered values; its fields carry no names.
 */
package amazonaws.datapipeline.connector;

import java.util.List;

/**
 * One record: its field values in order.
 */
public interface Record {
    List<ByteArray> getFieldValues();
}
