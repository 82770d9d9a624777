/*
 * Exercises the cluster, Hadoop job and S3 copy helpers against a local file tree. S3 objects are
 * files under the folder passed as standin.s3.root, and script runs go through a jar whose main
 * class is ScriptRunner. start builds one injector from the task runner's options and modules and
 * writes that jar, and every test then takes its helpers from the shared injector. The tests share
 * the temporary folder and S3 tree, so files one test writes stay visible to the tests that
 * follow.
 */
package amazonaws.datapipeline.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import amazonaws.datapipeline.activity.copy.helpers.S3CopyEntry;
import amazonaws.datapipeline.activity.copy.helpers.S3DataNodeFileHelper;
import amazonaws.datapipeline.activity.copy.helpers.UploadToS3Task;
import amazonaws.datapipeline.activity.mapreduce.HadoopJobRunner;
import amazonaws.datapipeline.cluster.EmrBootstrapAction;
import amazonaws.datapipeline.cluster.EmrClient;
import amazonaws.datapipeline.cluster.EmrClusterState;
import amazonaws.datapipeline.cluster.EmrStep;
import amazonaws.datapipeline.connector.s3.S3DataNode;
import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.logpusher.LogPusherModule;
import amazonaws.datapipeline.objects.ObjectBuilder;
import amazonaws.datapipeline.objects.PluginModule;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.TaskRunContext;
import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;
import amazonaws.datapipeline.taskrunner.TaskRunnerServiceBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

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
import private_.com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.StepState;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;

/**
 * The EMR helpers on the EMR stand-in, HadoopJobRunner through stubs/bin/hadoop (it must be on the
 * PATH) and the S3 copy helpers on the S3 stand-in, all taken from the program's injector.
 */
public class ClusterAndCopyHelpersTest {

    /**
     * Class-level, so the S3 tree and the service and output folders last for all tests and are
     * removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File s3;
    private static Injector injector;

    /**
     * The script runner: prints its arguments; a bad.pig script fails with a FAILED line followed
     * by more than the 25 lines of an excerpt, "sleep" keeps it running.
     */
    public static class ScriptRunner {
        /**
         * Echoes its arguments on one line to stdout, which is what the Hive test matches against.
         */
        public static void main(String[] args) throws Exception {
            System.out.println(String.join(" ", args));
            if (Arrays.asList(args).contains("s3://b/bad.pig")) {
                System.err.println("FAILED: parse error in s3://b/bad.pig");
                for (int i = 1; i <= 30; i++) {
                    System.err.println("  at line " + i);
                }
                // A non-zero exit after the error lines is what makes the Pig run count as failed.
                System.exit(2);
            }
            if (Arrays.asList(args).contains("sleep")) {
                // A minute-long sleep keeps the process alive long enough for the cancel test to
                // find and kill it.
                Thread.sleep(60000);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        s3 = tmp.newFolder("s3");
        // Set before building the injector, so it is already in place whenever any component reads
        // it.
        System.setProperty("standin.s3.root", s3.getPath());
        // The options give a worker group, a local endpoint folder, a region and an output folder;
        // us-east-1 also appears in the bucket name used for the jar below.
        TaskRunnerOptions options = new TaskRunnerOptions(new String[] {"--workerGroup", "wg-emr", "--endpoint",
                tmp.newFolder("service").getPath(), "--region", "us-east-1", "--output", tmp.newFolder("out").getPath()});
        injector = TaskRunnerServiceBuilder.createInjector(options,
                Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope())),
                new PluginModule(), new LogPusherModule(options));

        // The file lands in bucket us-east-1.elasticmapreduce under libs/script-runner, next to
        // the libs/hive paths the Hive test expects.
        File jar = new File(s3, "us-east-1.elasticmapreduce/libs/script-runner/script-runner.jar");
        Files.createParentDirs(jar);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, ScriptRunner.class.getName());
        // The Class-Path entry points at the test classes' location, so the jar holds no classes
        // yet still launches ScriptRunner.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                ScriptRunner.class.getProtectionDomain().getCodeSource().getLocation().toString());
        // Written with only the manifest; closing the stream completes the file.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
    }

    @Test
    public void emrClientAddsStepsAndReportsStates() {
        EmrClient emr = injector.getInstance(EmrClient.class);
        List<String> ids = emr.addSteps(new AddJobFlowStepsRequest().withJobFlowId("j-1")
                .withSteps(new EmrStep("s3://b/step.jar,a,b").getStepConfig()));
        // A freshly added step is expected to report PENDING, its cluster RUNNING, and the cluster
        // host localhost.
        assertEquals(StepState.PENDING, emr.getStepState(emr.getStep("j-1", ids.get(0))));
        assertEquals(EmrClusterState.RUNNING, emr.getClusterStateFor("j-1"));
        assertEquals("localhost", emr.getClusterHostNameFor("j-1"));

        // The text after the first comma becomes the bootstrap script's arguments, here x and y.
        assertEquals(Arrays.asList("x", "y"),
                EmrBootstrapAction.parse("s3://b/ba.sh,x,y").getScriptBootstrapAction().getArgs());
        try {
            new EmrBootstrapAction("/local/ba.sh");
            fail();
        } catch (TaskExecutionException e) {
            assertTrue(e.getMessage().contains("not a valid S3 path"));
        }
    }

    @Test
    public void hiveAndPigRunTheScriptRunnerFromS3() throws Exception {
        HadoopJobRunner runner = injector.getInstance(HadoopJobRunner.class);
        // A context holding only the injector is enough to run a job here.
        TaskRunContext context = new TaskRunContext(null, null, null, injector);
        runner.executeHiveCommand("us-east-1", context, "s3://b/q.hql", "0.11", new String[] {"-d", "X=1"}, "q1");
        // The job's standard output ends up in StdOutput inside the context's local logs folder.
        File stdout = new File(runner.getHadoopActivityHelper().getLocalLogsDirectory(context), "StdOutput");
        // Because ScriptRunner echoes its arguments, this checks the exact command line: queue q1,
        // the region's Hive script and base path, version 0.11, then -f with the script and the
        // extra -d X=1.
        assertTrue(Files.toString(stdout, Charsets.UTF_8).contains("-Dmapred.job.queue.name=q1"
                + " s3://us-east-1.elasticmapreduce/libs/hive/hive-script --base-path s3://us-east-1.elasticmapreduce/"
                + "libs/hive/ --hive-versions 0.11 --run-hive-script --args -f s3://b/q.hql -d X=1"));
        try {
            // Runs with a null queue name; the failure must surface as a TaskExecutionException
            // whose message begins with the FAILED line from stderr.
            runner.executePigCommand("us-east-1", context, "s3://b/bad.pig", "0.11", new String[0], null);
            fail();
        } catch (TaskExecutionException e) {
            assertTrue(e.getMessage().startsWith("FAILED: parse error in s3://b/bad.pig"));
        }
    }

    @Test
    public void cancelKillsEachRunningJobTheHelperFinds() throws Exception {
        HadoopJobRunner runner = injector.getInstance(HadoopJobRunner.class);
        TaskRunContext context = new TaskRunContext(null, null, null, injector);
        // Pipeline and attempt ids determine the log folder, so the helper looks where these
        // processes write.
        context.setWorkObject(new TaskObject().withPipelineId("df-emr").withAttemptId("cancel"));
        File stderr = new File(runner.getHadoopActivityHelper().getLocalLogsDirectory(context), "StdError");
        stderr.getParentFile().mkdirs();
        String jar = new File(s3, "us-east-1.elasticmapreduce/libs/script-runner/script-runner.jar").getPath();
        List<Process> jobs = Lists.newArrayList();
        for (int i = 0; i < 2; i++) {
            // Started directly rather than through the runner, each with stderr appended to the
            // context's StdError file.
            jobs.add(new ProcessBuilder("hadoop", "jar", jar, "sleep").redirectError(Redirect.appendTo(stderr)).start());
        }
        try {
            // Polls up to 100 times at 100 ms, about 10 s, until the helper reports two job ids;
            // if it never does, cancel runs anyway and the asserts below fail.
            for (int i = 0; i < 100 && runner.getHadoopActivityHelper().getJobId(context).size() < 2; i++) {
                Thread.sleep(100);
            }
            runner.cancelHadoopJobs(context);
            for (Process job : jobs) {
                assertTrue(job.waitFor(10, TimeUnit.SECONDS));
                // Java reports a process ended by signal 15 (SIGTERM) as 128 + 15 = 143.
                assertEquals(143, job.exitValue());
            }
        } finally {
            for (Process job : jobs) {
                // Kills the children first and then each process, so no sleeping job outlives a
                // failed assertion.
                job.descendants().forEach(ProcessHandle::destroyForcibly);
                job.destroyForcibly();
            }
        }
    }

    @Test
    public void s3DataNodeFilesAreCopiedIntoAndWithinS3() throws Exception {
        // Each file holds its own key as text, so reading a copy shows which source it came from.
        for (String key : new String[] {"bucket/in/a.csv", "bucket/in/sub/b.csv", "bucket/in2/c.csv"}) {
            File file = new File(s3, key);
            Files.createParentDirs(file);
            Files.write(key, file, Charsets.UTF_8);
        }
        S3DataNodeFileHelper helper = injector.getInstance(S3DataNodeFileHelper.class);
        List<S3CopyEntry> entries = helper.getCopyEntries(node("directoryPath", "s3://bucket/in"),
                node("directoryPath", "s3://bucket/out"));
        // A single file copied into a directory path ending in a slash keeps its own name, as the
        // one/a.csv check shows.
        entries.addAll(helper.getCopyEntries(node("filePath", "s3://bucket/in/a.csv"),
                node("directoryPath", "s3://bucket/one/")));
        for (S3CopyEntry entry : entries) {
            // Each entry runs as a task with the S3 helper and the temporary folder root, and must
            // report that it copied.
            UploadToS3Task task = new UploadToS3Task(entry, injector.getInstance(S3Helper.class), tmp.getRoot());
            task.run();
            assertTrue(task.isCopied());
        }
        // The path below the source directory, sub/b.csv, is kept below the target directory.
        assertEquals("bucket/in/sub/b.csv", Files.toString(new File(s3, "bucket/out/sub/b.csv"), Charsets.UTF_8));
        assertEquals("bucket/in/a.csv", Files.toString(new File(s3, "bucket/one/a.csv"), Charsets.UTF_8));
        // a.csv and sub/b.csv from the directory plus a.csv again from the single file make 3,
        // leaving in2/c.csv out.
        assertEquals(3, entries.size());
    }

    private static S3DataNode node(String key, String path) {
        // Builds a minimal S3DataNode from a pipeline object that holds only its type and the one
        // path field, directoryPath or filePath.
        return injector.getInstance(ObjectBuilder.class).build(new PipelineObject().withId("node").withName("node")
                .withFields(Lists.newArrayList(new Field().withKey("type").withStringValue("S3DataNode"),
                        new Field().withKey(key).withStringValue(path))), S3DataNode.class);
    }
}
