/*
 * Lists each driver with its class, jar file and optional SSL factory class, and builds the S3
 * path of each jar from a base path. MYSQL has no SSL factory, so getSslFactory returns null for
 * it. POSTGRES and REDSHIFT share one class, one jar and one factory, so both resolve to the same
 * jar path.
 */
package private_.com.amazonaws.services.datapipeline.database;

import private_.com.amazonaws.services.datapipeline.util.S3Path;

/**
 * The JDBC drivers the runner loads at start, each from its jar under the S3 driver path. The name
 * is the scheme of the connection strings the driver answers (jdbc:&lt;name&gt;:...), except for
 * POSTGRES whose connection strings read jdbc:postgresql:.
 */
public enum SupportedDriver {
    // The MariaDB driver answers jdbc:mysql: connection strings that carry permitMysqlScheme,
    // which the RDS connection strings do (see RdsHelper).
    MYSQL("mysql", "org.mariadb.jdbc.Driver", "mariadb-java-client.jar", null),
    /**
     * NonValidatingFactory is the PostgreSQL driver's SSL socket factory that accepts the server
     * certificate without checking it.
     */
    POSTGRES("postgres", "org.postgresql.Driver", "postgresql.jar", "org.postgresql.ssl.NonValidatingFactory"),
    // Redshift connection strings are turned into PostgreSQL ones, so the PostgreSQL driver serves them.
    REDSHIFT("redshift", "org.postgresql.Driver", "postgresql.jar", "org.postgresql.ssl.NonValidatingFactory");

    private final String name;
    private final String driverClass;
    private final String jarName;
    private final String sslFactory;

    SupportedDriver(String name, String driverClass, String jarName, String sslFactory) {
        this.name = name;
        this.driverClass = driverClass;
        this.jarName = jarName;
        this.sslFactory = sslFactory;
    }

    public String getName() {
        return name;
    }

    public String getDriverClass() {
        return driverClass;
    }

    public String getSslFactory() {
        return sslFactory;
    }

    /**
     * The driver's jar under the given base path, e.g. s3://bucket/jdbc/ gives
     * s3://bucket/jdbc/postgresql.jar.
     */
    public S3Path driverJarS3Path(S3Path basePath) {
        String key = basePath.getKey();
        // A slash is added only to a non-empty key that lacks one: "jdbc" gives
        // "jdbc/postgresql.jar", "jdbc/" stays as is, and a bucket-root base gives the bare jar
        // name.
        if (!key.isEmpty() && !key.endsWith("/")) {
            key = key + "/";
        }
        // The bucket is kept unchanged; only the key changes.
        return new S3Path(basePath.getBucket(), key + jarName);
    }
}
