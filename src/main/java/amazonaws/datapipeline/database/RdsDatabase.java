/*
 * Describes an RDS instance by id and fetches its description through the RDS API on first use.
 * describeInstance is synchronized and caches the single matching DBInstance for the object's
 * lifetime, so ConnectionFactory and DatabaseHelper share one lookup. The region comes from
 * RegionalDatabase.
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.DataPipelineObject;
import amazonaws.datapipeline.connector.Property;

import private_.com.amazonaws.services.datapipeline.retrier.RegionalAwsClientFactory;
import private_.com.amazonaws.services.rds.AmazonRDS;
import private_.com.amazonaws.services.rds.model.DBInstance;
import private_.com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import private_.com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import com.google.inject.Inject;

@DataPipelineObject(id = "RdsDatabase")
public class RdsDatabase extends RegionalDatabase {

	@Property
	String rdsInstanceId;
	
	/**
	 * When set, ConnectionFactory loads the driver from this jar instead of using the classpath
	 * driver.
	 */
	@Property
	String jdbcDriverJarUri;

	/**
	 * Null until the first successful describeInstance, and never refreshed afterwards.
	 */
	private DBInstance dbInstance;

	@Inject
	private RegionalAwsClientFactory<AmazonRDS> rdsClientFactory;

	public String getRdsInstanceId() {
		return rdsInstanceId;
	}

	public void setRdsInstanceId(String rdsInstanceId) {
		this.rdsInstanceId = rdsInstanceId;
	}

	public String getJdbcDriverJarUri() {
		return jdbcDriverJarUri;
	}

	public void setJdbcDriverJarUri(String jdbcDriverJarUri) {
		this.jdbcDriverJarUri = jdbcDriverJarUri;
	}
	
	public synchronized DBInstance describeInstance() {
		if (dbInstance == null) {
			String rdsInstanceId = getRdsInstanceId();
			DescribeDBInstancesResult result = rdsClientFactory.getAWSClient(this.getRegion()).
				describeDBInstances(
							new DescribeDBInstancesRequest().withDBInstanceIdentifier(rdsInstanceId));
	
			// Any result other than exactly one instance throws DatabaseNotFoundException. The
			// cache stays empty in that case, so a later call asks again.
			if (result.getDBInstances() == null || result.getDBInstances().size() != 1) {
				throw new DatabaseNotFoundException("RDS did not return a database description, databaseId is " + rdsInstanceId);
			}
	
			dbInstance = result.getDBInstances().get(0);
		}

		return dbInstance;
	}
}
