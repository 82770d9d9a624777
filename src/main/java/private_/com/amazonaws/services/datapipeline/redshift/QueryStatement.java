/*
 * Callers can read the query group id of a statement to match it to its group; neither execute
 * method declares a checked exception, so SQL failures arrive unchecked.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.sql.ResultSet;

/**
 * A prepared statement labelled with a query group, so that it can be found and canceled.
 */
public interface QueryStatement {

    String getQueryGroupId();

    ResultSet executeQuery();

    void execute();
}
