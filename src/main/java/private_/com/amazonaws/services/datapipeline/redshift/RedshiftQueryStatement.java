/*
 * Wraps one Redshift prepared statement that carries a query group label. The constructor first
 * sets query_group on the connection, then prepares sql and binds vars to its placeholders, so
 * creating the object already runs one statement; execute and executeQuery only run the prepared
 * one. Every failure becomes a QueryStatementException that carries this object, so callers can
 * read getQueryGroupId, and any CREDENTIALS secret is masked in the message and in the logs.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

import com.google.common.base.Strings;

public class RedshiftQueryStatement implements QueryStatement {
    private static Logger logger = Logger.getLogger(RedshiftQueryStatement.class);
    PreparedStatement stmt;
    PreparedStatement resetQueryStmt;

    String queryGroupId;
    String sql;
    List<? extends Object> vars;
    
    
    /**
     * @param queryGroupId -
     *            unique id for this statement. If null or empty, one will be generated.
     */
    RedshiftQueryStatement(Connection connection, RandomId sessionId, String queryGroupId, String sql,
            List<?extends Object> vars) {
        
        // create an ID that is unique per query, prefixed with the session id
        this.queryGroupId = !Strings.isNullOrEmpty(queryGroupId) ? queryGroupId : sessionId.toString() + ":" + new RandomId().toString();
        this.vars = vars;
        this.sql = sql;
        try {
            // Set query group. labels this query with the session id, such that, we can cancel by session id.
            String queryGroupSql = String.format("set query_group to '%s'", this.queryGroupId.replace("'", "''"));
            // Single quotes in the id are doubled because the id is written into a quoted literal;
            // for example a'b becomes 'a''b'.
            logger.info("sql: "+queryGroupSql);
            PreparedStatement queryGroupStmt = connection.prepareStatement(queryGroupSql);
            try {
                // query_group is a session setting, so it labels whatever runs next on this
                // connection, including stmt when it is executed later.
                queryGroupStmt.execute();
            } finally {
                // Closed in finally so the label statement is released even when SET fails.
                queryGroupStmt.close();
            }
            logger.info("sql: "+maskCredentials(sql));
            stmt = connection.prepareStatement(sql);
            int index = 1;
            if (vars != null) {
                for (Object var: vars) {
                    logger.info("var: "+var);
                    // JDBC parameters count from 1, so vars bind to the ? marks in list order; a
                    // null list binds nothing.
                    stmt.setObject(index++, var);
                }
            }
        } catch (SQLException e) {
            throw new QueryStatementException(this, "Exception " + e.getMessage() + " while executing " + maskCredentials(sql), e);
        }
    }

    /**
     * Hides the values of a CREDENTIALS clause so they do not end up in logs
     */
    private static String maskCredentials(String text) {
        if (text == null) {
            return null;
        }
        // Case-insensitive and applied to every match; for example CREDENTIALS
        // 'aws_access_key_id=K;aws_secret_access_key=S' becomes CREDENTIALS '****', keeping the
        // keyword and the quotes.
        return text.replaceAll("(?i)(CREDENTIALS\\s+')[^']*(')", "$1****$2");
    }

    /**
     * Returns the java.sql.PreparedStatement kept internally This
     * PreparedStatement will have it's queryGroup set to what's currently in
     * getQueryGroupId()
     */
    public PreparedStatement getPreparedStatement() {
        return stmt;
    }

    @Override
    public String getQueryGroupId() {
        return queryGroupId;
    }

    @Override
    public ResultSet executeQuery() {
        try {
            return stmt.executeQuery();
        } catch (Exception e) {
            throw new QueryStatementException(this, "Exception " + e.getMessage() + " while executing " + maskCredentials(sql), e);
        }
    }

    @Override
    public void execute() {
        try {
            stmt.execute();
        } catch (Exception e) {
            throw new QueryStatementException(this, "Exception " + e.getMessage() + " while executing " + maskCredentials(sql), e);
        }
    }
}
