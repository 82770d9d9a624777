/*
 * Starts a whole task runner for tests, with a local folder as its service endpoint and another
 * folder, named by the standin.s3.root property, as S3. Tests place input files with put, build
 * pipeline objects with object, and submit a task with run. run writes tasks/<id>.json under the
 * endpoint, then polls for status/<id>.json until the runner writes it. The constructor already
 * starts the polling service, so the owner must call close when done.
 */
package amazonaws.datapipeline.taskrunner;

import static org.junit.Assert.assertTrue;

import amazonaws.datapipeline.logpusher.LogPusherModule;
import amazonaws.datapipeline.objects.PluginModule;

import java.io.File;
import java.util.List;
import java.util.Map;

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
 * The task runner as Main joins it, against the pipeline-service stand-in on a folder and the S3
 * stand-in: tasks are put into the folder and their status is read back from it. Shared by tests.
 */
public class StandInRunner {

    /**
     * Folder the runner uses as its endpoint; tests use its tasks, status, progress and cancel
     * subfolders.
     */
    public final File endpoint;
    public final File s3;
    public final TaskRunnerOptions options;
    public final Injector injector;
    private final String workerGroup;
    private final String pipelineId;
    private final TaskPollService service;

    public StandInRunner(TemporaryFolder tmp, String workerGroup, String pipelineId, String... moreOptions)
            throws Exception {
        this.workerGroup = workerGroup;
        this.pipelineId = pipelineId;
        endpoint = tmp.newFolder("service");
        s3 = tmp.newFolder("s3");
        // A system property is process-wide, so with two runners in one JVM the folder set last is
        // the one in effect.
        System.setProperty("standin.s3.root", s3.getPath());
        // The options the runner requires come first; moreOptions are appended after them, so a
        // test can add further options.
        List<String> args = Lists.newArrayList("--workerGroup", workerGroup, "--endpoint", endpoint.getPath(),
                "--region", "us-east-1", "--output", tmp.newFolder("out").getPath());
        args.addAll(Lists.newArrayList(moreOptions));
        options = new TaskRunnerOptions(args.toArray(new String[0]));
        Injector parent = Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope()));
        // Builds on the parent's Gson and metrics bindings and adds the plugin and log pusher
        // modules.
        injector = TaskRunnerServiceBuilder.createInjector(options, parent, new PluginModule(),
                new LogPusherModule(options));
        service = TaskRunnerServiceBuilder.buildFromArgs(options, injector);
        // Polling begins here, so any task file written after the constructor returns can be
        // picked up.
        service.start();
    }

    public void close() {
        service.close();
    }

    /** Writes a file into the S3 stand-in. */
    public void put(String path, String content) throws Exception {
        File file = new File(s3, path);
        Files.createParentDirs(file);
        Files.write(content, file, Charsets.UTF_8);
    }

    /** An object from key/value pairs; a value "@id" refers to the object id. */
    public static PipelineObject object(String id, String... keyValues) {
        List<Field> fields = Lists.newArrayList();
        // Reads keyValues in pairs; an odd count makes keyValues[i + 1] run past the end and
        // throw. For example, ("node", "@Node") gives a reference field to Node, and ("type",
        // "Exists") gives a string field.
        for (int i = 0; i < keyValues.length; i += 2) {
            Field field = new Field().withKey(keyValues[i]);
            fields.add(keyValues[i + 1].startsWith("@") ? field.withRefValue(keyValues[i + 1].substring(1))
                    : field.withStringValue(keyValues[i + 1]));
        }
        return new PipelineObject().withId(id).withName(id).withFields(fields);
    }

    /**
     * Puts a task whose attempt is the first object (objects or arrays of them) and waits for its status.
     */
    public JsonObject run(String taskId, Object... objects) throws Exception {
        // The linked map keeps argument order, so the first object given becomes the attempt. A
        // later object with the same id replaces the earlier value but keeps its position.
        Map<String, PipelineObject> byId = Maps.newLinkedHashMap();
        for (Object o : objects) {
            // Each argument must be a PipelineObject or an array of them; anything else fails the
            // cast.
            for (PipelineObject p : o instanceof PipelineObject[] ? (PipelineObject[]) o
                    : new PipelineObject[] {(PipelineObject) o}) {
                byId.put(p.getId(), p);
            }
        }
        TaskObject task = new TaskObject().withTaskId(taskId).withPipelineId(pipelineId)
                .withAttemptId(byId.keySet().iterator().next()).withObjects(byId);
        JsonObject json = new Gson().toJsonTree(task).getAsJsonObject();
        // The worker group is written into the task JSON so the task file names the group it is
        // meant for.
        json.addProperty("workerGroup", workerGroup);
        File file = new File(endpoint, "tasks/" + taskId + ".json");
        Files.createParentDirs(file);
        Files.write(json.toString(), file, Charsets.UTF_8);
        return status(taskId);
    }

    /** Waits for the status of a task put before. */
    public JsonObject status(String taskId) throws Exception {
        File status = new File(endpoint, "status/" + taskId + ".json");
        // Checks every 100 ms, up to 300 times (about 30 seconds), then fails the test naming the
        // task if no status file appeared.
        for (int i = 0; i < 300 && !status.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("no status for " + taskId, status.exists());
        return JsonParser.parseString(Files.toString(status, Charsets.UTF_8)).getAsJsonObject();
    }
}
