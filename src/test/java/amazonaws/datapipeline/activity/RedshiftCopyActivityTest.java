package amazonaws.datapipeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazonaws.datapipeline.logpusher.LogPusherModule;
import amazonaws.datapipeline.objects.PluginModule;
import amazonaws.datapipeline.taskrunner.TaskPollService;
import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;
import amazonaws.datapipeline.taskrunner.TaskRunnerServiceBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * RedshiftCopyActivity tasks through the pipeline-service stand-in, with the warehouse stand-in on
 * the local PostgreSQL and the S3 and DynamoDB stand-ins on temporary folders.
 */
public class RedshiftCopyActivityTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File endpoint;
    private static File s3;
    private static File dynamodb;
    private static TaskPollService service;
    private static Connection db;
    /** A schema and source table of this run's own, so runs at the same time do not meet. */
    private static final String SCHEMA = "copytest_" + Long.toString(System.nanoTime(), 36);

    @BeforeClass
    public static void start() throws Exception {
        endpoint = tmp.newFolder("service");
        s3 = tmp.newFolder("s3");
        dynamodb = tmp.newFolder("dynamodb");
        System.setProperty("standin.s3.root", s3.getPath());
        System.setProperty("standin.dynamodb.root", dynamodb.getPath());
        TaskRunnerOptions options = new TaskRunnerOptions(new String[] {"--workerGroup", "wg-copy", "--endpoint",
                endpoint.getPath(), "--region", "us-east-1", "--output", tmp.newFolder("out").getPath(),
                "--accessId", "id", "--secretKey", "secret"});
        Injector parent = Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope()));
        Injector injector = TaskRunnerServiceBuilder.createInjector(options, parent, new PluginModule(),
                new LogPusherModule(options));
        service = TaskRunnerServiceBuilder.buildFromArgs(options, injector);
        service.start();
        db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
        db.createStatement().execute("create schema " + SCHEMA + "; create table public." + SCHEMA
                + "_source (id integer, name text); insert into public." + SCHEMA + "_source values (1, 'a,b'), (2, null)");
    }

    @AfterClass
    public static void stop() throws Exception {
        service.close();
        db.createStatement().execute("drop schema " + SCHEMA + " cascade; drop table public." + SCHEMA + "_source");
        db.close();
    }

    @Test
    public void s3IntoNewTableThenUnderEachInsertMode() throws Exception {
        write("in/people.csv", "1,\"Ann, A\"\n2,Bob");
        writeGzip("in/tsv/part1.gz", "2\tBobby\n3\tCid\n");
        writeGzip("in/tsv/part2.gz", "4\tD\\\\e\n");
        PipelineObject csv = object("In", "type", "S3DataNode", "filePath", "s3://in/people.csv", "dataFormat", "@Fmt");
        PipelineObject tsv = object("In", "type", "S3DataNode", "directoryPath", "s3://in/tsv/", "compression", "gzip",
                "dataFormat", "@Fmt");

        assertEquals("FINISHED", copy("csv-new", csv, "CSV", "TRUNCATE"));
        assertEquals("1:Ann, A|2:Bob", rows(SCHEMA + ".people"));
        assertEquals("FINISHED", copy("tsv-keep", tsv, "TSV", "KEEP_EXISTING"));
        assertEquals("1:Ann, A|2:Bob|3:Cid|4:D\\e", rows(SCHEMA + ".people"));
        assertEquals("FINISHED", copy("tsv-overwrite", tsv, "TSV", "OVERWRITE_EXISTING"));
        assertEquals("1:Ann, A|2:Bobby|3:Cid|4:D\\e", rows(SCHEMA + ".people"));
        assertEquals("FINISHED", copy("csv-append", csv, "CSV", "APPEND", "transformSql",
                "select id + 10 as id, upper(name) as name from staging"));
        assertEquals("1:Ann, A|2:Bobby|3:Cid|4:D\\e|11:ANN, A|12:BOB", rows(SCHEMA + ".people"));
        assertEquals("FINISHED", copy("tsv-truncate", tsv, "TSV", "TRUNCATE"));
        assertEquals("2:Bobby|3:Cid|4:D\\e", rows(SCHEMA + ".people"));
    }

    @Test
    public void recordSeparatorOtherThanNewlineFails() throws Exception {
        assertEquals("FAILED", run("csv-separator", activity("TRUNCATE"),
                object("In", "type", "S3DataNode", "filePath", "s3://in/people.csv", "dataFormat", "@Fmt"),
                object("Fmt", "type", "CSV", "recordSeparator", "|"), table("separator")));
        assertTrue(status("csv-separator").get("errorMessage").getAsString()
                .contains("Record separator must be '\\n' for imports into Redshift but was '|'"));
    }

    @Test
    public void badRowFailsWithTheWarehouseLoadError() throws Exception {
        write("in/bad.csv", "1,Ann\nx,Bob\n");
        assertEquals("FAILED", run("csv-bad", activity("APPEND"),
                object("In", "type", "S3DataNode", "filePath", "s3://in/bad.csv", "dataFormat", "@Fmt"),
                object("Fmt", "type", "CSV"), table("bad")));
        assertTrue(status("csv-bad").get("errorStackTrace").getAsString()
                .contains("Unable to load data: invalid input syntax for type integer: \"x\""));
        assertEquals("", rows(SCHEMA + ".bad"));
    }

    @Test
    public void dynamoDBTableIntoTable() throws Exception {
        Files.write("{\"Id\": 1, \"Name\": \"pen\", \"Extra\": true}\n{\"id\": 2, \"name\": \"ink \\\"blue\\\"\"}\n"
                + "{\"id\": 3}\n", new File(dynamodb, "Orders.json"), Charsets.UTF_8);
        assertEquals("FINISHED", run("dynamodb", activity("TRUNCATE"),
                object("In", "type", "DynamoDBDataNode", "tableName", "Orders", "readThroughputPercent", "0.25"),
                table("orders")));
        assertEquals("1:pen|2:ink \"blue\"|3:null", rows(SCHEMA + ".orders"));
    }

    @Test
    public void tableToS3WithAndWithoutTransformSql() throws Exception {
        write("out/csv/stale", "old");
        assertEquals("FINISHED", run("unload-csv", activity("TRUNCATE"), source(),
                object("Out", "type", "S3DataNode", "directoryPath", "s3://out/csv/", "dataFormat", "@Fmt"),
                object("Fmt", "type", "CSV")));
        assertEquals("\"1\",\"a,b\"\n\"2\",\n", Files.toString(new File(s3, "out/csv/0000_part_00"), Charsets.UTF_8));
        assertFalse(new File(s3, "out/csv/stale").exists());

        assertEquals("FINISHED", run("unload-tsv", activity("APPEND", "transformSql",
                "select id * 10, 'x' || name from " + SCHEMA + "_source order by id"), source(),
                object("Out", "type", "S3DataNode", "directoryPath", "s3://out/tsv/", "compression", "gzip",
                        "dataFormat", "@Fmt"), object("Fmt", "type", "TSV")));
        byte[] unloaded = ByteStreams.toByteArray(new GZIPInputStream(new FileInputStream(new File(s3,
                "out/tsv/0000_part_00.gz"))));
        assertEquals("10\txa,b\n20\t\n", new String(unloaded, Charsets.UTF_8));
    }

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

    private static PipelineObject[] source() {
        return new PipelineObject[] {
            object("In", "type", "RedshiftDataNode", "database", "@Db", "tableName", SCHEMA + "_source"),
            object("Db", "type", "RedshiftDatabase", "connectionString", "jdbc:redshift://127.0.0.1:5432/test",
                    "username", "postgres", "password", "")};
    }

    private static String rows(String table) throws Exception {
        List<String> rows = Lists.newArrayList();
        ResultSet rs = db.createStatement().executeQuery("select id, name from " + table + " order by id");
        while (rs.next()) {
            rows.add(rs.getInt(1) + ":" + rs.getString(2));
        }
        return Joiner.on('|').join(rows);
    }

    private static void write(String key, String content) throws Exception {
        File file = new File(s3, key);
        Files.createParentDirs(file);
        Files.write(content, file, Charsets.UTF_8);
    }

    private static void writeGzip(String key, String content) throws Exception {
        File file = new File(s3, key);
        Files.createParentDirs(file);
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(content.getBytes(Charsets.UTF_8));
        }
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
    private static String run(String taskId, Object... objects) throws Exception {
        Map<String, PipelineObject> byId = Maps.newLinkedHashMap();
        for (Object o : objects) {
            for (PipelineObject p : o instanceof PipelineObject[] ? (PipelineObject[]) o
                    : new PipelineObject[] {(PipelineObject) o}) {
                byId.put(p.getId(), p);
            }
        }
        TaskObject task = new TaskObject().withTaskId(taskId).withPipelineId("df-copy").withAttemptId("Attempt")
                .withObjects(byId);
        JsonObject json = new Gson().toJsonTree(task).getAsJsonObject();
        json.addProperty("workerGroup", "wg-copy");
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
