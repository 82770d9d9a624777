/*
 * Checks that the CSV record reader and writer work when plugged into Hadoop MapReduce, Pig and
 * Hive. Every path reads the CSV text IN and must produce the pipe-separated OUT. input writes IN
 * into a fresh folder. output joins every data file in a result folder, skipping names that start
 * with _ or . such as markers and checksum files. The Pig storer test drives the output format and
 * committer by hand to show that rows appear only after commit. The Hive test builds the plan
 * carrying the table properties itself instead of running a query.
 */
package amazonaws.datapipeline.dataFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.FileSinkOperator;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.plan.MapredWork;
import org.apache.hadoop.hive.ql.plan.PartitionDesc;
import org.apache.hadoop.hive.ql.plan.TableDesc;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.data.TupleFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Hadoop and Pig plug-ins run in their hosts' local mode and turn a CSV file into a
 * pipe-separated one; Hive 0.10 cannot run here, so its part (plan and table properties holding
 * the serialized record format) is done by hand.
 */
public class PluginHostsTest {
    /**
     * Two CSV records: the first one's second field is quoted because it holds a pipe, and the
     * second one's uses doubled quotes inside a quoted field.
     */
    static final String IN = "1,\"a|b\"\n2,\"say \"\"hi\"\"\"\n";
    /**
     * In PIPES the pipe inside a field is escaped with a backslash, while quotes are not special,
     * so say "hi" is written bare.
     */
    static final String OUT = "1|a\\|b\n2|say \"hi\"\n";
    /**
     * Fields are split by | and records end with a newline; a separator inside a field gets a
     * backslash before it, as OUT shows.
     */
    static final RecordFormat PIPES = new RecordFormat(RecordFormat.FormatType.TSV, (int) '|', (int) '\n', (int) '\\', null);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Hands each split's file to CsvHadoopRecordReader with the standard CSV format; the split's
     * path is turned into a URI because that reader takes a URI.
     */
    public static class CsvIn extends FileInputFormat<LongWritable, RecordWritable> {
        @Override
        public org.apache.hadoop.mapreduce.RecordReader<LongWritable, RecordWritable> createRecordReader(
                InputSplit split, TaskAttemptContext context) {
            return new CsvHadoopRecordReader(((org.apache.hadoop.mapreduce.lib.input.FileSplit) split).getPath().toUri(),
                    context.getConfiguration(), RecordFormat.CSV);
        }
    }

    /**
     * Writes through CsvHadoopRecordWriter in PIPES to the task's default work file, which the
     * output committer later moves into the output folder.
     */
    public static class PipesOut extends FileOutputFormat<LongWritable, RecordWritable> {
        @Override
        public org.apache.hadoop.mapreduce.RecordWriter<LongWritable, RecordWritable> getRecordWriter(
                TaskAttemptContext context) throws IOException {
            return new CsvHadoopRecordWriter(getDefaultWorkFile(context, ""), context.getConfiguration(), PIPES);
        }
    }

    @Test
    public void hadoopLocalJob() throws Exception {
        File in = input();
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        // The local framework runs the job inside this JVM; hadoop.tmp.dir is kept under the
        // temporary folder so the job's scratch files go away with it.
        conf.set("mapreduce.framework.name", "local");
        conf.set("hadoop.tmp.dir", tmp.newFolder("hadoop").getAbsolutePath());
        Job job = Job.getInstance(conf);
        job.setInputFormatClass(CsvIn.class);
        job.setOutputFormatClass(PipesOut.class);
        // The identity Mapper and zero reducers pass each record straight from CsvIn to PipesOut,
        // so the output keeps the input order.
        job.setMapperClass(Mapper.class);
        job.setNumReduceTasks(0);
        job.setOutputKeyClass(LongWritable.class);
        job.setOutputValueClass(RecordWritable.class);
        FileInputFormat.addInputPath(job, new Path(in.toURI()));
        FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
        // Blocks until the job ends without printing progress and returns whether it succeeded.
        assertTrue(job.waitForCompletion(false));
        assertEquals(OUT, output(out));
    }

    @Test
    public void pigLocalScript() throws Exception {
        File in = input();
        File out = new File(tmp.getRoot(), "out");
        Properties props = new Properties();
        // Pig 0.17 gathers task reports through a class only its Jython jar has.
        props.setProperty("pig.stats.notaskreport", "true");
        props.setProperty("hadoop.tmp.dir", tmp.newFolder("hadoop").getAbsolutePath());
        PigServer pig = new PigServer(ExecType.LOCAL, props);
        // The loader and the storer each take the serialized record format as their single quoted
        // constructor argument in Pig's call syntax.
        pig.registerQuery("x = LOAD '" + in.getAbsolutePath() + "' USING " + CsvPigLoader.class.getName()
                + "('" + RecordFormatSerializer.serialize(RecordFormat.CSV) + "');");
        pig.store("x", out.getAbsolutePath(), CsvPigStorer.class.getName()
                + "('" + RecordFormatSerializer.serialize(PIPES) + "')");
        pig.shutdown();
        assertEquals(OUT, output(out));
    }

    @Test
    public void pigStorerFileReachesTheOutputOnlyThroughTheCommitter() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        Job job = Job.getInstance(new Configuration());
        CsvPigStorer storer = new CsvPigStorer(new String[] {RecordFormatSerializer.serialize(PIPES)});
        // The attempt context below is built from this job's configuration, so whatever the storer
        // sets on the job is what the output format sees.
        storer.setStoreLocation(out.toURI().toString(), job);
        TaskAttemptContext attempt = new TaskAttemptContextImpl(job.getConfiguration(),
                TaskAttemptID.forName("attempt_1_0001_m_000000_0"));
        OutputCommitter committer = storer.getOutputFormat().getOutputCommitter(attempt);
        // Calls follow a task's life: set up the job, write, close the writer, then commit the
        // task and the job.
        committer.setupJob(attempt);
        org.apache.hadoop.mapreduce.RecordWriter<?, ?> writer = storer.getOutputFormat().getRecordWriter(attempt);
        storer.prepareToWrite(writer);
        storer.putNext(TupleFactory.getInstance().newTuple(Arrays.<Object>asList("1", "a|b")));
        writer.close(attempt);
        // After close but before commit, out holds no data file yet, so the row is still waiting
        // in the attempt's own area.
        assertEquals("", output(out));
        committer.commitTask(attempt);
        committer.commitJob(attempt);
        // Only commitTask and commitJob bring the file into out.
        assertEquals("1|a\\|b\n", output(out));
    }

    @Test
    public void hiveTableFormats() throws Exception {
        Path in = new Path(input().toURI());
        Path out = new Path(new File(tmp.getRoot(), "table.txt").toURI());
        JobConf conf = new JobConf();
        // What Hive puts in a job: the plan, whose partition for the input folder has the table's
        // properties, among them the serialized record format.
        MapredWork work = new MapredWork();
        work.setPathToPartitionInfo(new LinkedHashMap<String, PartitionDesc>());
        // Keyed by the folder holding the input file; the reader gets CSV from this partition's
        // properties and from nowhere else.
        work.getPathToPartitionInfo().put(in.getParent().toString(), partition(RecordFormat.CSV));
        // Serializes the plan into conf, with scratch as its working folder, so getRecordReader
        // can find it from conf alone.
        Utilities.setMapRedWork(conf, work, tmp.newFolder("scratch").getAbsolutePath());

        org.apache.hadoop.mapred.RecordReader<LongWritable, RecordWritable> reader = new CsvHiveInputFormat()
                .getRecordReader(new FileSplit(in, 0, IN.length(), (String[]) null), conf, Reporter.NULL);
        FileSinkOperator.RecordWriter writer = new CsvHiveOutputFormat().getHiveRecordWriter(conf, out,
                RecordWritable.class, false, partition(PIPES).getTableDesc().getProperties(), Reporter.NULL);
        LongWritable key = reader.createKey();
        RecordWritable value = reader.createValue();
        // next fills the same key and value objects in place and returns false at end of input.
        while (reader.next(key, value)) {
            writer.write(value);
        }
        reader.close();
        // false is the abort flag, so this is a normal close that keeps the file.
        writer.close(false);
        assertEquals(OUT, FileUtils.readFileToString(new File(out.toUri()), "UTF-8"));
    }

    /**
     * Puts the serialized format under the recordFormat key of a table descriptor inside a
     * partition; the reader's plan and the writer's properties both use this shape.
     */
    private PartitionDesc partition(RecordFormat format) {
        Properties properties = new Properties();
        properties.setProperty("recordFormat", RecordFormatSerializer.serialize(format));
        TableDesc table = new TableDesc();
        table.setProperties(properties);
        PartitionDesc partition = new PartitionDesc();
        partition.setTableDesc(table);
        return partition;
    }

    private File input() throws IOException {
        File in = new File(tmp.newFolder("in"), "data.csv");
        FileUtils.writeStringToFile(in, IN, "UTF-8");
        return in;
    }

    private String output(File dir) throws IOException {
        StringBuilder text = new StringBuilder();
        // Names starting with _ or . are markers and checksum files, not data.
        for (File f : dir.listFiles()) {
            if (!f.getName().startsWith("_") && !f.getName().startsWith(".")) {
                text.append(FileUtils.readFileToString(f, "UTF-8"));
            }
        }
        return text.toString();
    }
}
