/*
 * Starts Main in a child JVM with the test's class path, a folder endpoint and --logUri, puts one
 * ShellCommandPrecondition task into the endpoint's tasks folder and waits for its status file. It
 * then checks three things. The attempt's TaskLog.log holds lines from one thread only. The pieces
 * pushed under the log URI join back into exactly that log. The hourly TaskRunner logs hold lines
 * from every thread. The child process is killed after the test whether it passed or not.
 */
package amazonaws.datapipeline.logpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazonaws.datapipeline.taskrunner.Main;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.gson.JsonParser;

/**
 * Runs the task runner as its users do, in its own process with --logUri, against the
 * pipeline-service and S3 stand-ins, and follows one task's log.
 */
public class TaskLogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Null until the test starts the process, so stopRunner destroys only one that exists.
     */
    private Process runner;

    @After
    public void stopRunner() {
        if (runner != null) {
            runner.destroyForcibly();
        }
    }

    private static File jarOf(String className) throws Exception {
        // The jar holding the class, so the driver jars can be copied into the S3 folder.
        return new File(Class.forName(className).getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    @Test
    public void taskLogGoesToItsOwnFileAndToS3UnderTheLogUri() throws Exception {
        File endpoint = tmp.newFolder("service");
        File s3 = tmp.newFolder("s3");
        File output = tmp.newFolder("out");
        // The Attempt object runs exit 0, which succeeds, and its pipelineLogUri matches the
        // --logUri passed to the runner.
        String task = "{\"taskId\":\"t-log\",\"pipelineId\":\"df-logs\",\"attemptId\":\"Attempt\","
                + "\"workerGroup\":\"wg-logs\",\"objects\":{\"Attempt\":{\"name\":\"Attempt\",\"fields\":["
                + "{\"key\":\"type\",\"stringValue\":\"ShellCommandPrecondition\"},"
                + "{\"key\":\"command\",\"stringValue\":\"exit 0\"},"
                + "{\"key\":\"pipelineLogUri\",\"stringValue\":\"s3://logs/uri\"}]}}}";
        Files.createParentDirs(new File(endpoint, "tasks/t-log.json"));
        Files.write(task, new File(endpoint, "tasks/t-log.json"), Charsets.UTF_8);
        // the drivers the runner loads at start
        File jdbc = new File(s3, "taskrunner-us-east-1/jdbc");
        jdbc.mkdirs();
        Files.copy(jarOf("org.mariadb.jdbc.Driver"), new File(jdbc, "mariadb-java-client.jar"));
        Files.copy(jarOf("org.postgresql.Driver"), new File(jdbc, "postgresql.jar"));

        // Same java binary and class path as the test; the S3 root goes in as a -D option because
        // a child JVM does not share this JVM's system properties; stdout and stderr go to
        // runner.out.
        runner = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dstandin.s3.root=" + s3.getPath(),
                Main.class.getName(), "--workerGroup", "wg-logs", "--endpoint", endpoint.getPath(),
                "--region", "us-east-1", "--output", output.getPath(), "--logUri", "s3://logs/uri")
                .redirectErrorStream(true).redirectOutput(tmp.newFile("runner.out")).start();

        File status = new File(endpoint, "status/t-log.json");
        // Polls every 100 ms for up to 600 tries, about a minute.
        for (int i = 0; i < 600 && !status.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("no status", status.exists());
        assertEquals("FINISHED", JsonParser.parseString(Files.toString(status, Charsets.UTF_8))
                .getAsJsonObject().get("taskStatus").getAsString());

        // the task's own log holds the lines of the thread that ran it, and no others
        String taskLog = Files.toString(new File(output, "logs/df-logs/Attempt/TaskLog.log"), Charsets.UTF_8);
        assertTrue(taskLog, taskLog.contains("Executing: "));
        assertFalse(taskLog, taskLog.contains("Requesting remote work"));
        String thread = null;
        // Each line has its thread name in parentheses between spaces; the first line's thread is
        // the one every other line must match.
        Matcher matcher = Pattern.compile(" \\((\\S+)\\) ").matcher("");
        for (String line : taskLog.split("\n")) {
            assertTrue(line, matcher.reset(line).find());
            if (thread == null) {
                thread = matcher.group(1);
            }
            assertEquals(line, thread, matcher.group(1));
        }

        // the same bytes are in S3 under the log URI, in pieces named by their byte ranges
        Map<Long, File> pieces = Maps.newTreeMap();
        // Pieces are named TaskLog.log@start-end.log; the TreeMap keyed by start offset puts them
        // in byte order before they are joined.
        File[] objects = new File(s3, "logs/uri/df-logs/Attempt").listFiles();
        for (File object : objects) {
            Matcher name = Pattern.compile("TaskLog\\.log@(\\d+)-\\d+\\.log").matcher(object.getName());
            assertTrue(object.getName(), name.matches());
            pieces.put(Long.valueOf(name.group(1)), object);
        }
        StringBuilder pushed = new StringBuilder();
        for (File piece : pieces.values()) {
            pushed.append(Files.toString(piece, Charsets.UTF_8));
        }
        assertEquals(taskLog, pushed.toString());

        // the runner's own log is under <output>/logs, one file an hour, with every thread's lines
        StringBuilder runnerLog = new StringBuilder();
        // Every file starting with TaskRunner. is read, since the run may cross into a new hour's
        // file.
        for (File file : new File(output, "logs").listFiles()) {
            if (file.getName().startsWith("TaskRunner.")) {
                runnerLog.append(Files.toString(file, Charsets.UTF_8));
            }
        }
        // Both the task thread's lines and the polling lines show up here.
        assertTrue(runnerLog.indexOf("Executing: ") >= 0 && runnerLog.indexOf("Requesting remote work") >= 0);
    }
}
