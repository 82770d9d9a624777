/*
 * Runs RdsSqlPrecondition tasks end to end through one StandInRunner shared by the whole class,
 * built in start and closed in stop. Each task is an Attempt object from check plus a Db object,
 * either written out inline or from postgres, which adds the PostgreSQL user, an empty password
 * and ssl=false. run submits them under a task id and returns the taskStatus the task ends with.
 * The tests cover each database type, a query returning no row, JDBC drivers loaded from jars in
 * the S3 folder, and the DatabaseHelper and ScriptHelper lookups.
 */
package amazonaws.datapipeline.database;

import static amazonaws.datapipeline.taskrunner.StandInRunner.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import amazonaws.datapipeline.taskrunner.Main;
import amazonaws.datapipeline.taskrunner.StandInRunner;
import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Injector;

/**
 * RdsSqlPrecondition tasks through the pipeline-service stand-in on the local MariaDB (the RDS
 * stand-in describes it) and PostgreSQL (the Redshift stand-in describes it); drivers from jars in
 * the S3 stand-in.
 */
public class DatabaseTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests, so every task id is distinct to keep their statuses apart.
     */
    private static StandInRunner runner;

    @BeforeClass
    public static void start() throws Exception {
        runner = new StandInRunner(tmp, "wg-db", "df-db");
    }

    @AfterClass
    public static void stop() {
        runner.close();
    }

    @Test
    public void rdsSqlPreconditionOnEveryDatabaseType() throws Exception {
        // The table count is above 0, so the check holds and the task finishes.
        assertEquals("FINISHED", run("rds", check("select count(*) from information_schema.tables", "greaterThan", "0"),
                object("Db", "type", "RdsDatabase", "rdsInstanceId", "db-1", "username", "root", "password", "")));
        // select 2 never equals 3; the short ISO 8601 retry settings, a one-second delay and two
        // seconds in all, keep the wait brief before the task ends as FALSE, not FAILED.
        assertEquals("FALSE", run("jdbc-mariadb", check("select 2", "equalTo", "3", "retryDelay", "PT1S", "maximumRetryPeriod", "PT2S"),
                object("Db", "type", "JdbcDatabase", "connectionString", "jdbc:mariadb://127.0.0.1:3306",
                        "databaseName", "test", "jdbcDriverClass", "org.mariadb.jdbc.Driver",
                        "username", "root", "password", "")));
        assertEquals("FINISHED", run("jdbc-postgres", check("select 1 < 2", "isTrue", "true"), postgres("JdbcDatabase",
                "connectionString", "jdbc:postgresql://127.0.0.1:5432/test", "jdbcDriverClass", "org.postgresql.Driver")));
        // Only a clusterId is given, so host, port and database have to come from describing
        // cluster-1.
        assertEquals("FINISHED", run("redshift-cluster", check("select 5", "lessThan", "6"),
                postgres("RedshiftDatabase", "clusterId", "cluster-1")));
        // 5 is not less than 5, so the check is false; the jdbc:redshift string points at the
        // PostgreSQL port.
        assertEquals("FALSE", run("redshift-string", check("select 5", "lessThan", "5", "retryDelay", "PT1S", "maximumRetryPeriod", "PT2S"),
                postgres("RedshiftDatabase", "connectionString", "jdbc:redshift://127.0.0.1:5432/test")));
    }

    @Test
    public void queryWithoutRowFailsTheTask() throws Exception {
        // A query with no row fails the task instead of counting as false, and the error message
        // says why.
        assertEquals("FAILED", run("no-row", check("select 1 where false", "equalTo", "1"),
                postgres("RedshiftDatabase", "clusterId", "cluster-1")));
        assertTrue(runner.status("no-row").get("errorMessage").getAsString().contains("Query returned zero rows"));
    }

    @Test
    public void driversLoadFromS3AtStartGoingOnWhenOneIsMissingAndPerDatabase() throws Exception {
        // At start: only the PostgreSQL jar is under the default driver path.
        Files.createParentDirs(new File(runner.s3, "taskrunner-us-east-1/jdbc/x"));
        Files.copy(jar(org.postgresql.Driver.class), new File(runner.s3, "taskrunner-us-east-1/jdbc/postgresql.jar"));
        // loadedDrivers is static, so earlier tests may already have loaded drivers; clearing it
        // makes the isLoaded checks reflect this call alone.
        JdbcDriverInitializer.loadedDrivers.clear();
        // initDrivers is private, so it is called through reflection with the runner's options and
        // injector.
        Method initDrivers = Main.class.getDeclaredMethod("initDrivers", TaskRunnerOptions.class, Injector.class);
        initDrivers.setAccessible(true);
        initDrivers.invoke(new Main(), runner.options, runner.injector);
        assertTrue(JdbcDriverInitializer.isLoaded("org.postgresql.Driver"));
        // The MariaDB jar is absent, yet initDrivers returns normally, so one missing driver does
        // not stop start-up.
        assertFalse(JdbcDriverInitializer.isLoaded("org.mariadb.jdbc.Driver"));

        Files.createParentDirs(new File(runner.s3, "drivers/x"));
        Files.copy(jar(org.mariadb.jdbc.Driver.class), new File(runner.s3, "drivers/mariadb.jar"));
        // Here the MariaDB driver comes from jdbcDriverJarUri on this one database object.
        assertEquals("FINISHED", run("jdbc-jar", check("select 1", "equalTo", "1"),
                object("Db", "type", "JdbcDatabase", "connectionString", "jdbc:mariadb://127.0.0.1:3306/test",
                        "jdbcDriverClass", "org.mariadb.jdbc.Driver", "jdbcDriverJarUri", "s3://drivers/mariadb.jar",
                        "username", "root", "password", "")));
    }

    @Test
    public void databaseAndScriptHelpersAnswer() throws Exception {
        RdsDatabase rds = runner.injector.getInstance(RdsDatabase.class);
        rds.setRdsInstanceId("db-1");
        DatabaseHelper rdsHelper = new DatabaseHelper(rds);
        // db-1 is of the MySQL family, so the helper picks the MariaDB driver and adds its
        // batching properties.
        assertTrue(rdsHelper.isMySqlDatabase());
        assertEquals("org.mariadb.jdbc.Driver", rdsHelper.getJdbcDriverClass());
        assertEquals(Lists.newArrayList("useServerPrepStmts=false", "rewriteBatchedStatements=true"),
                rdsHelper.getJdbcProperties());
        JdbcDatabase oracle = new JdbcDatabase();
        oracle.setConnectionString("jdbc:oracle:thin:@host:1521/db");
        // No driver class is set, so it follows the jdbc:oracle prefix of the connection string.
        assertEquals("oracle.jdbc.OracleDriver", new DatabaseHelper(oracle).getJdbcDriverClass());
        assertEquals("org.postgresql.Driver", new DatabaseHelper(new RedshiftDatabase()).getJdbcDriverClass());
        // The property changes the engine reported for the instance; the finally clears it so
        // other tests get the default engine.
        System.setProperty("standin.rds.engine", "oracle-ee");
        try {
            RdsDatabase oracleRds = runner.injector.getInstance(RdsDatabase.class);
            oracleRds.setRdsInstanceId("db-oracle");
            assertEquals("oracle.jdbc.OracleDriver", new DatabaseHelper(oracleRds).getJdbcDriverClass());
        } finally {
            System.clearProperty("standin.rds.engine");
        }

        Files.createParentDirs(new File(runner.s3, "scripts/x"));
        Files.write("select 1;", new File(runner.s3, "scripts/q.sql"), Charsets.UTF_8);
        ScriptHelper scripts = runner.injector.getInstance(ScriptHelper.class);
        assertEquals("select 1;", scripts.getScriptContents(null, "s3://scripts/q.sql"));
        // An inline script and a script URI together are refused, with a message that mentions
        // both.
        try {
            scripts.getScriptContents("select 2;", "s3://scripts/q.sql");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("both"));
        }
    }

    private static File jar(Class<?> driver) throws Exception {
        // The jar or folder the driver class was loaded from, found through its code source.
        return new File(driver.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    private static PipelineObject check(String query, String... more) {
        List<String> keyValues = Lists.newArrayList("type", "RdsSqlPrecondition", "rdsDatabase", "@Db", "query", query);
        keyValues.addAll(Lists.newArrayList(more));
        return object("Attempt", keyValues.toArray(new String[0]));
    }

    /** The local PostgreSQL, which has no SSL. */
    private static PipelineObject postgres(String type, String... more) {
        List<String> keyValues = Lists.newArrayList("type", type, "username", "postgres", "password", "",
                "jdbcProperties", "ssl=false");
        keyValues.addAll(Lists.newArrayList(more));
        return object("Db", keyValues.toArray(new String[0]));
    }

    /** Puts a task whose attempt is the first object and returns the status it ends with. */
    private static String run(String taskId, PipelineObject... objects) throws Exception {
        // runner.run returns the task's status JSON; the cast passes the objects as the varargs
        // array itself.
        return runner.run(taskId, (Object[]) objects).get("taskStatus").getAsString();
    }
}
