/*
 * Holds the escape, record and column separator properties used by CSV, TSV and Custom. The
 * getters here return the raw values, which can be null. Each of those subclasses overrides them
 * to supply its own defaults, and they read the package-private fields directly.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.Property;

public abstract class ValueSeparatedFormat extends AbstractDataFormat {
    @Property
    String escapeChar;

    @Property
    String recordSeparator;

    @Property
    String columnSeparator;

    public String getEscapeChar() {
        return escapeChar;
    }

    public void setEscapeChar(String escapeChar) {
        this.escapeChar = escapeChar;
    }

    @Override
    public String getRecordSeparator() {
        return recordSeparator;
    }

    public void setRecordSeparator(String recordSeparator) {
        this.recordSeparator = recordSeparator;
    }

    @Override
    public String getColumnSeparator() {
        return columnSeparator;
    }

    public void setColumnSeparator(String columnSeparator) {
        this.columnSeparator = columnSeparator;
    }
}
