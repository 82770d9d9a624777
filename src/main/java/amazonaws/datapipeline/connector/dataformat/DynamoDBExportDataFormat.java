/*
 * A DynamoDBDataFormat whose column list always ends with a schemaless column named item of custom
 * type MAP<STRING, STRING>, appended after any declared columns. isSchemalessColumnType lets other
 * code spot that column by its type.
 */
package amazonaws.datapipeline.connector.dataformat;

import amazonaws.datapipeline.connector.DataPipelineObject;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.type.ColumnDefinition;
import private_.com.amazonaws.services.datapipeline.type.CustomType;
import private_.com.amazonaws.services.datapipeline.type.DataFormatType;
import private_.com.amazonaws.services.datapipeline.type.DataType;
import private_.com.amazonaws.services.datapipeline.type.Schema;
import com.google.common.collect.Lists;

@DataPipelineObject(id = "DynamoDBExportDataFormat")
public class DynamoDBExportDataFormat extends DynamoDBDataFormat {

    private static String schemalessColumnName = "item";
    private static DataType schemalessColumnType =
        new CustomType("MAP<STRING, STRING>");

    @Override
    public List<ColumnDefinition> getColumns() {
        // A fresh list is built on every call. With no columns declared the result holds only the
        // item column, so this never returns null, unlike the base getColumns.
        List<ColumnDefinition> columns = Lists.newArrayList();
        if (this.column != null) {
            columns.addAll(new Schema(this.column).getColumnDefinitions());
        }
        columns.add(new ColumnDefinition(schemalessColumnName, schemalessColumnType));
        return columns;
    }

    public static boolean isSchemalessColumnType(DataType columnType) {
        // Compares against the single static type instance that getColumns attaches to the item
        // column.
        return schemalessColumnType.equals(columnType);
    }

    @Override
    public DataFormatType getDataFormatType() {
        return DataFormatType.DynamoDB;
    }
}
