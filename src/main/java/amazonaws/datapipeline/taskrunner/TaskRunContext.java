/*
 * Holds the state for one task attempt: the task object received from the service, plus lazily
 * built views of it. Every lookup starts at the attempt object, found in the task object's object
 * map under its attempt id. Reference fields on that attempt ("input", "output", "runsOn", "node")
 * are read as ids and resolved in the same map. ObjectBuilder then turns each resolved object into
 * a domain type such as DataNode, Task or ScheduledNode. The injected constructor also stores
 * every object in the shared ObjectCache, and results from the connector and task getters are
 * cached after the first call.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.connector.DataNode;
import amazonaws.datapipeline.objects.ObjectBuilder;
import amazonaws.datapipeline.objects.ObjectCache;
import amazonaws.datapipeline.objects.ScheduledNode;
import amazonaws.datapipeline.objects.Task;
import amazonaws.datapipeline.taskrunner.constants.ServiceRegion;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.model.Field;
import private_.com.amazonaws.services.datapipeline.model.PipelineObject;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 *  Wraps existing context and adds more context objects
 */
public class TaskRunContext
{
    /**
     * Source of every lookup; its object map must contain the attempt object and every object it
     * refers to.
     */
    private TaskObject taskObject;
    private ObjectBuilder builder;
    /**
     * Null until first requested through the synchronized getter, unless the second constructor
     * supplied it.
     */
    private List<DataNode> outputNodes;
    private List<DataNode> inputNodes;
    private Task task;
    private HeartBeatService heartbeatService;
    private Injector injector;
    /**
     * Starts as the injected service region and is overwritten once a runsOn resource declares its
     * own region.
     */
    private String resourceRegion;

    private static Logger log = Logger.getLogger(TaskRunContext.class);
    private String resourceLogUri;


    /**
     * Used by Guice. Loading the cache here means the objects are there as soon as the context is
     * injected.
     */
    @Inject
    TaskRunContext(Injector injector, TaskObject workObject, ObjectCache objectCache, @ServiceRegion String serviceRegion)
    {
       this.taskObject = workObject;
       builder = injector.getInstance(ObjectBuilder.class);
       this.injector = injector;
       resourceRegion = serviceRegion;
       objectCache.put(workObject.getObjects());

    }

    /**
     * Takes an already built task and already built node lists. It sets neither taskObject nor
     * builder, so only the values passed in are available without further setup.
     */
    public TaskRunContext(Task task, List<DataNode> inputNodes, List<DataNode> outputNodes, Injector injector)
    {
        this.task = task;
        this.outputNodes = outputNodes;
        this.inputNodes = inputNodes;
        this.injector = injector;
    }

    public TaskObject getTaskObject()
    {
        return taskObject;
    }

    public void setWorkObject(TaskObject taskObject)
    {
        this.taskObject = taskObject;
    }

    /**
     * Requires setHeartbeatService to have been called first; until then heartbeatService is null.
     */
    public ProgressReporter getProgressReporter()
    {
        return heartbeatService.getProgressReporter();
    }


    /**
     * Synchronized so that concurrent first calls build the list once; later calls return the same
     * list.
     */
    public synchronized List<DataNode> getInputConnectors()
    {
        if (inputNodes == null)
        {
            inputNodes = getDataNodes("input");
        }
        return inputNodes;
    }

    public synchronized List<DataNode> getOutputConnectors()
    {
        if (outputNodes == null)
        {
            outputNodes = getDataNodes("output");
        }
        return outputNodes;
    }

    /**
     * Returns the region from runsOn resource if present. Otherwise, returns
     * serviceRegion.
     *
     */
    public String getRegionFromRunsOnResource() {
        // Resolves the single "runsOn" reference; null means the attempt declares none, and the
        // region stays as it is.
        PipelineObject resourceObject = getRunsOn();
        if (resourceObject != null) {
            List<String> values = getStringValuesForField(resourceObject, "region");
            // Zero region fields keep the current value. For example, one field holding a region
            // name replaces the service region for this and every later call.
            if (values.size() == 1) {
                resourceRegion = values.get(0);
            } else if (values.size() > 1) {
                throw new IllegalStateException("Multiple region values for the resourceObject: " + resourceObject);
            }
        }

        return resourceRegion;
    }

    /**
     * Collects every ref value under fieldName on the attempt, in field order, and builds one
     * DataNode per id. An id missing from the object map fails the whole call, and no ids give an
     * empty list.
     */
    private List<DataNode> getDataNodes(String fieldName)
    {
        PipelineObject attemptObject = getAttemptObject();
        List<String> ids = getRefValuesForField(attemptObject, fieldName);

        List<DataNode> connectors = Lists.newArrayList();
        for(String id : ids)
        {
            if (!taskObject.getObjects().containsKey(id)) throwNodeNotFound(attemptObject);
            PipelineObject object = taskObject.getObjects().get(id);
            connectors.add(builder.build(object, DataNode.class));
        }
        return connectors;
    }

    private PipelineObject getRunsOn()
    {
        PipelineObject attemptObject = getAttemptObject();
        List<String> ids =  getRefValuesForField(attemptObject, "runsOn");
        // At most one runsOn is allowed; zero returns null instead of failing.
        if (ids.size() > 1) throw new IllegalStateException("Multiple runsOn for : " + attemptObject.getId());
        if (ids.size() < 1) return null;

        if (!taskObject.getObjects().containsKey(ids.get(0))) throwNodeNotFound(attemptObject);
        return taskObject.getObjects().get(ids.get(0));
    }

    /**
     * Builds the Task from the attempt object on first use and reuses it afterwards. A task passed
     * to the second constructor is returned without any lookup.
     */
    public Task getTask()
    {
        if (task == null)
        {
            PipelineObject attemptObject = getAttemptObject();
            log.info("Got attempt object with attemptId: " + attemptObject.getId()
                    + ", name:" + attemptObject.getName());
            task = builder.build(attemptObject, Task.class);
        }
        return task;
    }

    /**
     * Exactly one "node" reference is required: none, an unknown id, or two or more all raise
     * IllegalStateException.
     */
    public ScheduledNode getReferencedScheduledNode()
    {
        PipelineObject attemptObject = getAttemptObject();
        Map<String, PipelineObject> objects = taskObject.getObjects();
        List<String> ids = getRefValuesForField(attemptObject, "node");

        // Throw if there is an activity with empty 'node' value.
        if (ids.isEmpty()) {
            throwNodeNotFound(attemptObject);
            // The helper always throws, so this return is never reached; it is only there because
            // the compiler cannot tell the helper never returns.
            return null;
        }

        if (ids.size() == 1)
        {
            if (!objects.containsKey(ids.get(0))) throwNodeNotFound(attemptObject);
            return builder.build(objects.get(ids.get(0)), ScheduledNode.class);
        }
        else
        {
            throw new IllegalStateException("More than one nodes found for : " + attemptObject.getId());
        }
    }

    /**
     * The attempt id must be a key of the object map, otherwise IllegalStateException is raised.
     */
    private PipelineObject getAttemptObject()
    {
        PipelineObject attemptObject = taskObject.getObjects().get(taskObject.getAttemptId());
        if (attemptObject == null) throwObjectNotFound(taskObject.getAttemptId());
        return attemptObject;
    }

    /**
     * Returns every ref value whose key matches, so repeated keys give several ids. A matching
     * field that carries a string value instead of a ref fails immediately.
     */
    private List<String> getRefValuesForField(PipelineObject object, String fieldName)
    {
        List<String> ids = Lists.newArrayList();
        for(Field f : object.getFields())
        {
            if (f.getKey().equals(fieldName))
            {
                if (f.getRefValue() != null)
                {
                    ids.add(f.getRefValue());
                }
                else throw new IllegalStateException("The following key does not have ref value: " + fieldName
                        + ", pipeline object: " + object.getId());
            }
        }
        return ids;
    }

    /**
     * Mirror of getRefValuesForField for string values: a matching field without a string value
     * throws rather than being skipped.
     */
    private List<String> getStringValuesForField(PipelineObject object, String fieldName)
    {
        List<String> values = Lists.newArrayList();
        for(Field f : object.getFields())
        {
            if (f.getKey().equals(fieldName))
            {
                if (f.getStringValue() != null)
                {
                    values.add(f.getStringValue());
                }
                else throw new IllegalStateException("The following key does not have string value: " + fieldName
                        + ", pipeline object: " + object.getId());
            }
        }
        return values;
    }

    public void setResourceLogUri(String resourceLogUri)
    {
        this.resourceLogUri = resourceLogUri;
    }

    public String getResourceLogUri()
    {
        return resourceLogUri;
    }

    private void throwNodeNotFound(PipelineObject attemptObject)
    {
        throw new IllegalStateException("No node found for : " + attemptObject.getId());
    }

    private void throwObjectNotFound(String id)
    {
        throw new IllegalStateException("Object not passed for id: " + id);
    }

    public void setHeartbeatService(HeartBeatService heartBeatService)
    {
        this.heartbeatService = heartBeatService;
    }

    public Injector getInjector()
    {
        return injector;
    }

}
