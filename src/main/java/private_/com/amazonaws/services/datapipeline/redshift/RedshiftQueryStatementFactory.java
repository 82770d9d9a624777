/*
 * Builds a RedshiftQueryStatement on each call and passes wlmQueue as its query group id; a null
 * or empty value makes the statement generate one from sessionId.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.sql.Connection;
import java.util.List;

public class RedshiftQueryStatementFactory implements QueryStatementFactory {

    @Override
    public QueryStatement newQueryStatement(Connection connection, RandomId sessionId, String wlmQueue, String sql, List<? extends Object> vars) {
        return new RedshiftQueryStatement(connection, sessionId, wlmQueue, sql, vars);
    }

}
