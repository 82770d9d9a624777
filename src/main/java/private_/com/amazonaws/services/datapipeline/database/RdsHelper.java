/*
 * Derives JDBC details from an RDS instance by reducing its engine name to a family and switching
 * on that family. The family picks the driver class, and it picks the connection string scheme
 * built from the endpoint's address and port. Every method goes through getDatabaseType, so they
 * all agree on the family. An unknown family throws RuntimeException.
 */
package private_.com.amazonaws.services.datapipeline.database;

import private_.com.amazonaws.services.rds.model.DBInstance;

/**
 * Connection details of an RDS instance, by its engine.
 */
public class RdsHelper {
    private static final String ORACLE_DRIVER = "oracle.jdbc.OracleDriver";

    /**
     * The engine's family: "mysql", "postgres" or "oracle" (e.g. "oracle-ee" gives "oracle").
     */
    public static String getDatabaseType(DBInstance dbInstance) {
        // Lower-cased with the default locale, so "MySQL" gives "mysql"; a null engine throws
        // here.
        String engine = dbInstance.getEngine().toLowerCase();
        int dash = engine.indexOf('-');
        // Only the text before the first dash is kept: "oracle-se2" gives "oracle", and "postgres"
        // has no dash so it stays whole.
        return dash == -1 ? engine : engine.substring(0, dash);
    }

    /**
     * True when the driver is one the runner loads itself, so no driver jar is needed.
     */
    public static boolean isDriverSupported(DBInstance dbInstance) {
        String type = getDatabaseType(dbInstance);
        // Oracle is left out here, so an Oracle instance needs its driver from elsewhere even
        // though getDriverClass names one.
        return "mysql".equals(type) || "postgres".equals(type);
    }

    public static String getDriverClass(DBInstance dbInstance) {
        String type = getDatabaseType(dbInstance);
        if ("mysql".equals(type)) {
            return SupportedDriver.MYSQL.getDriverClass();
        } else if ("postgres".equals(type)) {
            return SupportedDriver.POSTGRES.getDriverClass();
        } else if ("oracle".equals(type)) {
            return ORACLE_DRIVER;
        }
        // Any other family, e.g. "sqlserver" from "sqlserver-ex", ends here.
        throw new RuntimeException("Unsupported RDS engine " + dbInstance.getEngine());
    }

    public static String getConnectionString(DBInstance dbInstance, String dbName) {
        // Address and port are joined as they come, e.g. address "h" and port 3306 give "h:3306".
        String hostPort = dbInstance.getEndpoint().getAddress() + ":" + dbInstance.getEndpoint().getPort();
        String type = getDatabaseType(dbInstance);
        if ("mysql".equals(type)) {
            // permitMysqlScheme lets the MariaDB driver answer the jdbc:mysql: scheme.
            return "jdbc:mysql://" + hostPort + "/" + dbName + "?permitMysqlScheme";
        } else if ("postgres".equals(type)) {
            return "jdbc:postgresql://" + hostPort + "/" + dbName;
        } else if ("oracle".equals(type)) {
            // The thin form with a slash before dbName, which treats dbName as a service name.
            return "jdbc:oracle:thin:@" + hostPort + "/" + dbName;
        }
        throw new RuntimeException("Unsupported RDS engine " + dbInstance.getEngine());
    }
}
