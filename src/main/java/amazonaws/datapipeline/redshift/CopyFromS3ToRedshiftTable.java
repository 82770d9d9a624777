/*
 * Loads delimited data from an S3 data node into a Redshift table. run resolves or creates the
 * target table, then derives the delimiter, record separator, quote, escape and format type from
 * the input's data format. It rejects combinations the load does not accept, builds an
 * S3LoadUnLoadFormat, and passes it with the table and the optional transform SQL to the loader.
 * All the format checks run before the loader's load call.
 */
package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.activity.RedshiftCopyActivity;
import amazonaws.datapipeline.connector.redshift.RedshiftDataNode;
import amazonaws.datapipeline.connector.s3.S3DataNode;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.dataFormat.CompressionFormat;
import private_.com.amazonaws.services.datapipeline.dataFormat.FormatType;
import private_.com.amazonaws.services.datapipeline.redshift.Column;
import private_.com.amazonaws.services.datapipeline.redshift.RedshiftLoader;
import private_.com.amazonaws.services.datapipeline.redshift.S3LoadUnLoadFormat;
import private_.com.amazonaws.services.datapipeline.redshift.Table;

/**
 * Copies from S3 to Redshift table.
 */
public class CopyFromS3ToRedshiftTable extends AbstractCancelableTask {

    private final S3DataNode input;
    private final RedshiftDataNode output;
    private final RedshiftCopyActivity copyActivity;
    private final S3DataNodeHelper dataNodeHelper;
    private final List<String> commandOptions;
    private final String transformSql;

    public CopyFromS3ToRedshiftTable(RedshiftLoader loader, RedshiftCopyActivity copyActivity,
        S3DataNode input, RedshiftDataNode output, String transformSql, List<String> commandOptions) {
        super(loader);
        this.input = input;
        this.output = output;
        this.copyActivity = copyActivity;
        dataNodeHelper = new S3DataNodeHelper();
        this.commandOptions = commandOptions;
        this.transformSql = transformSql;
    }

    @Override
    public void run() {
        // The table is resolved before the format checks, so a table may already have been created
        // from createTableSql when a later check throws.
        Table table = getTable(output.getSchemaName(), output.getTableName());
        // Every format value comes from the helper, which is also called when the input has no
        // data format; the record-separator message reports that case as undefined.
        String columnDelimiter = dataNodeHelper.getEscapedColumnSeperator(input.getDataFormat());
        String recordSeparator = dataNodeHelper.getEscapedRecordSeperator(input.getDataFormat());
        String quoteCharacter = dataNodeHelper.getEscapedQuoteCharacter(input.getDataFormat());
        String escapeCharacter = dataNodeHelper.getEscapedEscapeCharacter(input.getDataFormat());
        FormatType formatType = dataNodeHelper.getFormatType(input.getDataFormat());

        // Only a newline record separator is accepted, compared in its escaped form of backslash
        // followed by n; any other value, such as a pipe, fails with the data format's raw
        // separator in the message.
        if (!recordSeparator.equals("\\n")) {
            String suppliedRecordCharacter = (input.getDataFormat() != null) ? input.getDataFormat().getRecordSeparator() : "undefined";
            throw new RuntimeException("Record separator must be '\\n' for imports into Redshift but was '" + suppliedRecordCharacter + "'");
        }

        // For CSV, the escape character must be a double quote, given either escaped or plain; for
        // example, a backslash escape with CSV format throws.
        if (formatType == FormatType.CSV
            && !escapeCharacter.equals("\\\"") && !escapeCharacter.equals("\"")) {
            throw new RuntimeException("The escape character must be '\"' to import into Redshift using CSV format but was '" + escapeCharacter + "'");
        }

        // For TSV, the escape character must be a backslash, given either doubled or single. Other
        // format types skip both escape checks.
        if (formatType == FormatType.TSV
            && !escapeCharacter.equals("\\\\") && !escapeCharacter.equals("\\")) {
            throw new RuntimeException("The escape character must be '\\' to import into Redshift using TSV format but was '" + escapeCharacter + "'");
        }

        // Only the delimiter and quote characters go into the format. The manifest flag is true
        // exactly when the input node has a manifest path.
        S3LoadUnLoadFormat format = S3LoadUnLoadFormat.newBuilder()
                .withCompressionFormat(CompressionFormat.getCompressionFormatFromDataPipelineKeyword(input.getCompression()))
                .withInsertMode(copyActivity.getInsertMode())
                .withDelimiter(columnDelimiter)
                .withQuoteCharacter(quoteCharacter)
                .withCommandOptions(commandOptions)
                .withS3Path(dataNodeHelper.getInputPath(input))
                .withFormatType(formatType)
                .withManifestPathUsed(input.getManifestPath() != null)
                .build();

        // transformSql may be null and is passed as given.
        loader.loadFromS3IntoTable(table, transformSql, format);
    }

    /** Get the table object for the given schemaName and tableName */
    private Table getTable(String schemaName, String tableName) {
        // The null-name check runs before any loader call, so no lookup is made without a table
        // name.
        Table table = new Table(schemaName, tableName);
        if (tableName == null) {
            throw new RuntimeException("No table name was provided on the output data node");
        }
        // An existing table is reused; a missing one is created from createTableSql, or the task
        // fails with the qualified table name in the message.
        if (!loader.tableExists(table)) {
            String createTableSql = output.getCreateTableSql();
            if (createTableSql == null) {
                throw new RuntimeException("output table named '" + table.getQualifiedTableName() + "' doesn't exist and no createTableSql was provided");
            }
            loader.createTable(table, createTableSql);
        }
        // When keys are configured, primary flags are set from the output node's key list by
        // column name, replacing what the description reported.
        Table resultTable =  loader.describeTable(table);
        if (output.getPrimaryKeys() != null) {
            for (Column column : resultTable.getColumns()) {
                column.setPrimary(output.getPrimaryKeys().contains(column.getName()));
            }
        }
        return resultTable;
    }
}
