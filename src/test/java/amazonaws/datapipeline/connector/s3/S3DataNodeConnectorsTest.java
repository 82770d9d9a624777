package amazonaws.datapipeline.connector.s3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static amazonaws.datapipeline.taskrunner.StandInRunner.object;

import amazonaws.datapipeline.connector.DataNode;
import amazonaws.datapipeline.connector.GenericRecord;
import amazonaws.datapipeline.connector.InputConnector;
import amazonaws.datapipeline.connector.OutputConnector;
import amazonaws.datapipeline.connector.Record;
import amazonaws.datapipeline.connector.dataformat.AbstractDataFormat;
import amazonaws.datapipeline.connector.dataformat.CSV;
import amazonaws.datapipeline.connector.dataformat.Custom;
import amazonaws.datapipeline.connector.dataformat.TSV;
import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.connector.staging.StageFromS3Connector;
import amazonaws.datapipeline.connector.staging.StageInS3Connector;
import amazonaws.datapipeline.inputfilters.ConsumerOutputConnector;
import amazonaws.datapipeline.inputfilters.ProducerInputConnector;
import amazonaws.datapipeline.inputfilters.StageLocally;
import amazonaws.datapipeline.objects.PluginModule;
import amazonaws.datapipeline.taskrunner.ProgressReporter;
import amazonaws.datapipeline.taskrunner.TaskRunContext;
import amazonaws.datapipeline.taskrunner.TaskRunContextModuleBuilder;
import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;
import amazonaws.datapipeline.taskrunner.TaskRunnerServiceBuilder;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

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
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;

/**
 * S3 data nodes built by the task's injector from its objects, read record by record and written
 * back to the S3 stand-in; staging to and from S3 and locally; a producer/consumer pair.
 */
public class S3DataNodeConnectorsTest {

    /**
     * A class rule, so the S3 root, service, output and download folders last for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Keys in the bucket named bucket live under s3/bucket/, as file() builds them.
     */
    private static File s3;
    /**
     * The shared injector that every context() call makes a child of.
     */
    private static Injector injector;

    @BeforeClass
    public static void start() throws Exception {
        s3 = tmp.newFolder("s3");
        System.setProperty("standin.s3.root", s3.getPath());
        // The endpoint is a local folder path rather than a network address.
        TaskRunnerOptions options = new TaskRunnerOptions(new String[] {"--workerGroup", "wg-s3",
                "--endpoint", tmp.newFolder("service").getPath(), "--region", "us-east-1",
                "--output", tmp.newFolder("out").getPath()});
        Injector parent = Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope()));
        injector = TaskRunnerServiceBuilder.createInjector(options, parent, new PluginModule());
    }

    @Test
    public void eachFormatIsReadAndWrittenBackToS3() throws Exception {
        // One CSV field has a quoted comma and another has a doubled quote.
        put("in/file.csv", "a,\"b,c\"\n\"q\"\"uote\",2\n");
        put("in/tsv/part-1", "p\tq\n");
        // An empty part in the directory must add no records.
        put("in/tsv/part-2", "");
        // The Java string holds r, backslash, tab, s: the tab is escaped, so the first field is r,
        // tab, s, which the CSV output writes raw.
        put("in/tsv/part-3", "r\\\ts\tt\n");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("1,2\n3,4\n".getBytes(Charsets.UTF_8));
        }
        Files.write(gz.toByteArray(), file("in/data.csv.gz"));
        // The backslash escapes the second semicolon, so the Custom format reads two fields: x and
        // y;z.
        put("in/custom.txt", "x;y\\;z\n");

        // context returns inputs and outputs in the order the attempt lists them, so the i-th
        // output receives the i-th input; RegExFile has no output. OutTsv's path key is also
        // prefixed by node(), OutGz shows that GZ as well as gzip selects compression, and OutCsv
        // has no dataFormat yet is written as CSV.
        TaskRunContext context = context(object("Attempt", "input", "@CsvFile", "input", "@TsvDir",
                "input", "@GzFile", "input", "@CustomFile", "input", "@RegExFile",
                "output", "@OutTsv", "output", "@OutDir", "output", "@OutGz", "output", "@OutCsv"),
                node("CsvFile", "filePath", "in/file.csv", "dataFormat", "@Csv"),
                node("TsvDir", "directoryPath", "in/tsv", "dataFormat", "@Tsv"),
                node("GzFile", "filePath", "in/data.csv.gz", "compression", "gzip", "dataFormat", "@Csv"),
                node("CustomFile", "filePath", "in/custom.txt", "dataFormat", "@Semi"),
                node("RegExFile", "filePath", "in/custom.txt", "dataFormat", "@Re"),
                node("OutTsv", "path", "out/file.tsv", "dataFormat", "@Tsv"),
                node("OutDir", "directoryPath", "out/dir", "dataFormat", "@Csv"),
                node("OutGz", "filePath", "out/data.txt.gz", "compression", "GZ", "dataFormat", "@Semi"),
                node("OutCsv", "filePath", "out/custom.csv"),
                object("Csv", "type", "CSV"), object("Tsv", "type", "TSV"),
                object("Semi", "type", "Custom", "columnSeparator", ";"),
                object("Re", "type", "RegEx", "inputRegEx", "(.*);(.*)"));
        List<DataNode> inputs = context.getInputConnectors();
        List<DataNode> outputs = context.getOutputConnectors();
        for (int i = 0; i < outputs.size(); i++) {
            copy(inputs.get(i).getInputConnector(), outputs.get(i).getOutputConnector());
        }

        // CSV to TSV drops the quotes and turns the doubled quote back into a single quote.
        assertEquals("a\tb,c\nq\"uote\t2\n", get("out/file.tsv"));
        // A directoryPath output holds exactly one file, whatever its name.
        File[] dir = file("out/dir").listFiles();
        assertEquals(1, dir.length);
        assertEquals("p,q\nr\ts,t\n", Files.toString(dir[0], Charsets.UTF_8));
        assertEquals("1;2\n3;4\n", new String(ByteStreams.toByteArray(
                new GZIPInputStream(new FileInputStream(file("out/data.txt.gz")))), Charsets.UTF_8));
        // y;z is written unquoted because it contains no comma.
        assertEquals("x,y;z\n", get("out/custom.csv"));
        try {
            // Asking a RegEx node for an input connector throws a RuntimeException whose message
            // contains "cannot be written".
            inputs.get(4).getInputConnector();
            fail("a RegEx node has no record reader");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("cannot be written"));
        }
    }

    @Test
    public void stagesToAndFromS3AndLocally() throws Exception {
        put("stage/in/a.csv", "1,2\n");
        put("stage/in/sub/b.csv", "3,4\n");
        TaskRunContext context = context(object("Attempt", "input", "@In", "output", "@Out"),
                node("In", "directoryPath", "stage/in"), node("Out", "directoryPath", "stage/out"));
        // Both nodes are S3DataNode instances, which the staging connectors take.
        S3DataNode in = (S3DataNode) context.getInputConnectors().get(0);
        S3DataNode out = (S3DataNode) context.getOutputConnectors().get(0);
        // The S3Helper bound under the DefaultS3Helper annotation.
        S3Helper helper = injector.getInstance(Key.get(S3Helper.class, DefaultS3Helper.class));

        File local = new File(tmp.getRoot(), "staged");
        StageFromS3Connector from = new StageFromS3Connector(in, helper, local);
        // Downloads the directory tree and keeps the sub/ path.
        from.stage();
        assertEquals("3,4\n", Files.toString(new File(local, "sub/b.csv"), Charsets.UTF_8));
        StageInS3Connector to = new StageInS3Connector(out, helper, local);
        // Uploads the same local tree under stage/out with its relative paths.
        to.stage();
        assertEquals("1,2\n", get("stage/out/a.csv"));
        assertEquals("3,4\n", get("stage/out/sub/b.csv"));
        // Closing the download side deletes the local folder.
        from.close();
        assertFalse(local.exists());

        // Reads every record of the input directory into one local file: a.csv first, then
        // sub/b.csv.
        StageLocally staged = new StageLocally(in.getInputConnector(), new File(tmp.getRoot(), "local/all.csv"));
        staged.run();
        assertEquals("1,2\n3,4\n", Files.toString(staged.getFile(), Charsets.UTF_8));
        // After run(), records are read back from the staged file: field 1 of the first record is
        // 2, and field 0 of the second is 3.
        assertEquals("2", new String(staged.readRecord().getFieldValues().get(1).getBytes(), Charsets.UTF_8));
        assertEquals("3", new String(staged.readRecord().getFieldValues().get(0).getBytes(), Charsets.UTF_8));
        assertNull(staged.readRecord());
        staged.close();
    }

    @Test(timeout = 30000)
    public void producerAndConsumerPassEveryRecord() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 20000 lines of the form i,row<i>.
        for (int i = 0; i < 20000; i++) {
            lines.append(i).append(",row").append(i).append('\n');
        }
        put("pc/in.csv", lines.toString());
        TaskRunContext context = context(object("Attempt", "input", "@In", "output", "@Out"),
                node("In", "filePath", "pc/in.csv"), node("Out", "filePath", "pc/out.csv"));
        // All records are read first, then written in one burst, so that records are still queued
        // when the consumer is closed.
        InputConnector in = new ProducerInputConnector(context.getInputConnectors().get(0).getInputConnector());
        // The producer is drained to the end before it is closed.
        List<Record> records = Lists.newArrayList();
        for (Record record = in.readRecord(); record != null; record = in.readRecord()) {
            records.add(record);
        }
        in.close();
        OutputConnector out = new ConsumerOutputConnector(context.getOutputConnectors().get(0).getOutputConnector());
        for (Record record : records) {
            out.writeRecord(record);
        }
        out.close();
        // Output equal to input proves close delivered every record still queued.
        assertEquals(lines.toString(), get("pc/out.csv"));
    }

    @Test(timeout = 30000)
    public void producerStopsWhenClosedEarlyAndAFailedWriteReachesTheWriter() throws Exception {
        StringBuilder lines = new StringBuilder();
        // Enough lines that the producer is still reading when it is closed after one record.
        for (int i = 0; i < 30000; i++) {
            lines.append(i).append('\n');
        }
        put("pc/early.csv", lines.toString());
        TaskRunContext context = context(object("Attempt", "input", "@In"), node("In", "filePath", "pc/early.csv"));
        InputConnector in = new ProducerInputConnector(context.getInputConnectors().get(0).getInputConnector());
        assertEquals("0", new String(in.readRecord().getFieldValues().get(0).getBytes(), Charsets.UTF_8));
        in.close();
        // Waits, bounded by the test timeout, until no thread is inside
        // ProducerInputConnector.run, showing the producer stopped after the early close.
        while (producerRunning()) {
            Thread.sleep(50);
        }

        OutputConnector out = new ConsumerOutputConnector(new OutputConnector() {
            public void writeRecord(Record record) throws IOException {
                // Fails once the writer has filled the queue.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                throw new IOException("disk full");
            }

            public void close() {
            }
        });
        GenericRecord record = new GenericRecord();
        record.addField("x");
        try {
            // The consumer has to raise the wrapped connector's IOException to the writing thread
            // before all 30000 writes finish.
            for (int i = 0; i < 30000; i++) {
                out.writeRecord(record);
            }
            fail("the wrapped connector's failure is not reported");
        } catch (IOException e) {
            // The wrapped failure arrives with its message unchanged.
            assertEquals("disk full", e.getMessage());
        }
    }

    @Test(timeout = 30000)
    public void aReadResumesAfterATruncatedDownloadAndASecondCloseKeepsTheUpload() throws Exception {
        put("retry/in.txt", "0123456789");
        S3Helper helper = injector.getInstance(Key.get(S3Helper.class, DefaultS3Helper.class));
        File downloads = tmp.newFolder("downloads");
        // The test expects the object already in downloads after construction: it cuts every file
        // there to 4 bytes before reading.
        RetryableS3Reader reader = new RetryableS3Reader(helper, new S3Path("s3://bucket/retry/in.txt"), downloads);
        for (File download : Files.fileTreeTraverser().preOrderTraversal(downloads)) {
            if (download.isFile()) {
                RandomAccessFile truncated = new RandomAccessFile(download, "rw");
                truncated.setLength(4);
                truncated.close();
            }
        }
        // The full 10 bytes still come back after the truncated download.
        assertEquals("0123456789", new String(ByteStreams.toByteArray(reader), Charsets.UTF_8));
        reader.close();

        TaskRunContext context = context(object("Attempt", "output", "@Out"), node("Out", "filePath", "twice/out.csv"));
        OutputConnector out = context.getOutputConnectors().get(0).getOutputConnector();
        GenericRecord record = new GenericRecord();
        record.addField("1");
        record.addField("2");
        out.writeRecord(record);
        out.close();
        // A second close must leave the uploaded file as it is.
        out.close();
        assertEquals("1,2\n", get("twice/out.csv"));
    }

    @Test
    public void formatsLeftAtTheirDefaultsAreTheSame() {
        // Two default-constructed instances of each format type must count as the same format.
        for (Class<? extends AbstractDataFormat> type : Lists.newArrayList(CSV.class, TSV.class, Custom.class)) {
            assertTrue(type.getSimpleName(), injector.getInstance(type).isSameAs(injector.getInstance(type)));
        }
    }

    /**
     * Scans every live thread's stack for a frame in ProducerInputConnector.run.
     */
    private static boolean producerRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(ProducerInputConnector.class.getName())
                        && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies until readRecord returns null, then closes the input and the output; callers check
     * output files only after this.
     */
    private static void copy(InputConnector in, OutputConnector out) throws IOException {
        Record record;
        while ((record = in.readRecord()) != null) {
            out.writeRecord(record);
        }
        in.close();
        out.close();
    }

    private static TaskRunContext context(PipelineObject... objects) {
        // A linked map keeps insertion order; a repeated id replaces the earlier object.
        Map<String, PipelineObject> byId = Maps.newLinkedHashMap();
        for (PipelineObject o : objects) {
            byId.put(o.getId(), o);
        }
        // The attempt id is the first object's id, so callers pass the attempt first.
        TaskObject task = new TaskObject().withTaskId("task").withPipelineId("df-test")
                .withAttemptId(objects[0].getId()).withObjects(byId);
        // A reporter that ignores progress.
        ProgressReporter reporter = new ProgressReporter() {
            public void reportProgress() {
            }

            public void reportProgress(List<Field> fields) {
            }
        };
        // A child injector per context keeps one task's bindings apart from the shared injector
        // and from other tasks.
        return injector.createChildInjector(injector.getInstance(TaskRunContextModuleBuilder.class)
                .create(task, reporter)).getInstance(TaskRunContext.class);
    }

    /**
     * An S3DataNode; path values are keys in the bucket "bucket".
     */
    private static PipelineObject node(String id, String... keyValues) {
        for (int i = 1; i < keyValues.length; i += 2) {
            if (keyValues[i - 1].toLowerCase().endsWith("path")) {
                keyValues[i] = "s3://bucket/" + keyValues[i];
            }
        }
        PipelineObject node = object(id, keyValues);
        // The type field is added after the object is built.
        node.getFields().add(new Field().withKey("type").withStringValue("S3DataNode"));
        return node;
    }

    private static File file(String key) {
        return new File(s3, "bucket/" + key);
    }

    private static void put(String key, String content) throws IOException {
        Files.createParentDirs(file(key));
        Files.write(content, file(key), Charsets.UTF_8);
    }

    private static String get(String key) throws IOException {
        return Files.toString(file(key), Charsets.UTF_8);
    }
}
