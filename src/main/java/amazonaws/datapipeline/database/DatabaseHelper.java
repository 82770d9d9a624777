/*
 * Answers driver and dialect questions about a Database: which JDBC driver class to use, whether
 * it is MySQL or Oracle, which extra JDBC settings MySQL gets, and its connection string. Redshift
 * and RDS are told apart by type, and RDS engines through the cached instance description. Generic
 * JDBC databases are judged by an explicit driver class or by their connection string prefix.
 */
package amazonaws.datapipeline.database;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.database.RdsHelper;
import private_.com.amazonaws.services.datapipeline.database.SupportedDriver;
import com.google.common.collect.Lists;

public class DatabaseHelper {
	private static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";
	Database database;
	
	public DatabaseHelper(Database database) {
		this.database = database;
	}
	
	public String getJdbcDriverClass() {
		if (database instanceof RedshiftDatabase) {
			return SupportedDriver.REDSHIFT.getDriverClass();
		}
		else if (database instanceof RdsDatabase) {
			// The driver class follows the instance's engine.
			return RdsHelper.getDriverClass(((RdsDatabase)database).describeInstance());
		} 
		else if (database instanceof JdbcDatabase) {
			JdbcDatabase jdbcDatabase = (JdbcDatabase)database;
			
			if (jdbcDatabase.getJdbcDriverClass() != null)
				return jdbcDatabase.getJdbcDriverClass();
			
			if (isMySqlDatabase()) {
				return SupportedDriver.MYSQL.getDriverClass();
			}
			else if (isOracleDatabase()) {
				return ORACLE_DRIVER;
			}
			else {
				throw new RuntimeException("Unable to determine driver class for database with connection string " + jdbcDatabase.getConnectionString());
			}
		} else {
			throw new RuntimeException("Unable to determine driver class for database");
		}
	}
	/**
	 * RDS instances are judged by engine type and generic JDBC databases by a case-sensitive
	 * "jdbc:mysql" prefix. A null string, a Redshift database or any other type gives false.
	 */
	public boolean isMySqlDatabase() {
		if (database instanceof RdsDatabase) {
			RdsDatabase rdsDatabase = (RdsDatabase)database;
			
			return "mysql".equals(RdsHelper.getDatabaseType(rdsDatabase.describeInstance()));			
		}
		else if (database instanceof JdbcDatabase) {
			JdbcDatabase jdbcDatabase = (JdbcDatabase)database;
			String connectionString = jdbcDatabase.getConnectionString();
			return connectionString != null && connectionString.startsWith("jdbc:mysql");			
		}
		
		return false;
	}

	/**
	 * Same rules as isMySqlDatabase, using "oracle" and the "jdbc:oracle" prefix.
	 */
	public boolean isOracleDatabase() {
		if (database instanceof RdsDatabase) {
			RdsDatabase rdsDatabase = (RdsDatabase)database;
			return "oracle".equals(RdsHelper.getDatabaseType(rdsDatabase.describeInstance()));
		}
		else if (database instanceof JdbcDatabase) {
			JdbcDatabase jdbcDatabase = (JdbcDatabase)database;
			String connectionString = jdbcDatabase.getConnectionString();
			return connectionString != null && connectionString.startsWith("jdbc:oracle");
		}
		
		return false;
	}

	/**
	 * Returns a new list on each call: two MySQL settings in the "key=value" form that
	 * JdbcProperties splits, or an empty list for anything else.
	 */
	public List<String> getJdbcProperties() {
		if (isMySqlDatabase()) {
			return Lists.newArrayList("useServerPrepStmts=false", "rewriteBatchedStatements=true");
		}
		
		return Lists.newArrayList();
	}

	/**
	 * Only a JdbcDatabase is accepted. Redshift and RDS descriptions throw, even though a
	 * RedshiftDatabase can hold a connection string.
	 */
	public String getConnectionString() {
		if (database instanceof JdbcDatabase) {
			JdbcDatabase jdbcDatabase = (JdbcDatabase)database;
			return jdbcDatabase.getConnectionString();
		}
		else {
			throw new RuntimeException("Connection via a connection string is not supported for this Database type " + database.getClass().getSimpleName());
		}
	}
}
