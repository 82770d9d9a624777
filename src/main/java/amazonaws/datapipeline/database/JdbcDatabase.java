/*
 * Describes a database reached through a plain JDBC URL, with three @Property fields.
 * ConnectionFactory appends the database name to connectionString. When jdbcDriverJarUri is set,
 * it loads jdbcDriverClass from that jar; otherwise it loads the class from the classpath.
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;

@DataPipelineObject(id = "JdbcDatabase")
public class JdbcDatabase extends Database {

	@Property
	protected String connectionString;

	@Property
	protected String jdbcDriverClass;

	@Property
	protected String jdbcDriverJarUri;

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}

	public String getJdbcDriverClass() {
		return jdbcDriverClass;
	}

	public void setJdbcDriverClass(String jdbcDriverClass) {
		this.jdbcDriverClass = jdbcDriverClass;
	}

	public String getJdbcDriverJarUri() {
		return jdbcDriverJarUri;
	}

	public void setJdbcDriverJarUri(String jdbcDriverJarUri) {
		this.jdbcDriverJarUri = jdbcDriverJarUri;
	}
}
