/*
 * Precondition that runs a configured SQL query and compares the single value it returns with
 * optional thresholds. Each evaluate call gets a connection from the injected factory, prepares
 * and executes the query, and checks the first row's only column against greaterThan, lessThan,
 * equalTo and isTrue, any of which may be left unset. The prepared statement is kept in a field so
 * that cancel can abort a query that is running.
 */
package amazonaws.datapipeline.preconditions;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.database.ConnectionFactory;
import amazonaws.datapipeline.database.Database;
import amazonaws.datapipeline.taskrunner.TaskRunContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.exceptions.Exceptions;
import com.google.inject.Inject;

@DataPipelineObject (id = "RdsSqlPrecondition")
public class RdsSqlPrecondition extends AbstractPrecondition {

    private static Logger logger = Logger.getLogger(RdsSqlPrecondition.class);

    @Property
    Database rdsDatabase;

    @Property
    String query;

    @Property
    Integer greaterThan;

    @Property
    Integer lessThan;

    @Property
    Integer equalTo;

    @Property
    Boolean isTrue;

    @Inject
    ConnectionFactory connectionFactory;

    private PreparedStatement stmt;

    @Override
    public boolean evaluate(TaskRunContext context) {
        Connection connection = null;
        ResultSet rs = null;
        try {
            connection = connectionFactory.getConnection(rdsDatabase);
            // Stored in a field rather than a local so cancel() can reach the statement that is
            // currently executing.
            stmt = connection.prepareStatement(query);
            // JDBC query timeouts are in seconds, so each execution is limited to 120 seconds.
            stmt.setQueryTimeout(120);
            rs = stmt.executeQuery();
            // Only the first row is read. An empty result is raised as an error and handled by the
            // catch below, rather than being returned as an unmet condition.
            if (!rs.next()) {
                throw new RuntimeException("Query returned zero rows");
            }
            if (rs.getMetaData().getColumnCount() != 1) {
                throw new RuntimeException("Query did not return exactly one column");
            }
            // Each bound that is set must hold for the first column's value, and unset bounds are
            // skipped, so with none set any one-column result passes. Example: greaterThan 5,
            // lessThan 10 and a value of 7 gives true; a value of 10 fails the lessThan check.
            if ((greaterThan != null) && !(rs.getLong(1) > greaterThan)) {
                return false;
            }
            if ((lessThan != null) && !(rs.getLong(1) < lessThan.intValue())) {
                return false;
            }
            if ((equalTo != null) && (rs.getLong(1) != equalTo.intValue())) {
                return false;
            }
            // isTrue reads the same column as a boolean; with isTrue set to false, a false value
            // passes.
            if ((isTrue != null) && (rs.getBoolean(1) != isTrue)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Exceptions.throwRuntimeException(e);
            return false;
        } finally {
            // The result set and connection are closed on every path, including the early false
            // returns; a failure while closing is passed on as well.
            try {
                if (null != rs) {
                    rs.close();
                }
                if (null != connection) {
                    connection.close();
                }
            } catch (Exception e) {
                Exceptions.throwRuntimeException(e);
            }
        }
    }

    // Cancels the last prepared statement if it is still open; any exception from the cancel is
    // only logged, not rethrown.
    @Override
    public void cancel() {
        try {
            if (stmt != null && !stmt.isClosed()) {
                stmt.cancel();
            }
        } catch (Exception e) {
            logger.warn("Failed to cancel the sql statement.", e);
        }
    }

}
