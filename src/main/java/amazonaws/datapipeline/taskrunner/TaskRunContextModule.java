/*
 * Guice module that binds the per-task values: the task object, a WorkId made from its task id,
 * and the given progress reporter. ObjectCache, ObjectBuilder and TaskRunContext are bound as
 * singletons, so every consumer within one injector shares one cache and one context. The
 * WorkerClient-annotated DataPipelineWsClient key is linked to the PollerClient-annotated key,
 * which must be bound elsewhere in the same injector.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.client.DataPipelineWsClient;
import amazonaws.datapipeline.objects.ObjectBuilder;
import amazonaws.datapipeline.objects.ObjectCache;
import amazonaws.datapipeline.taskrunner.constants.PollerClient;
import amazonaws.datapipeline.taskrunner.constants.WorkerClient;

import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Singleton;

/**
 * Module for creating a Task runnerContext
 */
public class TaskRunContextModule extends AbstractModule
{
    private TaskObject taskObject;
    private ProgressReporter progressReporter;

    public TaskRunContextModule(TaskObject workObject, ProgressReporter reporter)
    {
        this.taskObject = workObject;
        this.progressReporter = reporter;
    }

    @Override
    protected void configure() {
        bind(WorkId.class).toInstance(new WorkId(taskObject.getTaskId()));
        bind(TaskObject.class).toInstance(taskObject);
        bind(ProgressReporter.class).toInstance(progressReporter);
        // Singleton scope matters here: TaskRunContext fills this cache in its constructor, and
        // ObjectBuilder instances must see the same cache.
        bind(ObjectCache.class).in(Singleton.class);
        bind(ObjectBuilder.class).in(Singleton.class);
        bind(TaskRunContext.class).in(Singleton.class);
        // Linked binding: asking for the worker client returns whatever the poller client key
        // resolves to, so both share one instance when that key is a singleton.
        bind(DataPipelineWsClient.class).annotatedWith(WorkerClient.class).to(Key.get(DataPipelineWsClient.class, PollerClient.class));
    }
}
