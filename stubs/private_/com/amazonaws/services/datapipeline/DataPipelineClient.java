// Stand-in for the pipeline service's client. It works on a local folder named by the endpoint
// (a path or a file: URI; without one, <java.io.tmpdir>/datapipeline-standin):
//   tasks/*.json      tasks waiting; a poll of the task's worker group takes the first (by file name)
//                     and moves it to polled/, so it is handed out once; a file that is not whole
//                     JSON yet is left for a later poll
//   polled/*.json     tasks handed out; describeObjects returns their objects as they are (unknown
//                     ids left out); evaluateExpression returns the expression unevaluated
//   status/<taskId>.json  the status set for a task (taskId, taskStatus, errorId, errorMessage, errorStackTrace)
//   progress/<taskId> the number of progress reports received for a task
//   cancel/<taskId>   when present, progress reports on that task answer canceled
// A task file: {"taskId", "attemptId", "pipelineId", "workerGroup",
//               "objects": {"<id>": {"name", "fields": [{"key", "stringValue" | "refValue"}]}}}
package private_.com.amazonaws.services.datapipeline;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import private_.com.amazonaws.AmazonClientException;
import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.services.datapipeline.model.DescribeObjectsRequest;
import private_.com.amazonaws.services.datapipeline.model.DescribeObjectsResult;
import private_.com.amazonaws.services.datapipeline.model.EvaluateExpressionRequest;
import private_.com.amazonaws.services.datapipeline.model.EvaluateExpressionResult;
import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import private_.com.amazonaws.services.datapipeline.model.PollForTaskRequest;
import private_.com.amazonaws.services.datapipeline.model.PollForTaskResult;
import private_.com.amazonaws.services.datapipeline.model.ReportTaskProgressRequest;
import private_.com.amazonaws.services.datapipeline.model.ReportTaskProgressResult;
import private_.com.amazonaws.services.datapipeline.model.SetTaskStatusRequest;
import private_.com.amazonaws.services.datapipeline.model.SetTaskStatusResult;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;

public class DataPipelineClient implements DataPipeline {
    private static final Gson GSON = new Gson();

    private File root = new File(System.getProperty("java.io.tmpdir"), "datapipeline-standin");

    /**
     * Credentials and configuration are ignored here; the SDK's client signs every request with
     * them.
     */
    public DataPipelineClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration config) {
    }

    public void setEndpoint(String endpoint, String serviceName, String regionId) {
        if (endpoint != null) {
            root = endpoint.startsWith("file:") ? new File(URI.create(endpoint)) : new File(endpoint);
        }
    }

    @Override
    public PollForTaskResult pollForTask(PollForTaskRequest request) {
        File[] files = dir("tasks").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            String json = read(file);
            if (json == null || !request.getWorkerGroup().equals(workerGroup(json))) {
                continue;
            }
            // The rename succeeds for one poller only, so the task is handed out once.
            if (file.renameTo(new File(dir("polled"), file.getName()))) {
                return new PollForTaskResult().withTaskObject(parse(json));
            }
        }
        // An empty result comes back at once here, whereas the service holds a poll open for a
        // while waiting for a task.
        return new PollForTaskResult();
    }

    @Override
    public ReportTaskProgressResult reportTaskProgress(ReportTaskProgressRequest request) {
        String taskId = request.getTaskId();
        synchronized (DataPipelineClient.class) {
            File counter = new File(dir("progress"), taskId);
            String count = read(counter);
            write(counter, String.valueOf(count == null ? 1 : Integer.parseInt(count.trim()) + 1));
        }
        return new ReportTaskProgressResult().withCanceled(new File(dir("cancel"), taskId).exists());
    }

    @Override
    public SetTaskStatusResult setTaskStatus(SetTaskStatusRequest request) {
        File tmp = new File(dir("status"), request.getTaskId() + ".json.tmp");
        write(tmp, GSON.toJson(request));
        if (!tmp.renameTo(new File(dir("status"), request.getTaskId() + ".json"))) {
            throw new AmazonClientException("Could not write the status of task " + request.getTaskId());
        }
        return new SetTaskStatusResult();
    }

    @Override
    public EvaluateExpressionResult evaluateExpression(EvaluateExpressionRequest request) {
        return new EvaluateExpressionResult().withEvaluatedExpression(request.getExpression());
    }

    @Override
    public DescribeObjectsResult describeObjects(DescribeObjectsRequest request) {
        Map<String, PipelineObject> objects = pipelineObjects(request.getPipelineId());
        List<PipelineObject> described = new ArrayList<PipelineObject>();
        for (String id : request.getObjectIds()) {
            if (objects.containsKey(id)) {
                described.add(objects.get(id));
            }
        }
        return new DescribeObjectsResult().withPipelineObjects(described);
    }

    /** The objects of every handed-out task of the pipeline. */
    private Map<String, PipelineObject> pipelineObjects(String pipelineId) {
        Map<String, PipelineObject> objects = new HashMap<String, PipelineObject>();
        for (File file : dir("polled").listFiles()) {
            TaskObject task = parse(read(file));
            if (pipelineId != null && pipelineId.equals(task.getPipelineId())) {
                objects.putAll(task.getObjects());
            }
        }
        return objects;
    }

    private static TaskObject parse(String json) {
        TaskObject task = GSON.fromJson(json, TaskObject.class);
        for (Map.Entry<String, PipelineObject> e : task.getObjects().entrySet()) {
            e.getValue().withId(e.getKey());
        }
        return task;
    }

    /** Null for a file that is not (yet) whole JSON, so a task still being written is left for a later poll. */
    private static String workerGroup(String json) {
        try {
            JsonElement task = JsonParser.parseString(json);
            JsonElement workerGroup = task.isJsonObject() ? task.getAsJsonObject().get("workerGroup") : null;
            return workerGroup == null ? null : workerGroup.getAsString();
        } catch (JsonParseException e) {
            return null;
        }
    }

    private File dir(String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir;
    }

    /** Null when the file does not exist (another poller may just have taken it). */
    private static String read(File file) {
        try {
            return file.exists() ? Files.toString(file, StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            if (!file.exists()) {
                return null;
            }
            throw new AmazonClientException("Could not read " + file, e);
        }
    }

    private static void write(File file, String text) {
        try {
            Files.write(text, file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AmazonClientException("Could not write " + file, e);
        }
    }
}
