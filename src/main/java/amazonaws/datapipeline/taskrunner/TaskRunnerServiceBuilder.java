/*
 * Turns the parsed options into a child injector and then into a task poll service. The service is
 * built with fixed thread counts and with the worker group and runner id from the same options.
 * buildFromArgs takes the injector, such as the one createInjector returns.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.credentials.BasicCredentialsProvider;

import java.io.File;

import com.google.inject.Injector;
import com.google.inject.Module;

/**
 * Joins the task runner: its injector and the poll service of its worker group.
 */
public class TaskRunnerServiceBuilder {

    /**
     * Two threads poll for tasks and four run them, in every service built here.
     */
    static final int NUM_POLLING_THREADS = 2;
    static final int NUM_WORKING_THREADS = 4;

    /**
     * The child of parent with the clients (credentials from the options, else the environment,
     * system properties, instance profile or EMR), the output directories and the given modules.
     */
    public static Injector createInjector(TaskRunnerOptions options, Injector parent, Module... modules) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider(options.getAccessIdOption(),
                options.getSecretKeyOption(), options.getConfigFile());
        // One credentials provider is made here and shared through TaskRunnerModule, and the
        // output option becomes the root of DirectoryModule.
        return parent.createChildInjector(ModuleUtils.addModules(modules,
                new TaskRunnerModule(options, credentials),
                new DirectoryModule(new File(options.getOutput()))));
    }

    public static TaskPollService buildFromArgs(TaskRunnerOptions options, Injector injector) {
        return new TaskPollService(injector, options.getWorkerGroup(), options.getTaskrunnerId(),
                NUM_POLLING_THREADS, NUM_WORKING_THREADS);
    }
}
