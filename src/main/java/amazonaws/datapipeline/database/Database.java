/*
 * Holds plain property values for subclasses. The getters return what is stored, the list itself
 * included, and nothing is checked, so any of them may be null.
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.Property;

import java.util.List;

/**
 * Login, database name and extra "key=value" JDBC properties shared by every database type.
 */
public abstract class Database {
	@Property
	protected String username;

	@Property
	protected String password;

	@Property
	protected String databaseName;

	@Property
	protected List<String> jdbcProperties;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public List<String> getJdbcProperties() {
		return jdbcProperties;
	}
}
