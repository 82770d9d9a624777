package amazonaws.datapipeline.activity;

import static amazonaws.datapipeline.taskrunner.StandInRunner.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazonaws.datapipeline.database.ConnectionFactory;
import amazonaws.datapipeline.database.RedshiftDatabase;
import amazonaws.datapipeline.objects.ObjectBuilder;
import amazonaws.datapipeline.objects.PluginModule;
import amazonaws.datapipeline.taskrunner.StandInRunner;
import amazonaws.datapipeline.taskrunner.TaskRunnerServiceBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.services.datapipeline.guice.GsonModule;
import private_.com.amazonaws.services.datapipeline.guice.MetricsModule;
import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import private_.com.amazonaws.services.datapipeline.redshift.RedshiftTableHelper;
import private_.com.amazonaws.services.datapipeline.retrier.NullMetricsScope;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * RedshiftCopyActivity tasks through the pipeline-service stand-in, with the warehouse stand-in on
 * the local PostgreSQL and the S3 and DynamoDB stand-ins on temporary folders.
 */
public class RedshiftCopyActivityTest {

    /**
     * A class rule, so one temporary folder lasts for every test; it holds the DynamoDB folder and
     * whatever the runner creates under it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The single runner shared by all tests; it is closed in stop().
     */
    private static StandInRunner runner;
    private static File s3;
    /**
     * Folder where a DynamoDB table is a file named after the table with a .json suffix, as
     * dynamoDBTableIntoTable writes Orders.json.
     */
    private static File dynamodb;
    /**
     * A direct connection, separate from the task's, used for setup, teardown and reading results
     * back.
     */
    private static Connection db;
    /** A schema and source table of this run's own, so runs at the same time do not meet. */
    private static final String SCHEMA = "copytest_" + Long.toString(System.nanoTime(), 36);

    @BeforeClass
    public static void start() throws Exception {
        dynamodb = tmp.newFolder("dynamodb");
        // The root is published before the runner is created, and it names the folder that
        // dynamoDBTableIntoTable fills.
        System.setProperty("standin.dynamodb.root", dynamodb.getPath());
        runner = new StandInRunner(tmp, "wg-copy", "df-copy", "--accessId", "id", "--secretKey", "secret");
        s3 = runner.s3;
        // Connects as postgres with an empty password, the same credentials the Db objects in
        // table() and source() carry.
        db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        // Several statements go in one execute call. public.<SCHEMA>_source gets (1,'a,b') and
        // (2,null), and <SCHEMA>.source gets (3,'c'), so an unload that honours schemaName yields
        // only id 3.
        db.createStatement().execute("create schema " + SCHEMA + "; create table public." + SCHEMA
                + "_source (id integer, name text); insert into public." + SCHEMA + "_source values (1, 'a,b'), (2, null);"
                + " create table " + SCHEMA + ".source (id integer, name text); insert into " + SCHEMA
                + ".source values (3, 'c')");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The runner is closed before the schema is dropped.
        runner.close();
        // The cascade also removes every output table that createTableSql made under SCHEMA; the
        // public source table lies outside the schema, so it needs its own drop.
        db.createStatement().execute("drop schema " + SCHEMA + " cascade; drop table public." + SCHEMA + "_source");
        db.close();
    }

    @Test
    public void s3IntoNewTableThenUnderEachInsertMode() throws Exception {
        // The quoted "Ann, A" must stay one field despite its comma.
        runner.put("in/people.csv", "1,\"Ann, A\"\n2,Bob");
        writeGzip("in/tsv/part1.gz", "2\tBobby\n3\tCid\n");
        // In the file the name is D, backslash, backslash, e; the TSV load collapses the escaped
        // backslash, so the row reads back as D\e.
        writeGzip("in/tsv/part2.gz", "4\tD\\\\e\n");
        PipelineObject csv = object("In", "type", "S3DataNode", "filePath", "s3://in/people.csv", "dataFormat", "@Fmt");
        PipelineObject tsv = object("In", "type", "S3DataNode", "directoryPath", "s3://in/tsv/", "compression", "gzip",
                "dataFormat", "@Fmt");

        // people does not exist yet, so createTableSql creates it with id as primary key before
        // the TRUNCATE load.
        assertEquals("FINISHED", copy("csv-new", csv, "CSV", "TRUNCATE"));
        assertEquals("1:Ann, A|2:Bob", rows(SCHEMA + ".people"));
        // KEEP_EXISTING: id 2 already exists, so Bob stays and Bobby is dropped, while ids 3 and 4
        // are added.
        assertEquals("FINISHED", copy("tsv-keep", tsv, "TSV", "KEEP_EXISTING"));
        assertEquals("1:Ann, A|2:Bob|3:Cid|4:D\\e", rows(SCHEMA + ".people"));
        // OVERWRITE_EXISTING: the same TSV input now replaces the row with id 2, giving Bobby.
        assertEquals("FINISHED", copy("tsv-overwrite", tsv, "TSV", "OVERWRITE_EXISTING"));
        assertEquals("1:Ann, A|2:Bobby|3:Cid|4:D\\e", rows(SCHEMA + ".people"));
        // APPEND runs transformSql over the staging table, so ids 1 and 2 become 11 and 12 with
        // upper-cased names, and they are added next to the old rows.
        assertEquals("FINISHED", copy("csv-append", csv, "CSV", "APPEND", "transformSql",
                "select id + 10 as id, upper(name) as name from staging"));
        assertEquals("1:Ann, A|2:Bobby|3:Cid|4:D\\e|11:ANN, A|12:BOB", rows(SCHEMA + ".people"));
        // TRUNCATE empties the table first, so only the three TSV rows remain.
        assertEquals("FINISHED", copy("tsv-truncate", tsv, "TSV", "TRUNCATE"));
        assertEquals("2:Bobby|3:Cid|4:D\\e", rows(SCHEMA + ".people"));
    }

    @Test
    public void recordSeparatorOtherThanNewlineFails() throws Exception {
        // A CSV format whose recordSeparator is | makes the task FAIL, and the reason is put in
        // errorMessage.
        assertEquals("FAILED", run("csv-separator", activity("TRUNCATE"),
                object("In", "type", "S3DataNode", "filePath", "s3://in/people.csv", "dataFormat", "@Fmt"),
                object("Fmt", "type", "CSV", "recordSeparator", "|"), table("separator")));
        assertTrue(runner.status("csv-separator").get("errorMessage").getAsString()
                .contains("Record separator must be '\\n' for imports into Redshift but was '|'"));
    }

    @Test
    public void badRowFailsWithTheWarehouseLoadError() throws Exception {
        // The second row's id x is not an integer.
        runner.put("in/bad.csv", "1,Ann\nx,Bob\n");
        assertEquals("FAILED", run("csv-bad", activity("APPEND"),
                object("In", "type", "S3DataNode", "filePath", "s3://in/bad.csv", "dataFormat", "@Fmt"),
                object("Fmt", "type", "CSV"), table("bad")));
        assertTrue(runner.status("csv-bad").get("errorStackTrace").getAsString()
                .contains("Unable to load data: invalid input syntax for type integer: \"x\""));
        // An empty result means the table exists but holds no rows: the valid row 1 was not kept
        // either.
        assertEquals("", rows(SCHEMA + ".bad"));
    }

    @Test
    public void dynamoDBTableIntoTable() throws Exception {
        // The first item uses Id and Name and carries an Extra attribute with no column; the
        // second uses lower case and an escaped quote; the third has no name. The expected rows
        // show that columns match regardless of case, that Extra is ignored and that a missing
        // name loads as null.
        Files.write("{\"Id\": 1, \"Name\": \"pen\", \"Extra\": true}\n{\"id\": 2, \"name\": \"ink \\\"blue\\\"\"}\n"
                + "{\"id\": 3}\n", new File(dynamodb, "Orders.json"), Charsets.UTF_8);
        assertEquals("FINISHED", run("dynamodb", activity("TRUNCATE"),
                object("In", "type", "DynamoDBDataNode", "tableName", "Orders", "readThroughputPercent", "0.25"),
                table("orders")));
        assertEquals("1:pen|2:ink \"blue\"|3:null", rows(SCHEMA + ".orders"));
    }

    @Test
    public void tableToS3WithAndWithoutTransformSql() throws Exception {
        // A stale object already sits in the output directory; the unload must remove it, as
        // checked below.
        runner.put("out/csv/stale", "old");
        assertEquals("FINISHED", run("unload-csv", activity("TRUNCATE"), source("tableName", SCHEMA + "_source"),
                object("Out", "type", "S3DataNode", "directoryPath", "s3://out/csv/", "dataFormat", "@Fmt"),
                object("Fmt", "type", "CSV")));
        // The CSV unload quotes every value, the integer included, writes null as an empty
        // unquoted field, and names the file 0000_part_00.
        assertEquals("\"1\",\"a,b\"\n\"2\",\n", Files.toString(new File(s3, "out/csv/0000_part_00"), Charsets.UTF_8));
        assertFalse(new File(s3, "out/csv/stale").exists());

        // transformSql replaces reading the whole table: ids become 10 and 20, and 'x' || null is
        // null, so row 2 has an empty second field; the TSV value a,b is left unquoted.
        assertEquals("FINISHED", run("unload-tsv", activity("APPEND", "transformSql",
                "select id * 10, 'x' || name from " + SCHEMA + "_source order by id"), source("tableName", SCHEMA + "_source"),
                object("Out", "type", "S3DataNode", "directoryPath", "s3://out/tsv/", "compression", "gzip",
                        "dataFormat", "@Fmt"), object("Fmt", "type", "TSV")));
        // With gzip compression the unloaded part gains a .gz suffix.
        byte[] unloaded = ByteStreams.toByteArray(new GZIPInputStream(new FileInputStream(new File(s3,
                "out/tsv/0000_part_00.gz"))));
        assertEquals("10\txa,b\n20\t\n", new String(unloaded, Charsets.UTF_8));

        // schemaName plus tableName source reads <SCHEMA>.source rather than the public table, so
        // only row 3 appears.
        assertEquals("FINISHED", run("unload-schema", activity("TRUNCATE"), source("schemaName", SCHEMA, "tableName", "source"),
                object("Out", "type", "S3DataNode", "directoryPath", "s3://out/schema/", "dataFormat", "@Fmt"),
                object("Fmt", "type", "CSV")));
        assertEquals("\"3\",\"c\"\n", Files.toString(new File(s3, "out/schema/0000_part_00"), Charsets.UTF_8));
    }

    @Test(timeout = 60000)
    public void cancelStopsTheQueryTheSessionIsRunning() throws Exception {
        // An injector of its own: the runner's has built tasks' injectors, which bind the object builder.
        Injector injector = TaskRunnerServiceBuilder.createInjector(runner.options,
                Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope())), new PluginModule());
        // Builds the RedshiftDatabase from the Db object of source(), which is element 1 of the
        // array.
        RedshiftDatabase database = injector.getInstance(ObjectBuilder.class).build(source()[1], RedshiftDatabase.class);
        final RedshiftTableHelper helper = new RedshiftTableHelper(
                injector.getInstance(ConnectionFactory.class).getConnectionWithCredentials(database), null);
        // Filled by the query thread and read only after join, once that thread has stopped.
        final List<Exception> failure = Lists.newArrayList();
        Thread query = new Thread() {
            public void run() {
                try {
                    // A 30 second sleep, aliased with SCHEMA so sleepRuns can find this exact
                    // statement; the test timeout of 60 s leaves room for it.
                    helper.execute("select pg_sleep(30) as " + SCHEMA);
                } catch (Exception e) {
                    failure.add(e);
                }
            }
        };
        query.start();
        // The stand-in lists the query just before its backend starts it, and a cancel that comes
        // earlier finds the backend idle: wait until the backend runs it.
        while (helper.listRunningQueriesInSession().isEmpty() || !sleepRuns()) {
            // Polls every 50 ms until the session lists the query and the server reports it as
            // active.
            Thread.sleep(50);
        }
        // Called from the test thread while the other thread is still blocked inside execute.
        helper.cancel();
        // Waits at most 10 s, so a cancel that did nothing fails the assertion instead of waiting
        // out the full sleep.
        query.join(10000);
        assertFalse(query.isAlive());
        // PostgreSQL's cancellation error has to reach execute's caller as the exception.
        assertTrue(failure.get(0).getMessage().contains("canceling statement"));
        helper.close();
    }

    /**
     * Counts active backends other than this connection's own whose query text ends with the
     * alias. The pattern has no trailing %, and excluding pg_backend_pid() keeps this counting
     * query out of the result.
     */
    private static boolean sleepRuns() throws Exception {
        ResultSet rs = db.createStatement().executeQuery("select count(*) from pg_stat_activity where state = 'active'"
                + " and pid <> pg_backend_pid() and query like '%pg_sleep(30) as " + SCHEMA + "'");
        rs.next();
        return rs.getInt(1) > 0;
    }

    /**
     * Always loads into the people table, with the format object named Fmt of the given type.
     */
    private static String copy(String taskId, PipelineObject input, String format, String insertMode, String... more)
            throws Exception {
        return run(taskId, activity(insertMode, more), input, object("Fmt", "type", format), table("people"));
    }

    private static PipelineObject activity(String insertMode, String... more) {
        List<String> keyValues = Lists.newArrayList("type", "RedshiftCopyActivity", "input", "@In", "output", "@Out",
                "insertMode", insertMode);
        keyValues.addAll(Lists.newArrayList(more));
        return object("Attempt", keyValues.toArray(new String[0]));
    }

    /** The output table, with the database object; created by createTableSql when missing. */
    private static PipelineObject[] table(String name) {
        return new PipelineObject[] {
            object("Out", "type", "RedshiftDataNode", "database", "@Db", "schemaName", SCHEMA, "tableName", name,
                    "createTableSql", "create table " + SCHEMA + "." + name + " (id integer primary key, name varchar(20))"),
            object("Db", "type", "RedshiftDatabase", "clusterId", "cluster-1", "username", "postgres", "password", "")};
    }

    /** The input table, with the database object. */
    private static PipelineObject[] source(String... table) {
        // The arguments are key/value pairs, such as tableName alone or schemaName then tableName;
        // with none, the node names no table.
        List<String> keyValues = Lists.newArrayList("type", "RedshiftDataNode", "database", "@Db");
        keyValues.addAll(Lists.newArrayList(table));
        return new PipelineObject[] {
            object("In", keyValues.toArray(new String[0])),
            object("Db", "type", "RedshiftDatabase", "connectionString", "jdbc:redshift://127.0.0.1:5432/test",
                    "username", "postgres", "password", "")};
    }

    /**
     * Formats each row as id:name and joins them with |. A null name prints as null, and an empty
     * table yields "".
     */
    private static String rows(String table) throws Exception {
        List<String> rows = Lists.newArrayList();
        ResultSet rs = db.createStatement().executeQuery("select id, name from " + table + " order by id");
        while (rs.next()) {
            rows.add(rs.getInt(1) + ":" + rs.getString(2));
        }
        return Joiner.on('|').join(rows);
    }

    private static void writeGzip(String key, String content) throws Exception {
        File file = new File(s3, key);
        // Nested keys need their folders first.
        Files.createParentDirs(file);
        // Closing the stream through try-with-resources writes the gzip trailer, which a reader
        // needs.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(content.getBytes(Charsets.UTF_8));
        }
    }

    /** Puts a task whose attempt is the first object and returns the status it ends with. */
    private static String run(String taskId, Object... objects) throws Exception {
        // The status is read from the taskStatus member of what runner.run returns, for example
        // FINISHED or FAILED.
        return runner.run(taskId, objects).get("taskStatus").getAsString();
    }
}
