/*
 * Format for DynamoDB table data. It reports the DynamoDB type and returns null for both
 * separators. It refuses to build a RecordFormat by throwing, which points callers to
 * HiveActivity.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.dataFormat.RecordFormat;

import private_.com.amazonaws.services.datapipeline.type.DataFormatType;
import com.google.inject.Inject;

@DataPipelineObject(id = "DynamoDBDataFormat")
public class DynamoDBDataFormat extends AbstractDataFormat {
    @Inject
    public DynamoDBDataFormat() {
    }

    @Override
    public boolean isSameAs(AbstractDataFormat other) {
        // Nothing beyond the base check is compared, so equal class and columns are enough.
        if (super.isSameAs(other)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public DataFormatType getDataFormatType() {
        return DataFormatType.DynamoDB;
    }

    @Override
    public RecordFormat getRecordFormat(boolean isGzipCompressed) {
        // This always throws, so any writer path that asks this format for a RecordFormat fails
        // here.
        throw new RuntimeException("DynamoDBDataFormat cannot be written to directly, please use HiveActivity");
    }

    @Override
    public String getColumnSeparator() {
        return null;
    }

    @Override
    public String getRecordSeparator() {
        return null;
    }
}
