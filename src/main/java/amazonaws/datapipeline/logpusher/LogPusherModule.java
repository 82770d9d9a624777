/*
 * Guice module that supplies one shared log pusher, built on first injection. configure() binds
 * nothing, so the @Provides method is the only binding. The pusher's state and temporary
 * directories are fixed under the output directory before any log item is added. The runner's own
 * log item is added only when logging is enabled.
 */
package amazonaws.datapipeline.logpusher;

import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.taskrunner.DirectoryModule;
import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;

import java.io.File;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

/**
 * Binds the program's log pusher. With logging enabled it pushes the runner's own log files
 * ("TaskRunner..." in <output>/logs) to the log URI. Its saved states are kept in
 * <output>/logpusher.
 */
public class LogPusherModule extends AbstractModule {

    public static final String RUNNER_LOG_PATTERN = "TaskRunner.*";

    private final TaskRunnerOptions options;

    public LogPusherModule(TaskRunnerOptions options) {
        this.options = options;
    }

    @Override
    protected void configure() {
    }

    @Provides @Singleton @LogPusherPrimary
    LogPusher provideLogPusher(S3Helper s3Helper, Loader loader) {
        // getOutput() falls back to "." when --output was not given, so every directory here is
        // then relative to the working directory.
        File output = new File(options.getOutput());
        LogPusher logPusher = new LogPusher(s3Helper, loader, new File(output, "logpusher"),
                new File(output, DirectoryModule.DEFAULT_TMP_DIR));
        if (options.isLoggingEnabled()) {
            File logDir = new File(output, DirectoryModule.DEFAULT_LOG_DIR);
            logPusher.addLogItem(new LogItem(logDir.getAbsolutePath(), RUNNER_LOG_PATTERN,
                    new S3Path(options.getLogUri()), false, 0));
        }
        return logPusher;
    }
}
