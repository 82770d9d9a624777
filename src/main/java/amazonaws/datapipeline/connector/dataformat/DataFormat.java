/*
 * Shared contract for data formats: the format type, the column and record separators, which some
 * implementations return as null, and the column definitions.
 */
package amazonaws.datapipeline.connector.dataformat;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.type.ColumnDefinition;
import private_.com.amazonaws.services.datapipeline.type.DataFormatType;

public interface DataFormat {
    DataFormatType getDataFormatType();

    String getColumnSeparator();

    String getRecordSeparator();

    List<ColumnDefinition> getColumns();
}
