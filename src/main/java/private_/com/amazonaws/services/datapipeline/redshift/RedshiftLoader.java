/*
 * Moves data between S3 or DynamoDB and warehouse tables, handing SQL work to RedshiftTableHelper
 * and S3 directory clearing to RedshiftS3Helper. Each load first fills a staging table and, when a
 * transform query is given, builds a second table from it. It then merges the chosen table into
 * the target according to the insert mode and finally tries to drop the staging tables whatever
 * happened. The table helper holds the connection and queue name, and cancel and close are passed
 * to it alone.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.s3.AmazonS3;

/**
 * Loads into and unloads from warehouse tables. A load goes through a temporary table named
 * staging (and staging2 when a transform query reshapes it) and then into the target table the
 * way the insert mode says.
 */
public class RedshiftLoader implements Closeable {
    private static Logger logger = Logger.getLogger(RedshiftLoader.class);

    private static final String STAGING = "staging";
    private static final String STAGING2 = "staging2";

    RedshiftTableHelper tableHelper;
    RedshiftS3Helper s3Helper;

    public RedshiftLoader(JdbcConnectionWithCredentials connection, AmazonS3 s3Client, String wlmQueue) {
        this.tableHelper = new RedshiftTableHelper(connection, wlmQueue);
        this.s3Helper = new RedshiftS3Helper(s3Client);
    }

    public boolean tableExists(Table table) {
        return tableHelper.tableExists(table);
    }

    /**
     * Runs the given create statement as it is.
     */
    public void createTable(Table table, String createTableSql) {
        logger.info("Creating table " + table.getQualifiedTableName());
        tableHelper.execute(createTableSql);
    }

    public Table describeTable(Table table) {
        return tableHelper.describeTable(table);
    }

    public void loadFromS3IntoTable(Table table, String transformSql, S3LoadUnLoadFormat format) {
        // Created outside the try: if creating it fails there is nothing to drop, and the finally
        // block is never reached.
        tableHelper.createStagingTable(table);
        try {
            tableHelper.loadIntoStagingTableFromS3(format);
            insertFromStaging(table, transformSql, format.getInsertMode());
        } finally {
            // Runs on success and on failure alike; transformSql tells it whether staging2 may
            // also exist.
            dropStaging(transformSql);
        }
    }

    public void loadFromDynamoDBIntoTable(Table table, String dynamoDBTableName, InsertMode insertMode,
            int readPercent, String transformSql, List<String> commandOptions) {
        tableHelper.createStagingTable(table);
        try {
            tableHelper.loadIntoStagingTableFromDynamoDB(dynamoDBTableName, readPercent, commandOptions);
            insertFromStaging(table, transformSql, insertMode);
        } finally {
            dropStaging(transformSql);
        }
    }

    /**
     * Unloads the result of selectSql into the format's S3 directory; TRUNCATE empties the
     * directory first.
     */
    public void loadIntoS3(String selectSql, S3LoadUnLoadFormat format) {
        if (format.getInsertMode() == InsertMode.TRUNCATE) {
            s3Helper.deleteContents(format.getS3Path());
        }
        // The TRUNCATE deletion happens before the export starts, so a failed export leaves the
        // directory already emptied.
        tableHelper.exportToLocation(selectSql, format);
    }

    private void insertFromStaging(Table table, String transformSql, InsertMode insertMode) {
        // With no transform the rows merge straight from staging; with one, staging2 is built from
        // transformSql and becomes the source of the merge instead.
        String stagingTableName = STAGING;
        if (transformSql != null) {
            tableHelper.createStaging2Table(transformSql, STAGING2);
            stagingTableName = STAGING2;
        }
        // Each insert mode maps to one helper merge; TRUNCATE here goes to copyFromStaging,
        // whereas in loadIntoS3 it clears the S3 directory.
        switch (insertMode) {
            case KEEP_EXISTING:
                tableHelper.insertFromStaging(table, stagingTableName);
                break;
            case OVERWRITE_EXISTING:
                tableHelper.updateAndInsertFromStaging(table, stagingTableName);
                break;
            case TRUNCATE:
                tableHelper.copyFromStaging(table, stagingTableName);
                break;
            case APPEND:
                tableHelper.appendStaging(table, stagingTableName);
                break;
        }
    }

    /**
     * Failures here are only logged, so they never hide the failure of the load itself.
     */
    private void dropStaging(String transformSql) {
        try {
            if (transformSql != null) {
                // The if exists guards the case where the load failed before createStaging2Table
                // had made staging2.
                tableHelper.execute("drop table if exists " + STAGING2);
            }
            tableHelper.dropStagingTable();
        } catch (RuntimeException e) {
            logger.warn("Unable to drop the staging tables", e);
        }
    }

    /**
     * Passes straight to the table helper; this class keeps no running state of its own.
     */
    public void cancel() {
        tableHelper.cancel();
    }

    @Override
    public void close() throws IOException {
        tableHelper.close();
    }
}
