// Stand-in for the data warehouse's JDBC endpoint. The warehouse is replaced by the local
// PostgreSQL: this driver answers the connections the task runner opens to a warehouse (a
// jdbc:postgresql: URL with ssl=true and the sslfactory ConnectionFactory sets, as it opens them
// for a RedshiftDatabase), connects to the same address without SSL, and hands back a connection
// that passes plain SQL through and carries out what PostgreSQL lacks (see WarehouseConnection).
// Other connections are left to the PostgreSQL driver. It registers itself through
// META-INF/services/java.sql.Driver.
package private_.com.amazonaws.services.redshift.warehouse;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import private_.com.amazonaws.services.datapipeline.database.SupportedDriver;

public class WarehouseDriver implements Driver {
    private static final String PREFIX = "jdbc:postgresql:";

    static {
        try {
            DriverManager.registerDriver(new WarehouseDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url) || info == null || !"true".equalsIgnoreCase(info.getProperty("ssl"))
                || !SupportedDriver.POSTGRES.getSslFactory().equals(info.getProperty("sslfactory"))) {
            return null;
        }
        Properties props = new Properties();
        props.putAll(info);
        props.remove("ssl");
        props.remove("sslfactory");
        props.setProperty("sslmode", "disable");
        return WarehouseConnection.open(url, props);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // No properties are described, where the PostgreSQL driver lists the connection properties
        // it takes.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
