/*
 * Turns one poll of the DataPipeline service into a Runnable that carries out the returned task.
 * Running it acks the task, builds a per-task child injector to obtain the TaskRunContext and
 * Task, then runs the task with a heartbeat, per-thread log routing and optional S3 log pushing.
 * The outcome goes back through the same client as success, false for an unsatisfied precondition,
 * or failure with an error id derived from the exception. All collaborators arrive by Guice field
 * injection.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.client.DataPipelineWsClient;
import amazonaws.datapipeline.logpusher.Loader;
import amazonaws.datapipeline.logpusher.LogItem;
import amazonaws.datapipeline.logpusher.LogPusher;
import amazonaws.datapipeline.logpusher.LogPusherPrimary;
import amazonaws.datapipeline.logpusher.TaskLogDelegator;
import amazonaws.datapipeline.objects.ObjectImplementationNotFoundException;
import amazonaws.datapipeline.objects.Task;
import amazonaws.datapipeline.preconditions.AbstractPrecondition;
import amazonaws.datapipeline.preconditions.PreconditionFailed;
import amazonaws.datapipeline.taskrunner.constants.DataPipelineCredentials;
import amazonaws.datapipeline.taskrunner.constants.PollerClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

import private_.com.amazonaws.AmazonServiceException;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.services.datapipeline.error.TaskErrorId;
import private_.com.amazonaws.services.datapipeline.logging.LogUtils;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import private_.com.amazonaws.services.datapipeline.model.TaskStatus;
import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.datapipeline.util.Waiter;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;

public class TaskPoller {
    private static Logger log = Logger.getLogger(TaskPoller.class);

    @Inject
    Injector injector;

    @Inject
    @PollerClient
    private DataPipelineWsClient dpClient;

    @Inject
    @DataPipelineCredentials
    AWSCredentialsProvider credentials;

    @Inject
    MetricsScope metricScope;

    @Inject
    Waiter waiter;

    @Inject
    TaskLogDelegator logDelegator;

    @Inject
    TaskRunnerOptions options;

    @Inject
    @LogPusherPrimary
    LogPusher logPusher;

    @Inject
    Loader loader;

    @Inject @DirectoryModule.TempDirectory
    File tmpDir;

    @Inject @DirectoryModule.LoggingDirectory
    File logDir;

    /**
     * sendError looks up the exact runtime class, so subclasses of these types do not match and
     * fall through to the precondition or activity branches.
     */
    private static final Map<Class<? extends Throwable>, String> exceptionToErrorMap = new HashMap<Class<? extends Throwable>, String>();

    static {
        exceptionToErrorMap.put(PreconditionFailed.class, TaskErrorId.PRECONDITION_FAILED);
        exceptionToErrorMap.put(CanceledTaskException.class, TaskErrorId.CANCELED);
        exceptionToErrorMap.put(ObjectImplementationNotFoundException.class, TaskErrorId.OBJECT_IMPLEMENTATION_NOT_FOUND);

        // Default value
        exceptionToErrorMap.put(Throwable.class, TaskErrorId.UNKNOWN_ERROR);
    }

    /**
     * Returns null when there is no task or it has no id. Otherwise it returns a Runnable that executes
     * the task inside a metrics scope.
     */
    public Runnable poll(String workGroup) {
        log.info("Requesting remote work for: " + workGroup);
        final TaskObject work = dpClient.pollForTask(workGroup);

        // Both an empty poll and a task without an id yield null, leaving nothing to run.
        if (work != null && work.getTaskId() != null) {
            log.info("Got work item with pipelineId: " + work.getPipelineId() + ", attempt id: " + work.getAttemptId() + " , task id: " + work.getTaskId());
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        // The scope name is the simple class name plus "execute", giving
                        // "TaskPollerexecute"; the exit in finally pairs with this enter even if
                        // executeTask throws.
                        metricScope.enter(TaskPoller.class.getSimpleName() + "execute");
                        executeTask(work);
                    }finally{
                        metricScope.exit(true);
                    }

                }
            };
        }
        return null;
    }

    /**
     * Any Throwable from the ack, the injector setup, the task or the final status report becomes
     * a failure report; task is still null if the failure came before getTask, so an unmapped
     * exception then takes the activity branch.
     */
    protected void executeTask(TaskObject workObject) {
        Task task = null;
        try{
            log.info("Executing work with pipelineId: " + workObject.getPipelineId() + ", attempt id: " + workObject.getAttemptId() + " , task id: " + workObject.getTaskId());
            ProgressReportInfo info = new ProgressReportInfo(workObject);
            DataPipelineProgressReporter reporter = new DataPipelineProgressReporter(dpClient, info);

            // Report immediate ack back
            sendInitalAck(reporter, workObject);

            // Get TaskRunContext from injector
            TaskRunContextModuleBuilder builder = injector.getInstance(TaskRunContextModuleBuilder.class);
            Module taskRunContextModule = builder.create(workObject, reporter);
            // Each execution gets its own child injector, so the task-level bindings apply only to
            // this task.
            Injector taskLevelInjector = injector.createChildInjector(taskRunContextModule);
            TaskRunContext runContext = taskLevelInjector.getInstance(TaskRunContext.class);
            log.info("Got the injectors. Now getting task from runContext");
            task = runContext.getTask();
            runContext.setResourceLogUri(options.getLogUri());
            executeRemoteRunner(task, workObject, runContext, reporter);
        }catch(Throwable re){
            sendError(workObject, re, task);
        }
    }

    /**
     * The ack is a progress report without fields; a CanceledTaskException here makes executeTask
     * report the task as canceled without running it.
     */
    private void sendInitalAck(DataPipelineProgressReporter reporter, TaskObject taskObject) {
        log.info("Ack work received with attempt id " + taskObject.getAttemptId());
        reporter.reportProgress();
    }

    /**
     * The finally block undoes the setup whatever happens: the heartbeat is stopped, the thread's
     * appender removed and the log item finished. An exception from task.run skips the status
     * report and reaches executeTask.
     */
    protected void executeRemoteRunner(Task task,
                                       TaskObject workObject,
                                       TaskRunContext runContext,
                                       ProgressReporter slowProgressReporter) {
        // Run
        final long start = System.currentTimeMillis();

        // The appender is keyed by the current thread name and removed by that same name in the
        // finally block.
        logDelegator.addAppender(Thread.currentThread().getName(), workObject);
        log.info("Executing: " + task);

        S3Path s3LogPath = LogUtils.getLogPath(workObject);
        boolean loggingEnabled = s3LogPath != null;
        LogItem taskLogItem = getLogItem(workObject, s3LogPath);

        // A service to send periodic progress reports to DataPipeline while the task runs
        Duration reportProgressDuration = Duration.standardMinutes(7);
        // Registered on the run context before being started, and stopped in the finally block
        // whatever the task does.
        HeartBeatService heartBeatService = new HeartBeatService(
                runContext,
                reportProgressDuration,
                task,
                slowProgressReporter,
                waiter);
        runContext.setHeartbeatService(heartBeatService);

        TaskStatus taskStatus;
        try {
            heartBeatService.start();
            if (loggingEnabled) {
                logPusher.addLogItem(taskLogItem);
            }
            taskStatus = task.run(runContext);
        } finally {
            heartBeatService.stop();

            // Whole seconds are split into minutes and seconds without padding, so 125 seconds
            // prints as 2:5.
            long seconds = (System.currentTimeMillis() - start)/1000;
            log.info(String.format("Work %s took %d:%d to complete", task.getClass().getSimpleName(), seconds/60, seconds%60 ));
            logDelegator.removeAppender(Thread.currentThread().getName());

            if (loggingEnabled) {
                logPusher.finishAndRemoveLogItem(taskLogItem);
            }
        }

        // Only TaskStatus.FALSE reports false, with a message such as "Precondition a1 not
        // satisfied." for attempt id a1; every other status, null included, counts as success.
        if (taskStatus==TaskStatus.FALSE) {
            dpClient.sendFalse(workObject, "Precondition " + workObject.getAttemptId() +
                    " not satisfied.");
        } else {
            dpClient.sendSuccess(workObject);
        }
    }

    private LogItem getLogItem(TaskObject workObject, S3Path s3LogPath) {
        String attemptRoot = LogUtils.getAttemptLogRoot(workObject);
        File attemptLogDir = new File(logDir, attemptRoot);
        // Covers every file (pattern ".*") in the attempt's directory under the logging directory
        // and targets the given S3 path.
        return new LogItem(attemptLogDir.getAbsolutePath(), ".*", s3LogPath, true, 0);
    }

    private void sendError(TaskObject workObject, Throwable error, Task task){
        log.error("Error in remote runner", error);

        String errorId;
        if (exceptionToErrorMap.containsKey(error.getClass())) {
            errorId = exceptionToErrorMap.get(error.getClass());
        } else if (task instanceof AbstractPrecondition) {
            String failureReason = getFailureReason(error);
            errorId = failureReason.isEmpty() ? TaskErrorId.PRECONDITION_FAILED :
                    TaskErrorId.PRECONDITION_FAILED + ":" + failureReason;
        } else {
            String failureReason = getFailureReason(error);
            // Otherwise ACTIVITY_FAILED; for a root cause of IOException the id becomes
            // ACTIVITY_FAILED followed by ":IOException".
            errorId = failureReason.isEmpty() ? TaskErrorId.ACTIVITY_FAILED :
                    TaskErrorId.ACTIVITY_FAILED + ":" + failureReason;
        }
        String message = generateErrorMessage(error);
        dpClient.sendFailure(workObject, errorId, message, error);
    }

    private String generateErrorMessage(Throwable error) {
        if (error == null) {
            return "";
        }
        // The message comes from the innermost cause and is null when that cause has none.
        return Throwables.getRootCause(error).getMessage();
    }

    /**
     * For an AmazonServiceException root with service name "Amazon S3" and code NoSuchKey the
     * reason is "AmazonServiceException:AmazonS3:NoSuchKey"; a TaskExecutionException root gives
     * an empty reason, so the error id stays bare; any other root gives its simple class name.
     */
    private String getFailureReason(Throwable error) {
        if (error == null) {
            return "";
        }

        String failureReason = "";
        Throwable rootError = Throwables.getRootCause(error);
        if (rootError instanceof AmazonServiceException) {
            AmazonServiceException ase = ((AmazonServiceException) rootError);
            failureReason = "AmazonServiceException:" +
                    ase.getServiceName().replaceAll("\\s", "") +
                    ":" + ase.getErrorCode();
        } else if (!(rootError instanceof TaskExecutionException)) {
            failureReason = rootError.getClass().getSimpleName();
        }
        return failureReason;
    }

}
