/*
 * Copies a DynamoDB table into a Redshift table through the shared RedshiftLoader. run first
 * resolves the target table, creating it from the output node's createTableSql when it is missing,
 * then describes it and marks its primary-key columns. It then passes the table, the source table
 * name, the insert mode, the read percentage, the optional transform SQL and the extra command
 * options to the loader in one call.
 */
package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.activity.RedshiftCopyActivity;
import amazonaws.datapipeline.connector.dynamo.DynamoDBDataNode;
import amazonaws.datapipeline.connector.redshift.RedshiftDataNode;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.redshift.Column;
import private_.com.amazonaws.services.datapipeline.redshift.InsertMode;
import private_.com.amazonaws.services.datapipeline.redshift.RedshiftLoader;
import private_.com.amazonaws.services.datapipeline.redshift.Table;

/**
 * Copies from DynamoDB table to Redshift table.
 */
public class CopyFromDynamoDBToRedshiftTable extends AbstractCancelableTask {

    private final DynamoDBDataNode input;
    private final RedshiftDataNode output;
    private final RedshiftCopyActivity copyActivity;
    private final S3DataNodeHelper dataNodeHelper;
    private final List<String> commandOptions;
    private final String transformSql;

    public CopyFromDynamoDBToRedshiftTable(RedshiftLoader loader, RedshiftCopyActivity copyActivity,
        DynamoDBDataNode input, RedshiftDataNode output, String transformSql, List<String> commandOptions) {
        super(loader);
        this.input = input;
        this.output = output;
        this.copyActivity = copyActivity;
        // Each task builds its own helper to read settings from the data nodes.
        dataNodeHelper = new S3DataNodeHelper();
        this.commandOptions = commandOptions;
        this.transformSql = transformSql;
    }

    @Override
    public void run() {
        Table table = getTable(new Table(output.getSchemaName(), output.getTableName()));
        String dynamoDbTableName = dataNodeHelper.getDynamoDBTableName(input);
        InsertMode insertMode = copyActivity.getInsertMode();
        // The read percentage is taken from the DynamoDB node through the helper and passed to the
        // loader unchanged.
        int readPercent = dataNodeHelper.getDynamoDBReadPercent(input);
        loader.loadFromDynamoDBIntoTable(table, dynamoDbTableName, insertMode, readPercent, transformSql, commandOptions);
    }

    /**
     * Existence is checked first, so an existing table is reused rather than recreated; without
     * createTableSql, a missing table fails the task with its qualified name in the message.
     */
    private Table getTable(Table table) {
        if (!loader.tableExists(table)) {
            String createTableSql = output.getCreateTableSql();
            if (createTableSql == null) {
                throw new RuntimeException("output table named '" + table.getQualifiedTableName() + "' doesn't exist and no createTableSql was provided");
            }
            loader.createTable(table, createTableSql);
        }
        // The loader's description is returned rather than the passed-in object, so the columns
        // reflect the real table. When primary keys are configured, each column's flag is set by
        // whether its name is in the list: columns id and name with keys [id] leave only id
        // primary. With no keys configured, the described flags are kept.
        Table resultTable =  loader.describeTable(table);
        if (output.getPrimaryKeys() != null) {
            for (Column column : resultTable.getColumns()) {
                column.setPrimary(output.getPrimaryKeys().contains(column.getName()));
            }
        }
        return resultTable;
    }
}
