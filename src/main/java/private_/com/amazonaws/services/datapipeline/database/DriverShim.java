/*
 * Wraps a Driver and forwards all seven Driver methods to it with the same arguments. What the
 * wrapped driver returns or throws is exactly what callers of the shim see. Registering the shim
 * puts a class from this loader in front of the jar's driver.
 */
package private_.com.amazonaws.services.datapipeline.database;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Hands every call to a driver loaded from a jar. DriverManager only uses drivers whose class the
 * caller's class loader can see, so a jar's driver is registered through this class.
 */
public class DriverShim implements Driver {
    /**
     * Set once in the constructor and used by every call; a null passed in fails at the first
     * call.
     */
    private final Driver driver;

    public DriverShim(Driver driver) {
        this.driver = driver;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        return driver.connect(url, info);
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        return driver.acceptsURL(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return driver.getPropertyInfo(url, info);
    }

    @Override
    public int getMajorVersion() {
        return driver.getMajorVersion();
    }

    @Override
    public int getMinorVersion() {
        return driver.getMinorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return driver.jdbcCompliant();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Forwarded like the rest, so a driver without logger support throws
        // SQLFeatureNotSupportedException from here.
        return driver.getParentLogger();
    }
}
