/*
 * Exposes a JDBC connection and a set of AWS credentials as one object, with a single close for
 * callers done with both.
 */
package private_.com.amazonaws.services.datapipeline.redshift;

import java.sql.Connection;

import private_.com.amazonaws.auth.AWSCredentials;

/**
 * A warehouse connection together with the credentials its COPY and UNLOAD statements pass on.
 */
public interface JdbcConnectionWithCredentials {

    AWSCredentials getAwsCredentials();

    Connection getConnection();

    void close();
}
