/*
 * Unloads data from a Redshift table into an S3 location. run builds an S3LoadUnLoadFormat from
 * the output node's directory, its data format characters and format type, its compression
 * keyword, the activity's insert mode and the command options. It then chooses the SQL to unload
 * and passes both to the loader.
 */
package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.activity.RedshiftCopyActivity;
import amazonaws.datapipeline.connector.dataformat.AbstractDataFormat;
import amazonaws.datapipeline.connector.redshift.RedshiftDataNode;
import amazonaws.datapipeline.connector.s3.S3DataNode;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.dataFormat.CompressionFormat;
import private_.com.amazonaws.services.datapipeline.redshift.RedshiftLoader;
import private_.com.amazonaws.services.datapipeline.redshift.S3LoadUnLoadFormat;

/**
 * Copies from Redshift table to S3.
 */
public class CopyFromRedshiftTableToS3 extends AbstractCancelableTask {

    private final RedshiftDataNode input;
    private final S3DataNode output;
    private final RedshiftCopyActivity copyActivity;
    private final S3DataNodeHelper dataNodeHelper;
    private final List<String> commandOptions;
    /**
     * Not final because run fills in a default query when none was supplied; that default then
     * stays on this object for any later run.
     */
    private String transformSql;

    public CopyFromRedshiftTableToS3(RedshiftLoader loader, RedshiftCopyActivity copyActivity,
        RedshiftDataNode input, S3DataNode output, String transformSql, List<String> commandOptions) {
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
        // The delimiter, quote and escape characters and the format type are all derived from this
        // one data format through the helper.
        AbstractDataFormat outputFormat = output.getDataFormat();
        S3LoadUnLoadFormat format = S3LoadUnLoadFormat.newBuilder()
                .withS3Path(dataNodeHelper.getOutputDirectory(output))
                .withDelimiter(dataNodeHelper.getEscapedColumnSeperator(outputFormat))
                .withQuoteCharacter(dataNodeHelper.getEscapedQuoteCharacter(outputFormat))
                .withEscapeCharacter(dataNodeHelper.getEscapedEscapeCharacter(outputFormat))
                .withInsertMode(copyActivity.getInsertMode())
                .withCommandOptions(commandOptions)
                .withFormatType(dataNodeHelper.getFormatType(outputFormat))
                .withCompressionFormat(CompressionFormat
                    .getCompressionFormatFromDataPipelineKeyword(output.getCompression()))
                .build();

        // With no transformSql, the whole input table is unloaded, qualified by its schema name
        // when one is given.
        if (transformSql == null) {
            // For schema sales and table orders this gives select * from sales.orders; with no
            // schema it gives select * from orders.
            transformSql = "select * from "
                    + (input.getSchemaName() == null ? "" : input.getSchemaName() + ".")
                    + input.getTableName();
        }

        // The query and the finished format are passed together to the loader.
        loader.loadIntoS3(transformSql, format);
    }

}
