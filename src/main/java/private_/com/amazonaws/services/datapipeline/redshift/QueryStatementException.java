/*
 * Unchecked failure of a QueryStatement that keeps the statement's query group id for whoever
 * handles the error.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

/**
 * A statement failed; carries the statement's query group so the failure can be looked up.
 */
public class QueryStatementException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String queryGroupId;

    public QueryStatementException(QueryStatement statement, String message, Throwable cause) {
        super(message, cause);
        // Read once here, so the id stays available after the statement is gone; a null statement
        // throws a NullPointerException at this point.
        this.queryGroupId = statement.getQueryGroupId();
    }

    public String getQueryGroupId() {
        return queryGroupId;
    }
}
