package amazonaws.datapipeline.taskrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import amazonaws.datapipeline.logpusher.LogPusherModule;
import amazonaws.datapipeline.objects.PluginModule;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.services.datapipeline.error.TaskErrorId;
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
 * Runs the task runner as Main joins it, against the pipeline-service stand-in on a folder and the
 * S3 stand-in: tasks are put into the folder and their status is read back from it.
 */
public class TaskRunnerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File endpoint;
    private static File s3;
    private static Injector injector;
    private static TaskPollService service;

    @BeforeClass
    public static void start() throws Exception {
        endpoint = tmp.newFolder("service");
        s3 = tmp.newFolder("s3");
        System.setProperty("standin.s3.root", s3.getPath());
        TaskRunnerOptions options = new TaskRunnerOptions(new String[] {"--workerGroup", "wg-test",
                "--endpoint", endpoint.getPath(), "--region", "us-east-1", "--output", tmp.newFolder("out").getPath()});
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
    public void shellScriptFromS3ExitingZeroFinishesAndItsOutputGoesToS3() throws Exception {
        put("bucket/scripts/check.sh", "#!/bin/sh\necho hello-$1\ntest \"$1\" = go\n");
        JsonObject status = run("shell-ok", object("Attempt", "type", "ShellCommandPrecondition",
                "scriptUri", "s3://bucket/scripts/check.sh", "scriptArgument", "go",
                "stdout", "s3://bucket/out/stdout.txt"));
        assertEquals("FINISHED", status.get("taskStatus").getAsString());
        assertEquals("hello-go\n", Files.toString(new File(s3, "bucket/out/stdout.txt"), Charsets.UTF_8));
    }

    @Test
    public void shellCommandFailingIsRetriedUntilTheWindowEndsThenFalse() throws Exception {
        File runs = tmp.newFile();
        JsonObject status = run("shell-false", object("Attempt", "type", "ShellCommandPrecondition",
                "command", "echo run >> \"$1\"; exit 1", "scriptArgument", runs.getPath(),
                "retryDelay", "1 seconds", "maximumRetryPeriod", "PT3S"));
        assertEquals("FALSE", status.get("taskStatus").getAsString());
        assertTrue(Files.readLines(runs, Charsets.UTF_8).size() >= 2);
    }

    @Test
    public void existsOnAnS3FileThatIsThereFinishes() throws Exception {
        put("bucket/data/file.csv", "a,b\n");
        JsonObject status = run("exists-ok", object("Attempt", "type", "Exists", "node", "@Node"),
                object("Node", "type", "S3DataNode", "filePath", "s3://bucket/data/file.csv"));
        assertEquals("FINISHED", status.get("taskStatus").getAsString());
    }

    @Test
    public void existsOnAMissingS3DirectoryIsFalse() throws Exception {
        JsonObject status = run("exists-false", object("Attempt", "type", "Exists", "node", "@Node",
                "retryDelay", "1 seconds", "maximumRetryPeriod", "2 seconds"),
                object("Node", "type", "S3DataNode", "directoryPath", "s3://bucket/missing"));
        assertEquals("FALSE", status.get("taskStatus").getAsString());
    }

    @Test
    public void unknownTypeFailsWithTheObjectImplementationError() throws Exception {
        JsonObject status = run("unknown", object("Attempt", "type", "NoSuchActivity"));
        assertEquals("FAILED", status.get("taskStatus").getAsString());
        assertEquals(TaskErrorId.OBJECT_IMPLEMENTATION_NOT_FOUND, status.get("errorId").getAsString());
        assertTrue(status.get("errorMessage").getAsString().contains("NoSuchActivity"));
    }

    @Test
    public void taskCanceledByTheServiceFails() throws Exception {
        File cancel = new File(endpoint, "cancel/canceled");
        Files.createParentDirs(cancel);
        Files.touch(cancel);
        JsonObject status = run("canceled", object("Attempt", "type", "ShellCommandPrecondition",
                "command", "exit 0"));
        assertEquals("FAILED", status.get("taskStatus").getAsString());
        assertEquals(TaskErrorId.CANCELED, status.get("errorId").getAsString());
    }

    @Test
    public void idlePollHasNoWork() {
        assertNull(injector.createChildInjector(new TaskPollerModule("idle-group", "id")).getInstance(TaskPoller.class)
                .poll("idle-group"));
    }

    @Test
    public void missingRequiredOptionIsReported() {
        try {
            new TaskRunnerOptions(new String[] {"--endpoint", "x", "--region", "us-east-1"});
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Missing required option --workerGroup"));
        }
    }

    private static void put(String path, String content) throws Exception {
        File file = new File(s3, path);
        Files.createParentDirs(file);
        Files.write(content, file, Charsets.UTF_8);
    }

    /**
     * An object from key/value pairs; a value "@id" refers to the object id.
     */
    private static PipelineObject object(String id, String... keyValues) {
        List<Field> fields = Lists.newArrayList();
        for (int i = 0; i < keyValues.length; i += 2) {
            Field field = new Field().withKey(keyValues[i]);
            fields.add(keyValues[i + 1].startsWith("@") ? field.withRefValue(keyValues[i + 1].substring(1))
                    : field.withStringValue(keyValues[i + 1]));
        }
        return new PipelineObject().withId(id).withName(id).withFields(fields);
    }

    /**
     * Puts a task whose attempt is the first object and waits for its status.
     */
    private static JsonObject run(String taskId, PipelineObject... objects) throws Exception {
        Map<String, PipelineObject> byId = Maps.newLinkedHashMap();
        for (PipelineObject o : objects) {
            byId.put(o.getId(), o);
        }
        TaskObject task = new TaskObject().withTaskId(taskId).withPipelineId("df-test")
                .withAttemptId(objects[0].getId()).withObjects(byId);
        JsonObject json = new Gson().toJsonTree(task).getAsJsonObject();
        json.addProperty("workerGroup", "wg-test");
        File file = new File(endpoint, "tasks/" + taskId + ".json");
        Files.createParentDirs(file);
        Files.write(json.toString(), file, Charsets.UTF_8);

        File status = new File(endpoint, "status/" + taskId + ".json");
        for (int i = 0; i < 300 && !status.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("no status for " + taskId, status.exists());
        return JsonParser.parseString(Files.toString(status, Charsets.UTF_8)).getAsJsonObject();
    }
}
