/*
 * Boots the task runner process. main parses the arguments into options, builds the Guice
 * injector, and runTaskRunner then starts logging and the log pusher, reports build info, loads
 * JDBC drivers from S3 and finally hands control to a TaskPollService that never returns. Logging
 * is set up first, so the log4j output of the later steps already reaches the appender attached to
 * the root logger.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.database.JdbcDriverInitializer;
import amazonaws.datapipeline.logpusher.LogPusher;
import amazonaws.datapipeline.logpusher.LogPusherModule;
import amazonaws.datapipeline.logpusher.LogPusherPrimary;
import amazonaws.datapipeline.logpusher.TaskLogDelegator;
import amazonaws.datapipeline.objects.PluginModule;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.common.DataPipelineEnvironment;
import private_.com.amazonaws.services.datapipeline.database.SupportedDriver;
import private_.com.amazonaws.services.datapipeline.guice.GsonModule;
import private_.com.amazonaws.services.datapipeline.guice.MetricsModule;
import private_.com.amazonaws.services.datapipeline.retrier.NullMetricsScope;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import org.apache.commons.io.IOUtils;

/**
 * This is the main class of the TaskRunnerService. It initializes the
 * TaskRunnerService and polls for work from AWS DataPipeline. This polled work
 * is then passed over to an instance of the Task class for execution.
 *
 */
public class Main {

    public static void main(String[] args) {
        // The constructed DataPipelineEnvironment is not kept; it is built from the raw arguments
        // before the options are parsed.
        new DataPipelineEnvironment(args);
        TaskRunnerOptions options = new TaskRunnerOptions(args);
        Main taskRunner = new Main();
        Injector injector = taskRunner.createTaskRunnerInjector(options);
        taskRunner.runTaskRunner(options, injector);
    }

    public void runTaskRunner(TaskRunnerOptions options, Injector injector){
        //init log pusher
        System.out.println("Starting log pusher...");
        // Any exception while starting logging is caught inside initLogPusher, so startup goes on
        // without the log pusher.
        initLogPusher(options, injector);

        // Build info
        String buildInfo = getBuildInfo();
        // getBuildInfo returns null when the properties cannot be read; with, say, commit=abc1 and
        // no timestamp key the message becomes "Build info: commit=abc1, timestamp=none".
        String msg = null;
        if(buildInfo != null){
            msg = "Build info: " + buildInfo;
        }else{
            msg = "Build info is not available";
        }

        System.out.println(msg);
        // Logged as well as printed, so the line also passes through the root logger's appenders,
        // including the task log delegator added in initLogging.
        Logger.getLogger(Main.class).info(msg);

        //init drivers
        System.out.println("Initializing drivers...");
        initDrivers(options, injector);

        System.out.println("Starting task runner...");

        TaskPollService service = TaskRunnerServiceBuilder.buildFromArgs(options, injector);
        // Blocks the main thread for the life of the process, because run ends in a loop that
        // sleeps forever.
        service.run();
    }

    private Injector createTaskRunnerInjector(TaskRunnerOptions options) {
        LogPusherModule logPusherModule = new LogPusherModule(options);
        // The base injector supplies Gson and metrics bindings with a NullMetricsScope;
        // TaskRunnerServiceBuilder then adds the plugin and log pusher modules on top of it.
        Injector injector = Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope()));
        return TaskRunnerServiceBuilder.createInjector(options, injector, new PluginModule(), logPusherModule);
    }

    private void initLogPusher(final TaskRunnerOptions options, Injector injector) {
        try {
            // Init Logging
            initLogging(options, injector);

            LogPusher logPusher = injector.getInstance(Key.get(LogPusher.class, LogPusherPrimary.class));
            logPusher.start();
            // The log pusher is started either way; this flag only picks which message is printed.
            if (options.isLoggingEnabled()) {
                System.out.println(String.format("Log Pusher Started. Region: %s, LogUri: %s", options.getRegionOption(),
                                                 options.getLogUri()));
            } else {
                System.out
                        .println(String.format("Not enabling task runner logging as given log uri %s is invalid",
                                               options.getLogUri()));
            }
        } catch (Exception e) {
            System.out.println("Log pusher could not be initialized");
            e.printStackTrace();
        }
    }

    /**
     * For each SupportedDriver, builds the jar location from the configured S3 base path and loads
     * it; if that fails and the configured base differs from the default, it tries once more from
     * the default base. A driver that fails both attempts stays unloaded and startup continues.
     */
    private void initDrivers(TaskRunnerOptions options, Injector injector) {
        S3Path jdbcDriverS3BasePath = new S3Path(options.getJdbcDriverS3Path());
        S3Helper s3Helper = injector.getInstance(S3Helper.class);
        for (SupportedDriver driver : SupportedDriver.values()) {
            S3Path driverPath = driver.driverJarS3Path(jdbcDriverS3BasePath);
            boolean driverLoaded = JdbcDriverInitializer.loadDriver(driver.getDriverClass(), driverPath.toString(), s3Helper);
            // When the configured path already equals the default, a retry would repeat the same
            // load, so it is skipped.
            if (!driverLoaded && !options.getJdbcDriverS3Path().equals(options.getDefaultJdbcDriverS3Path())) {
                System.out.println("Loading " + driverPath.getUri() + " failed. Attempting to read from "
                                           + options.getDefaultJdbcDriverS3Path());
                JdbcDriverInitializer.loadDriver(driver.getDriverClass(),
                                                 driver.driverJarS3Path(new S3Path(options.getDefaultJdbcDriverS3Path())).toString(), s3Helper);
            }
        }
    }

    private TaskRunnerLogging initLogging(TaskRunnerOptions options, Injector injector) {
        File logDir = new File(options.getOutput(), "logs");
        TaskRunnerLogging taskRunnerLogging = new TaskRunnerLogging(logDir,
                "TaskRunner",
                options.getAccessIdOption());

        TaskLogDelegator delegator = injector.getInstance(TaskLogDelegator.class);
        // Attaching to the root logger means every log4j event in the process reaches the
        // delegator, which TaskPoller uses to route a task thread's lines to that task.
        Logger.getRootLogger().addAppender(delegator);
        return taskRunnerLogging;
    }

    private String getBuildInfo() {
        try {
            Properties prop = new Properties();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // If the resource is absent the stream is null, load throws, and the catch below turns
            // that into a null return.
            InputStream stream = loader.getResourceAsStream("buildinfo.properties");
            try {
                prop.load(stream);
            } finally {
                // Runs even when load fails; closeQuietly accepts a null stream.
                IOUtils.closeQuietly(stream);
            }
            return "commit=" + prop.getProperty("commit", "none")
                    + ", timestamp=" + prop.getProperty("timestamp", "none");
        }
        catch (Exception e) {
            System.err.println("Can't read build info: " + e);
            return null;
        }
    }

}
