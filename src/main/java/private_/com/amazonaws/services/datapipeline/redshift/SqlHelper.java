package private_.com.amazonaws.services.datapipeline.redshift;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import org.apache.commons.lang.RandomStringUtils;

/**
 * An object to wrap {@link Connection} and produce Query statements,
 * {@link ResultSet}s .
 */
public class SqlHelper {

	private Connection connection;
	/**
	 * One session id per helper, passed to every statement this helper creates.
	 */
	private RandomId sessionId;
	private QueryStatementFactory queryStatementFactory;
	private String wlmQueue;

	/**
	 * Construct a SqlHelper with the supplied connection.
	 * 
	 * @param connection
	 *            to wrap
	 */
	public SqlHelper(Connection connection,
			QueryStatementFactory queryStatementFactory, String wlmQueue) {
		this.connection = connection;
		this.sessionId = new RandomId();
		this.queryStatementFactory = queryStatementFactory;
		this.wlmQueue = wlmQueue;
	}

	/**
	 * Prepare a statement for escaping single quotes
	 * 
	 * @param selectSql
	 *            sql to modify
	 * @return escaped sql
	 */
	public String escapeSingleQuotes(String selectSql) {
		// Backslash-escapes single quotes and backslashes in one pass. For example, it's becomes
		// it\'s and a\b becomes a\\b. It walks by code point, so surrogate pairs are copied
		// intact.
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < selectSql.length();) {
			int c = selectSql.codePointAt(i);
			i += Character.charCount(c);
			if (c == '\'') {
				result.append("\\'");
			} else if (c == '\\') {
				result.append("\\\\");
			} else {
				result.appendCodePoint(c);
			}
		}
		return result.toString();
	}

	/**
	 * Run a query and get the int (from ResultSet.getInt) of the first column
	 * of the first row of the result set.
	 */
	public int queryInteger(String sql, Object... vars) {
		try {
			// Only the first row is read and any further rows are ignored. An empty result, like
			// any failure, comes back as a RuntimeException that includes the sql text.
			ResultSet rs = prepareStatement(sql, Lists.newArrayList(vars))
					.executeQuery();
			try {
				if (rs.next()) {
					return rs.getInt(1);
				} else {
					throw new RuntimeException("No rows returned");
				}
			} finally {
				// Closed whether the value is returned or an exception is thrown.
				rs.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Exception " + e.getMessage()
					+ " while executing " + sql, e);
		}
	}

	/**
	 * Run a query and extract the string of the first column of all the rows of
	 * the result set.
	 */
	public List<String> queryStringList(String sql, Object... vars) {
		// A query with no rows gives an empty list, not an error.
		List<String> result = Lists.newArrayList();
		try {
			ResultSet rs = prepareStatement(sql, Lists.newArrayList(vars))
					.executeQuery();
			try {
				while (rs.next()) {
					result.add(rs.getString(1));
				}
				return result;
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Exception " + e.getMessage()
					+ " while executing " + sql, e);
		}
	}

	/**
	 * Create a {@link QueryStatement} for the supplied sql and the supplied
	 * variables.
	 * 
	 * @param sql
	 *            The sql to use.
	 * @param vars
	 *            The variables to use with the query
	 * @return The statement to run.
	 */
	public QueryStatement prepareStatement(String sql,
			List<? extends Object> vars) {
		return queryStatementFactory.newQueryStatement(
				connection, sessionId, wlmQueue, sql, vars);
	}

	/**
	 * Run the query with the supplied parameters.
	 * 
	 * @param sql
	 *            The query to run.
	 * @param klass
	 *            The class to convert result rows into.
	 * @param vars
	 *            The variables to pass to the query.
	 * @return The results
	 */
	public <T> Results<T> query(String sql, Class<T> klass, Object... vars) {
		// The query runs inside the Results constructor. The caller must either iterate to the end
		// or close the Results to release the result set.
		return new Results<T>(prepareStatement(sql, Lists.newArrayList(vars)),
				klass);
	}

	/**
	 * Execute the query with the supplied variables.
	 */
	public void execute(String sql, String... arguments) {
		execute(sql, Lists.newArrayList(arguments));
	}

	public void setSchema(String schemaName) {
		try {
			connection.setSchema(schemaName);
		} catch (SQLException e) {
			// Throwables.propagate rethrows the SQLException wrapped as an unchecked exception.
			Throwables.propagate(e);
		}
	}

	/**
	 * Execute the query with the supplied variables.
	 */
	public void execute(String sql, List<? extends Object> arguments) {
		prepareStatement(sql, arguments).execute();
	}

	/**
	 * @return The sessionId passed to every statement created by this helper
	 */
	public RandomId getSessionId() {
		return this.sessionId;
	}

	/**
	 * Helper method to create temporary table. To be used in test cases.
	 * Connection initialization must have happened.
	 * 
	 * @param numColumns
	 *            : Number of TEXT columns to be created in the temporary table
	 * @return tableName : Name of the temporarily created table
	 */
	public String createTempTable(int numColumns) {

		// The name is "test" plus 10 random letters, 14 characters in all, so repeated calls are
		// unlikely to collide.
		String tableName = "test" + RandomStringUtils.randomAlphabetic(10);

		try {
			StringBuffer sb = new StringBuffer(String.format(
					"create table if not exists %s (", tableName));
			// Columns are named colName1..colNameN. For example, 2 gives "(colName1 TEXT, colName2
			// TEXT)".
			for (int i = 1; i <= numColumns; i++) {
				if (i != 1)
					sb.append(", ");
				sb.append(String.format("colName%s TEXT", i));
			}
			sb.append(")");
			PreparedStatement statement = this.connection.prepareStatement(sb.toString());
			try {
				statement.execute();
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			Throwables.propagate(e);
		}
		return tableName;
	}

	/**
	 * Helper method to drop the table, To be used in test cases. Connection
	 * initialization must have happened.
	 * 
	 * @param tableName
	 *            : Name of the temporarily created table
	 */
	public void dropTable(String tableName) {
		// A null or empty name does nothing.
		if (!Strings.isNullOrEmpty(tableName)) {
			try {
				PreparedStatement statement = connection.prepareStatement(
						String.format("drop table if exists %s", tableName));
				try {
					statement.execute();
				} finally {
					statement.close();
				}
			} catch (Exception e) {
				Throwables.propagate(e);
			}
		}
	}

	/**
	 * Helper method get table data as a string. To be used for test cases.
	 * Connection initialization must have happened.
	 * 
	 * @param tableName
	 *            : Name of the temporarily created table
	 * @param numColumns
	 *            : Number of columns to fetch
	 * @return : String representation of the table. Each record going to a new
	 *         line
	 */
	public String getTableContentsAsString(String tableName, int numColumns) {
		StringBuilder builder = new StringBuilder();
		if (!Strings.isNullOrEmpty(tableName)) {
			try {
				Statement statement = connection.createStatement();
				try {
					ResultSet resultSet = statement
							.executeQuery("select * from " + tableName);

					while (resultSet.next()) {
						// JDBC column indices start from 1. A NULL value is written as "null".
						for (int i = 1; i <= numColumns; i++) {
							builder.append(String.valueOf(resultSet.getObject(i)));
							// Values in a row are joined with commas and the row ends with a
							// newline. For example, two columns give "a,b\n".
							if (i == numColumns) {
								builder.append("\n");
							} else {
								builder.append(",");
							}
						}
					}
				} finally {
					// Closing the statement also closes its result set.
					statement.close();
				}
			} catch (Exception e) {
				Throwables.propagate(e);
			}
		}
		return builder.toString();
	}

	/**
	 * Method to check if given table exists on the database.
	 * 
	 * @return true if table exists
	 */
	public boolean doesTableExist(String schemaName, String tableName) {
		try {
			DatabaseMetaData md = connection.getMetaData();
			// getTables takes name patterns, so matching rows are filtered again by exact schema
			// and table name. Rows with a null or empty schema are skipped.
			ResultSet rs = md.getTables(null, schemaName, tableName, null);
			try {
				while (rs.next()) {
					if (Strings.isNullOrEmpty(rs.getString(2))) {
						continue;
					} else if (rs.getString(2).equals(schemaName)
							&& rs.getString(3).equals(tableName)) {
						return true;
					}
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			Throwables.propagate(e);
		}
		return false;
	}
}
