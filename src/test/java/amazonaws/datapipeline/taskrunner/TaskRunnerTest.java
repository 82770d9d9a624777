/*
 * End-to-end tests that share one StandInRunner for the whole class. It starts before the first
 * test and closes after the last, so each test uses its own task id to keep status files apart.
 * Most cases write a task, wait for its status JSON and check taskStatus, errorId or errorMessage.
 * The last three instead poll directly, drive a PollManager whose metrics always fail, and parse
 * options.
 */
package amazonaws.datapipeline.taskrunner;

import static amazonaws.datapipeline.taskrunner.StandInRunner.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.services.datapipeline.error.TaskErrorId;
import private_.com.amazonaws.services.datapipeline.poller.PollManager;
import private_.com.amazonaws.services.datapipeline.retrier.Metrics;
import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.google.gson.JsonObject;

/**
 * Runs the task runner as Main joins it, against the pipeline-service stand-in on a folder and the
 * S3 stand-in: tasks are put into the folder and their status is read back from it.
 */
public class TaskRunnerTest {

    /**
     * Class-level folder, because the runner and its folders live for the whole class, not one
     * test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static StandInRunner runner;

    @BeforeClass
    public static void start() throws Exception {
        runner = new StandInRunner(tmp, "wg-test", "df-test");
    }

    @AfterClass
    public static void stop() {
        runner.close();
    }

    @Test
    public void shellScriptFromS3ExitingZeroFinishesAndItsOutputGoesToS3() throws Exception {
        // The script echoes its first argument to stdout and a line to stderr, then exits with the
        // result of test, so it exits 0 only when the argument is go.
        runner.put("bucket/scripts/check.sh", "#!/bin/sh\necho hello-$1\necho oops >&2\ntest \"$1\" = go\n");
        JsonObject status = runner.run("shell-ok", object("Attempt", "type", "ShellCommandPrecondition",
                "scriptUri", "s3://bucket/scripts/check.sh", "scriptArgument", "go",
                "stdout", "s3://bucket/out/stdout.txt", "stderr", "s3://bucket/out/stderr.txt"));
        assertEquals("FINISHED", status.get("taskStatus").getAsString());
        // Both streams land in the S3 folder at the stdout and stderr URIs given on the attempt.
        assertEquals("hello-go\n", Files.toString(new File(runner.s3, "bucket/out/stdout.txt"), Charsets.UTF_8));
        assertEquals("oops\n", Files.toString(new File(runner.s3, "bucket/out/stderr.txt"), Charsets.UTF_8));
        // the first progress report acknowledges the task
        assertTrue(new File(runner.endpoint, "progress/shell-ok").exists());
    }

    @Test
    public void shellCommandFailingIsRetriedUntilTheWindowEndsThenFalse() throws Exception {
        File runs = tmp.newFile();
        // The command appends a line to the file named by its argument, then exits 1. With a
        // 1-second delay and a 3-second window it runs more than once, and timing decides the
        // exact count, so only at least two runs are required.
        JsonObject status = runner.run("shell-false", object("Attempt", "type", "ShellCommandPrecondition",
                "command", "echo run >> \"$1\"; exit 1", "scriptArgument", runs.getPath(),
                "retryDelay", "PT1S", "maximumRetryPeriod", "PT3S"));
        assertEquals("FALSE", status.get("taskStatus").getAsString());
        assertTrue(Files.readLines(runs, Charsets.UTF_8).size() >= 2);
    }

    @Test
    public void existsOnAnS3FileThatIsThereFinishes() throws Exception {
        runner.put("bucket/data/file.csv", "a,b\n");
        JsonObject status = runner.run("exists-ok", object("Attempt", "type", "Exists", "node", "@Node"),
                object("Node", "type", "S3DataNode", "filePath", "s3://bucket/data/file.csv"));
        assertEquals("FINISHED", status.get("taskStatus").getAsString());
    }

    @Test
    public void existsOnAMissingS3DirectoryIsFalse() throws Exception {
        // The directory never appears, so after retrying within the 2-second window the status is
        // FALSE, not FAILED.
        JsonObject status = runner.run("exists-false", object("Attempt", "type", "Exists", "node", "@Node",
                "retryDelay", "PT1S", "maximumRetryPeriod", "PT2S"),
                object("Node", "type", "S3DataNode", "directoryPath", "s3://bucket/missing"));
        assertEquals("FALSE", status.get("taskStatus").getAsString());
    }

    @Test
    public void existsOnAnotherDataNodeIsRefused() throws Exception {
        JsonObject status = runner.run("exists-refused", object("Attempt", "type", "Exists", "node", "@Node"),
                object("Node", "type", "DynamoDBDataNode", "tableName", "t"));
        assertEquals("FAILED", status.get("taskStatus").getAsString());
        assertTrue(status.get("errorMessage").getAsString().contains("not supported"));
    }

    @Test
    public void unknownTypeFailsWithTheObjectImplementationErrorAndTrimmedMessage() throws Exception {
        // A 2014-character type name forces long error text, so the test checks the message is cut
        // to at most 1024 characters and the trace to at most 4095.
        String type = "NoSuchActivity" + Strings.repeat("x", 2000);
        JsonObject status = runner.run("unknown", object("Attempt", "type", type));
        assertEquals("FAILED", status.get("taskStatus").getAsString());
        assertEquals(TaskErrorId.OBJECT_IMPLEMENTATION_NOT_FOUND, status.get("errorId").getAsString());
        String message = status.get("errorMessage").getAsString();
        assertTrue(message.contains("NoSuchActivity") && message.length() <= 1024);
        String trace = status.get("errorStackTrace").getAsString();
        assertTrue(trace.contains("ObjectImplementationNotFoundException") && trace.length() <= 4095);
    }

    @Test
    public void taskCanceledByTheServiceFails() throws Exception {
        // The file's name matches the id of the task run below; the file stays in place, so that
        // id must not be reused by another test.
        File cancel = new File(runner.endpoint, "cancel/canceled");
        Files.createParentDirs(cancel);
        Files.touch(cancel);
        JsonObject status = runner.run("canceled", object("Attempt", "type", "ShellCommandPrecondition",
                "command", "exit 0"));
        assertEquals("FAILED", status.get("taskStatus").getAsString());
        assertEquals(TaskErrorId.CANCELED, status.get("errorId").getAsString());
    }

    @Test
    public void idlePollHasNoWork() {
        // A poller for a group with no task files gets null from poll.
        assertNull(runner.injector.createChildInjector(new TaskPollerModule("idle-group", "id")).getInstance(TaskPoller.class)
                .poll("idle-group"));
    }

    @Test
    public void pollMetricsThatKeepFailingAreTriedOnceAWait() throws Exception {
        // Counts calls to enter, which always throws.
        final AtomicInteger tries = new AtomicInteger();
        MetricsScope unavailable = new MetricsScope() {
            public void enter(String name) {
                tries.incrementAndGet();
                throw new IllegalStateException("metrics unavailable");
            }

            public void exit(boolean emit) {
            }

            public Metrics get() {
                return null;
            }
        };
        // The thread factory makes daemon threads, so a poll thread still alive after close cannot
        // keep the JVM running.
        PollManager manager = new PollManager(1, 1, runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }, null, "metrics-group", unavailable);
        Thread.sleep(1000);
        manager.close();
        // Over a second of running, enter is expected just once, which shows failing metrics are
        // not retried in a tight loop.
        assertEquals(1, tries.get());
    }

    @Test
    public void missingRequiredOptionIsReported() {
        try {
            new TaskRunnerOptions(new String[] {"--endpoint", "x", "--region", "us-east-1"});
            fail();
        } catch (IllegalArgumentException e) {
            // startsWith lets the message carry further text after the option name.
            assertTrue(e.getMessage().startsWith("Missing required option --workerGroup"));
        }
    }
}
