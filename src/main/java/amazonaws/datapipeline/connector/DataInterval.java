/*
 * Holds a fixed start and end; neither is checked for null or for order.
 */
package amazonaws.datapipeline.connector;

import org.joda.time.DateTime;

/**
 * The time span of data a node holds.
 */
public class DataInterval {
    private final DateTime start;
    private final DateTime end;

    public DataInterval(DateTime start, DateTime end) {
        this.start = start;
        this.end = end;
    }
}
