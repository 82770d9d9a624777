/*
 * Runs one copy. It first requires exactly one input and one output node, then takes the copy
 * direction from their node types. It opens a runner on the warehouse table node's database and
 * queue and hands that runner the matching copy object. The runner is closed on every path, even
 * when the copy throws, and a failure to close it is only logged. verifyNotCanceled is called
 * after the runner is closed and before FINISHED is returned.
 */
package amazonaws.datapipeline.activity;

import amazonaws.datapipeline.connector.DataNode;
import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.connector.dynamo.DynamoDBDataNode;
import amazonaws.datapipeline.connector.redshift.RedshiftDataNode;
import amazonaws.datapipeline.connector.s3.S3DataNode;
import amazonaws.datapipeline.objects.AbstractTask;
import amazonaws.datapipeline.redshift.CopyFromDynamoDBToRedshiftTable;
import amazonaws.datapipeline.redshift.CopyFromRedshiftTableToS3;
import amazonaws.datapipeline.redshift.CopyFromS3ToRedshiftTable;
import amazonaws.datapipeline.redshift.RedshiftActivityRunnerFactory;
import amazonaws.datapipeline.redshift.RedshiftActivityRunnerFactory.RedshiftActivityRunner;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.TaskRunContext;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.model.TaskStatus;
import private_.com.amazonaws.services.datapipeline.redshift.CancelableTask;
import private_.com.amazonaws.services.datapipeline.redshift.InsertMode;
import private_.com.amazonaws.services.datapipeline.redshift.RedshiftLoader;
import com.google.inject.Inject;

/**
 * Copies between a warehouse table and S3 or a DynamoDB table: S3 to table, DynamoDB table to
 * table, or table to S3, chosen by the types of its one input and one output data node. The copy
 * runs on its own thread while progress is reported; a cancel request stops it.
 */
@DataPipelineObject(id = "RedshiftCopyActivity")
public class RedshiftCopyActivity extends AbstractTask {
    private static Logger logger = Logger.getLogger(RedshiftCopyActivity.class);

    /**
     * How often the running copy reports progress and looks for a cancel request.
     */
    private static final int HEARTBEAT_MILLIS = 1000;

    /**
     * KEEP_EXISTING, OVERWRITE_EXISTING, TRUNCATE or APPEND.
     */
    @Property
    String insertMode;

    /**
     * A select over the table named staging that reshapes the loaded rows, or for an unload the
     * query whose result is written.
     */
    @Property
    String transformSql;

    /**
     * Passed unchanged to whichever copy object is built.
     */
    @Property
    List<String> commandOptions;

    /**
     * The query group (workload queue) the statements run in.
     */
    @Property
    String queue;

    /**
     * Makes one runner per run; run closes it before returning.
     */
    @Inject
    RedshiftActivityRunnerFactory runnerFactory;

    @Override
    public TaskStatus run(TaskRunContext context) {
        // Both lookups throw unless the list holds exactly one node, so a task with zero or two
        // inputs fails before any connection is opened.
        DataNode input = single(context.getInputConnectors(), "input");
        DataNode output = single(context.getOutputConnectors(), "output");
        RedshiftDataNode tableNode;
        // The table node is whichever end is the warehouse table: the output for S3 or DynamoDB
        // into a table, the input for a table out to S3. Any other pair, such as table to table or
        // S3 to S3, throws here.
        if (output instanceof RedshiftDataNode && (input instanceof S3DataNode || input instanceof DynamoDBDataNode)) {
            tableNode = (RedshiftDataNode) output;
        } else if (input instanceof RedshiftDataNode && output instanceof S3DataNode) {
            tableNode = (RedshiftDataNode) input;
        } else {
            throw new TaskExecutionException("RedshiftCopyActivity cannot copy from " + input.getClass().getSimpleName()
                    + " to " + output.getClass().getSimpleName());
        }

        // The connection is opened on the table node's database; a null queue property is passed
        // on unchanged.
        RedshiftActivityRunner runner = runnerFactory.create(tableNode.getDatabase(), queue);
        try {
            RedshiftLoader loader = runner.getLoader();
            CancelableTask copy;
            // The branch order matters. An S3 input means a load from S3 and a DynamoDB input
            // means a load from DynamoDB. Only the case left over, a table input with an S3 output
            // as checked above, unloads.
            if (input instanceof S3DataNode) {
                copy = new CopyFromS3ToRedshiftTable(loader, this, (S3DataNode) input, tableNode, transformSql,
                        commandOptions);
            } else if (input instanceof DynamoDBDataNode) {
                copy = new CopyFromDynamoDBToRedshiftTable(loader, this, (DynamoDBDataNode) input, tableNode,
                        transformSql, commandOptions);
            } else {
                copy = new CopyFromRedshiftTableToS3(loader, this, tableNode, (S3DataNode) output, transformSql,
                        commandOptions);
            }
            logger.info("Running " + copy.getClass().getSimpleName());
            // The context's progress reporter and the heartbeat interval go to the runner along
            // with the copy.
            runner.run(copy, context.getProgressReporter(), HEARTBEAT_MILLIS);
        } finally {
            try {
                // Closing in finally releases the connection even when the copy throws. A close
                // failure is only logged, so it cannot replace the copy's own exception.
                runner.close();
            } catch (IOException e) {
                logger.warn("Unable to close the warehouse connection", e);
            }
        }
        // This check comes after the close, so a cancelled run still releases its connection
        // first.
        verifyNotCanceled();
        return TaskStatus.FINISHED;
    }

    private DataNode single(List<DataNode> nodes, String field) {
        if (nodes.size() != 1) {
            throw new TaskExecutionException("RedshiftCopyActivity needs exactly one " + field + " but has "
                    + nodes.size());
        }
        return nodes.get(0);
    }

    /**
     * The value is trimmed and upper-cased before parsing, so " append " gives APPEND. A name that
     * is not an InsertMode constant makes valueOf throw IllegalArgumentException.
     */
    public InsertMode getInsertMode() {
        if (insertMode == null) {
            throw new TaskExecutionException("RedshiftCopyActivity needs an insertMode");
        }
        return InsertMode.valueOf(insertMode.trim().toUpperCase());
    }
}
