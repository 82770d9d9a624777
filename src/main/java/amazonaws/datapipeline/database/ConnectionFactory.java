/*
 * Opens JDBC connections for three kinds of database description: Redshift clusters, RDS instances
 * and generic JDBC endpoints. getConnection(Database) picks a path by runtime type. Each path
 * builds a Properties object from getDefaultProperties, adds credentials and type-specific
 * settings, and then lets the user's "key=value" properties override them before connecting. Every
 * path ends in the retrying getConnection(Properties, String, Driver). That method uses
 * DriverManager or, when a driver was loaded from a jar through JdbcDriverInitializer, calls that
 * driver directly. Failures are rethrown unchecked, and getConnectionWithCredentials wraps the
 * result together with the injected AWS credentials provider.
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.ec2.Ec2InstanceMetaData;
import amazonaws.datapipeline.taskrunner.constants.DataPipelineCredentials;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

import private_.com.amazonaws.auth.AWSCredentials;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.services.datapipeline.database.RdsHelper;
import private_.com.amazonaws.services.datapipeline.database.SupportedDriver;
import private_.com.amazonaws.services.datapipeline.redshift.JdbcConnectionWithCredentials;
import private_.com.amazonaws.services.datapipeline.retrier.RegionalAwsClientFactory;
import private_.com.amazonaws.services.datapipeline.util.Sleeper;
import private_.com.amazonaws.services.rds.AmazonRDS;
import private_.com.amazonaws.services.rds.model.DBInstance;
import private_.com.amazonaws.services.redshift.AmazonRedshift;
import private_.com.amazonaws.services.redshift.model.Cluster;
import private_.com.amazonaws.services.redshift.model.ClusterNode;
import private_.com.amazonaws.services.redshift.model.DescribeClustersRequest;
import private_.com.amazonaws.services.redshift.model.DescribeClustersResult;
import private_.com.amazonaws.services.redshift.model.Endpoint;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

public class ConnectionFactory {
	private static Logger logger = Logger.getLogger(ConnectionFactory.class);

	/**
	 * Supplies a Redshift client for the database's region; in this class only describeCluster
	 * uses it.
	 */
	private RegionalAwsClientFactory<AmazonRedshift> redshiftClientFactory;
	private RegionalAwsClientFactory<AmazonRDS> rdsClientFactory;
	private AWSCredentialsProvider credentialsProvider;
	/**
	 * Paces the waits between connection attempts; it is injected, so the waits can be replaced.
	 */
	private Sleeper sleeper;
	private Ec2InstanceMetaData instanceMetaData;
	/**
	 * Passed to JdbcDriverInitializer, which uses it to download driver jars from S3 paths.
	 */
	private S3Helper s3Helper;

	@Inject
	public ConnectionFactory(RegionalAwsClientFactory<AmazonRedshift> redshiftClientFactory,
			RegionalAwsClientFactory<AmazonRDS> rdsClientFactory,
			@DataPipelineCredentials AWSCredentialsProvider credentialsProvider, Sleeper sleeper,
			Ec2InstanceMetaData instanceMetaData, S3Helper s3Helper) {
		this.redshiftClientFactory = redshiftClientFactory;
		this.rdsClientFactory = rdsClientFactory;
		this.credentialsProvider = credentialsProvider;
		this.sleeper = sleeper;
		this.instanceMetaData = instanceMetaData;
		this.s3Helper = s3Helper;
	}

	/**
	 * Dispatches on the concrete type. A null argument, or any other Database subclass, fails
	 * every instanceof test and ends in the RuntimeException below.
	 */
	public Connection getConnection(Database database) {
		if (database instanceof RedshiftDatabase) {
			return getRedshiftDatabaseConnection((RedshiftDatabase) database);
		} else if (database instanceof RdsDatabase) {
			return getRdsDatabaseConnection((RdsDatabase) database);
		} else if (database instanceof JdbcDatabase) {
			return getJdbcDatabaseConnection((JdbcDatabase) database);
		}
		throw new RuntimeException("Database type not supported");
	}

	// Redshift
	private Connection getRedshiftDatabaseConnection(RedshiftDatabase database) {
		Connection connection = null;
		try {
			String connectionUrl;
			Properties props = getDefaultProperties();

			props.setProperty("user", database.getUsername());
			props.setProperty("password", database.getPassword());
			props.setProperty("ssl", "true");
			props.setProperty("tcpKeepAlive", "true");
			props.setProperty("autoReconnect", "true");

			// A cluster id takes precedence: its endpoint is looked up through the Redshift API,
			// and the database name defaults to the cluster's. Only without an id is the
			// configured connection string used, with its scheme rewritten for the PostgreSQL
			// driver.
			if (!Strings.isNullOrEmpty(database.getClusterId())) {
				Cluster cluster = describeCluster(database);
				String databaseName = database.getDatabaseName() != null ? database.getDatabaseName() : cluster
						.getDBName();

				connectionUrl = "jdbc:postgresql://" + getAddress(cluster) + "/" + databaseName;
			} else {
				connectionUrl = getPostgresqlConnectionString(database.getConnectionString());
			}

			// The PostgreSQL driver's SSL socket factory is set for both branches, because either
			// URL is opened with the postgresql scheme.
			props.setProperty("sslfactory", SupportedDriver.POSTGRES.getSslFactory());
			// Applied after all defaults, so user properties can override any of them, including
			// ssl and sslfactory.
			applyJdbcProperties(database, props);

			connection = getConnection(props, connectionUrl);
			logger.info("Created connection " + connectionUrl);
		} catch (Exception e) {
			// Throwables.propagate always throws, wrapping checked exceptions in RuntimeException.
			// A failure therefore never reaches the return below with a null connection.
			Throwables.propagate(e);
		}

		return connection;
	}

	String getPostgresqlConnectionString(String connectionUrl) {
		return connectionUrl.replaceAll("jdbc:redshift", "jdbc:postgresql");
	}

	/**
	 * Returns "address:port" and prefers the endpoint's address. The port always comes from the
	 * endpoint, even when the leader node's private IP is used. Throws when there is neither an
	 * address nor a leader-role node.
	 */
	String getAddress(Cluster cluster) {
		Endpoint endpoint = cluster.getEndpoint();

		if (!Strings.isNullOrEmpty(endpoint.getAddress())) {
			return endpoint.getAddress() + ":" + endpoint.getPort();
		}
		// Without an endpoint address, fall back to the leader node's private address.
		for (ClusterNode node : cluster.getClusterNodes()) {
			if (isMasterNode(node)) {
				return node.getPrivateIPAddress() + ":" + endpoint.getPort();
			}
		}
		throw new RuntimeException("Unable to endpoint for the redshift cluster");
	}

	/**
	 * Matches the roles "leader" and "shared", ignoring case; the caller takes the first matching
	 * node in list order.
	 */
	private boolean isMasterNode(ClusterNode node) {
		String role = node.getNodeRole();
		return "shared".equalsIgnoreCase(role) || "leader".equalsIgnoreCase(role);
	}

	// RDS
	private Connection getRdsDatabaseConnection(RdsDatabase database) {
		Connection connection = null;
		try {
			// describeInstance caches its result on the RdsDatabase, so later calls on the same
			// object do not repeat the RDS lookup.
			DBInstance dbInstance = database.describeInstance();

			Properties props = getDefaultProperties();
			props.setProperty("user", database.getUsername());
			props.setProperty("password", database.getPassword());
			props.setProperty("tcpKeepAlive", "true");
			applyJdbcProperties(database, props);
			String databaseName = database.getDatabaseName() != null ? database.getDatabaseName() : dbInstance
					.getDBName();

			String connectionUrl = RdsHelper.getConnectionString(dbInstance, databaseName);

			// if driver jar is passed use that jar
			if (RdsHelper.isDriverSupported(dbInstance) && Strings.isNullOrEmpty(database.getJdbcDriverJarUri())) {
				connection = getConnection(props, connectionUrl);
			} else {
				// A driver loaded from a jar is used directly rather than through DriverManager.
				// This branch is also taken when RdsHelper reports the engine's driver as
				// unsupported, in which case the download needs a jar URI.
				Driver driver = JdbcDriverInitializer.getDriver(
						RdsHelper.getDriverClass(dbInstance), database.getJdbcDriverJarUri(),
						s3Helper);
				connection = getConnection(props, connectionUrl, driver);
			}
			logger.info("Created connection " + connectionUrl);
		} catch (Exception e) {
			Throwables.propagate(e);
		}

		return connection;
	}

	/**
	 * Every path starts from a fresh Properties object, so settings from one connection never
	 * carry over to another.
	 */
	private Properties getDefaultProperties() {
		Properties p = new Properties();
		p.setProperty("connectTimeout", "2000");
		return p;
	}

	private Connection getConnection(Properties props, String connectionUrl) throws SQLException {
		return getConnection(props, connectionUrl, null);
	}

	/**
	 * Makes up to five attempts and doubles the wait after each failure: 100, 200, 400 and 800 ms,
	 * 1,500 ms of sleep in all. The fifth failure is rethrown through Throwables.propagate, which
	 * leaves the loop, so an SQLException arrives wrapped in a RuntimeException.
	 */
	private Connection getConnection(Properties props, String connectionUrl, Driver driver) throws SQLException {
		int tries = 5;
		Duration sleepDuration = new Duration(100);

		while (true) {
			try {
				return connect(props, connectionUrl, driver);
			} catch (Exception e) {
				logger.error("Unable to establish connection to " + connectionUrl + " " + e.getMessage());

				// Trace: tries goes 5, 4, 3, 2, 1 with a sleep after each of the first four
				// failures, and reaching 0 on the fifth failure ends the retries.
				if (--tries > 0) {
					sleeper.sleep(sleepDuration);
					sleepDuration = sleepDuration.plus(sleepDuration);
				} else
					Throwables.propagate(e);
			}
		}
	}

	/**
	 * Without a jar-loaded driver, DriverManager picks a registered driver by URL. With one,
	 * connecting through it directly means it never has to be registered.
	 */
	private Connection connect(Properties props, String connectionUrl, Driver driver) throws SQLException {
		if (driver == null)
			return DriverManager.getConnection(connectionUrl, props);

		return driver.connect(connectionUrl, props);
	}

	private Connection getJdbcDatabaseConnection(JdbcDatabase database) {
		Connection connection = null;
		try {
			Properties props = getDefaultProperties();
			props.setProperty("user", database.getUsername());
			props.setProperty("password", database.getPassword());
			applyJdbcProperties(database, props);
			String connectionUrl = database.getConnectionString();
			
			if (database.getDatabaseName() != null) {
				connectionUrl = connectionUrl + "/" + database.getDatabaseName();
			}

			// With a jar URI, the driver class is loaded from a freshly downloaded jar on every
			// call. Otherwise the class is loaded by name once per process, so it can register
			// itself with DriverManager. loadDriver logs and swallows its own errors, so a missing
			// class shows up as a connection failure instead.
			if (!Strings.isNullOrEmpty(database.getJdbcDriverJarUri())) {
				Driver driver = JdbcDriverInitializer.getDriver(
						database.getJdbcDriverClass(), database.getJdbcDriverJarUri(), s3Helper);
				logger.info("Connecting using driver from " + database.getJdbcDriverJarUri());
				connection = getConnection(props, connectionUrl, driver);
			}
			else {
				JdbcDriverInitializer.loadDriver(database.getJdbcDriverClass());
				connection = getConnection(props, connectionUrl);
			}

			logger.info("Created connection " + connectionUrl);
		} catch (Exception e) {
			Throwables.propagate(e);
		}

		return connection;
	}

	/**
	 * JdbcProperties splits each entry of the database's property list at its first '='. A later
	 * duplicate key overwrites an earlier one, and an entry without '=' throws.
	 */
	private void applyJdbcProperties(Database database, Properties props) {
		for (Map.Entry<String, String> prop : new JdbcProperties(database.getJdbcProperties()).getProperties()) {
			props.setProperty(prop.getKey(), prop.getValue());
		}
	}

	/**
	 * Looks up the cluster in the database's region and accepts exactly one result; a null, empty
	 * or multi-cluster answer throws.
	 */
	private Cluster describeCluster(RedshiftDatabase database) {
		String clusterId = database.getClusterId();
		AmazonRedshift client = redshiftClientFactory.getAWSClient(database.getRegion());

		DescribeClustersResult result = client.describeClusters(new DescribeClustersRequest()
				.withClusterIdentifier(clusterId));
		if (result.getClusters() == null || result.getClusters().size() != 1) {
			throw new RuntimeException("Redshift did not return a cluster description, clusterId is " + clusterId);
		}

		return result.getClusters().get(0);
	}

	static SupportedDriver getDriverFromConnectionString(String connectionString) {
		Pattern pattern = Pattern.compile("jdbc:(.*?):(.*)");
		Matcher m = pattern.matcher(connectionString);
		if (m.find()) {
			String db = m.group(1);
			if ("postgresql".equals(db))
				return SupportedDriver.POSTGRES;

			for (SupportedDriver driver : SupportedDriver.values()) {
				if (driver.getName().equals(db))
					return driver;
			}
		}

		return null;
	}

	/**
	 * Pairs an open connection with the factory's credentials provider; as an inner class it reads
	 * the enclosing factory's provider.
	 */
	public class ConnectionFactoryConnection implements JdbcConnectionWithCredentials {
		Connection connection;

		ConnectionFactoryConnection(Connection connection) {
			this.connection = connection;
		}

		@Override
		public AWSCredentials getAwsCredentials() {
			// The provider is asked on each call, so no credentials are held by the wrapper.
			return credentialsProvider.getCredentials();
		}

		@Override
		public Connection getConnection() {
			return connection;
		}

		@Override
		public void close() {
			// Close failures are rethrown unchecked, since this close declares no checked
			// exception.
			try {
				connection.close();
			} catch (Exception e) {
				Throwables.propagate(e);
			}
		}
	}

	/**
	 * Connects first, so a failed connection throws before any wrapper is created.
	 */
	public JdbcConnectionWithCredentials getConnectionWithCredentials(Database database) {
		return new ConnectionFactoryConnection(getConnection(database));
	}
}
