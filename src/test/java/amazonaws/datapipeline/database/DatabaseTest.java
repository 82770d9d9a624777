package amazonaws.datapipeline.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import amazonaws.datapipeline.logpusher.LogPusherModule;
import amazonaws.datapipeline.objects.PluginModule;
import amazonaws.datapipeline.taskrunner.Main;
import amazonaws.datapipeline.taskrunner.TaskPollService;
import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;
import amazonaws.datapipeline.taskrunner.TaskRunnerServiceBuilder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.services.datapipeline.guice.GsonModule;
import private_.com.amazonaws.services.datapipeline.guice.MetricsModule;
import private_.com.amazonaws.services.datapipeline.model.Field;
import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import private_.com.amazonaws.services.datapipeline.retrier.NullMetricsScope;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * RdsSqlPrecondition tasks through the pipeline-service stand-in on the local MariaDB (the RDS
 * stand-in describes it) and PostgreSQL (the Redshift stand-in describes it); drivers from jars in
 * the S3 stand-in.
 */
public class DatabaseTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File endpoint;
    private static File s3;
    private static TaskRunnerOptions options;
    private static Injector injector;
    private static TaskPollService service;

    @BeforeClass
    public static void start() throws Exception {
        endpoint = tmp.newFolder("service");
        s3 = tmp.newFolder("s3");
        System.setProperty("standin.s3.root", s3.getPath());
        options = new TaskRunnerOptions(new String[] {"--workerGroup", "wg-db", "--endpoint", endpoint.getPath(),
                "--region", "us-east-1", "--output", tmp.newFolder("out").getPath()});
        Injector parent = Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope()));
        injector = TaskRunnerServiceBuilder.createInjector(options, parent, new PluginModule(),
                new LogPusherModule(options));
        service = TaskRunnerServiceBuilder.buildFromArgs(options, injector);
        service.start();
    }

    @AfterClass
    public static void stop() {
        service.close();
    }

    @Test
    public void rdsSqlPreconditionOnEveryDatabaseType() throws Exception {
        assertEquals("FINISHED", run("rds", check("select count(*) from information_schema.tables", "greaterThan", "0"),
                object("Db", "type", "RdsDatabase", "rdsInstanceId", "db-1", "username", "root", "password", "")));
        assertEquals("FALSE", run("jdbc-mariadb", check("select 2", "equalTo", "3", "retryDelay", "1 seconds", "maximumRetryPeriod", "PT2S"),
                object("Db", "type", "JdbcDatabase", "connectionString", "jdbc:mariadb://127.0.0.1:3306",
                        "databaseName", "test", "jdbcDriverClass", "org.mariadb.jdbc.Driver",
                        "username", "root", "password", "")));
        assertEquals("FINISHED", run("jdbc-postgres", check("select 1 < 2", "isTrue", "true"), postgres("JdbcDatabase",
                "connectionString", "jdbc:postgresql://127.0.0.1:5432/test", "jdbcDriverClass", "org.postgresql.Driver")));
        assertEquals("FINISHED", run("redshift-cluster", check("select 5", "lessThan", "6"),
                postgres("RedshiftDatabase", "clusterId", "cluster-1")));
        assertEquals("FALSE", run("redshift-string", check("select 5", "lessThan", "5", "retryDelay", "1 seconds", "maximumRetryPeriod", "PT2S"),
                postgres("RedshiftDatabase", "connectionString", "jdbc:redshift://127.0.0.1:5432/test")));
    }

    @Test
    public void queryWithoutRowFailsTheTask() throws Exception {
        assertEquals("FAILED", run("no-row", check("select 1 where false", "equalTo", "1"),
                postgres("RedshiftDatabase", "clusterId", "cluster-1")));
        assertTrue(status("no-row").get("errorMessage").getAsString().contains("Query returned zero rows"));
    }

    @Test
    public void driversLoadFromS3AtStartGoingOnWhenOneIsMissingAndPerDatabase() throws Exception {
        // At start: only the PostgreSQL jar is under the default driver path.
        Files.createParentDirs(new File(s3, "taskrunner-us-east-1/jdbc/x"));
        Files.copy(jar(org.postgresql.Driver.class), new File(s3, "taskrunner-us-east-1/jdbc/postgresql.jar"));
        JdbcDriverInitializer.loadedDrivers.clear();
        Method initDrivers = Main.class.getDeclaredMethod("initDrivers", TaskRunnerOptions.class, Injector.class);
        initDrivers.setAccessible(true);
        initDrivers.invoke(new Main(), options, injector);
        assertTrue(JdbcDriverInitializer.isLoaded("org.postgresql.Driver"));
        assertFalse(JdbcDriverInitializer.isLoaded("org.mariadb.jdbc.Driver"));

        Files.createParentDirs(new File(s3, "drivers/x"));
        Files.copy(jar(org.mariadb.jdbc.Driver.class), new File(s3, "drivers/mariadb.jar"));
        assertEquals("FINISHED", run("jdbc-jar", check("select 1", "equalTo", "1"),
                object("Db", "type", "JdbcDatabase", "connectionString", "jdbc:mariadb://127.0.0.1:3306/test",
                        "jdbcDriverClass", "org.mariadb.jdbc.Driver", "jdbcDriverJarUri", "s3://drivers/mariadb.jar",
                        "username", "root", "password", "")));
    }

    @Test
    public void databaseAndScriptHelpersAnswer() throws Exception {
        RdsDatabase rds = injector.getInstance(RdsDatabase.class);
        rds.setRdsInstanceId("db-1");
        DatabaseHelper rdsHelper = new DatabaseHelper(rds);
        assertTrue(rdsHelper.isMySqlDatabase());
        assertEquals("org.mariadb.jdbc.Driver", rdsHelper.getJdbcDriverClass());
        assertEquals(Lists.newArrayList("useServerPrepStmts=false", "rewriteBatchedStatements=true"),
                rdsHelper.getJdbcProperties());
        JdbcDatabase oracle = new JdbcDatabase();
        oracle.setConnectionString("jdbc:oracle:thin:@host:1521/db");
        assertEquals("oracle.jdbc.OracleDriver", new DatabaseHelper(oracle).getJdbcDriverClass());
        assertEquals("org.postgresql.Driver", new DatabaseHelper(new RedshiftDatabase()).getJdbcDriverClass());

        Files.createParentDirs(new File(s3, "scripts/x"));
        Files.write("select 1;", new File(s3, "scripts/q.sql"), Charsets.UTF_8);
        ScriptHelper scripts = injector.getInstance(ScriptHelper.class);
        assertEquals("select 1;", scripts.getScriptContents(null, "s3://scripts/q.sql"));
        try {
            scripts.getScriptContents("select 2;", "s3://scripts/q.sql");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("both"));
        }
    }

    private static File jar(Class<?> driver) throws Exception {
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

    /** An object from key/value pairs; a value "@id" refers to the object id. */
    private static PipelineObject object(String id, String... keyValues) {
        List<Field> fields = Lists.newArrayList();
        for (int i = 0; i < keyValues.length; i += 2) {
            Field field = new Field().withKey(keyValues[i]);
            fields.add(keyValues[i + 1].startsWith("@") ? field.withRefValue(keyValues[i + 1].substring(1))
                    : field.withStringValue(keyValues[i + 1]));
        }
        return new PipelineObject().withId(id).withName(id).withFields(fields);
    }

    /** Puts a task whose attempt is the first object and returns the status it ends with. */
    private static String run(String taskId, PipelineObject... objects) throws Exception {
        Map<String, PipelineObject> byId = Maps.newLinkedHashMap();
        for (PipelineObject o : objects) {
            byId.put(o.getId(), o);
        }
        TaskObject task = new TaskObject().withTaskId(taskId).withPipelineId("df-db")
                .withAttemptId(objects[0].getId()).withObjects(byId);
        JsonObject json = new Gson().toJsonTree(task).getAsJsonObject();
        json.addProperty("workerGroup", "wg-db");
        File file = new File(endpoint, "tasks/" + taskId + ".json");
        Files.createParentDirs(file);
        Files.write(json.toString(), file, Charsets.UTF_8);
        return status(taskId).get("taskStatus").getAsString();
    }

    private static JsonObject status(String taskId) throws Exception {
        File status = new File(endpoint, "status/" + taskId + ".json");
        for (int i = 0; i < 300 && !status.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("no status for " + taskId, status.exists());
        return JsonParser.parseString(Files.toString(status, Charsets.UTF_8)).getAsJsonObject();
    }
}
