/*
 * Builds a QueryStatement on the given connection for one SQL text with bound values, a session id
 * and the queue named by wlmQueue.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.sql.Connection;
import java.util.List;

public interface QueryStatementFactory {

    QueryStatement newQueryStatement(Connection connection, RandomId sessionId, String wlmQueue, String sql,
            List<? extends Object> vars);
}
