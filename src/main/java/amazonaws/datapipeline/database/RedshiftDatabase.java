/*
 * Names a Redshift cluster either by cluster id or by JDBC connection string. ConnectionFactory
 * prefers the cluster id and looks up its endpoint. It uses the connection string only when the id
 * is null or empty, rewriting "jdbc:redshift" to "jdbc:postgresql".
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;

@DataPipelineObject(id = "RedshiftDatabase")
public class RedshiftDatabase extends RegionalDatabase {

	@Property
	String clusterId;

	@Property
	String connectionString;

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public String getConnectionString() {
		return connectionString;
	}

	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
	}
}
