/*
 * Builds one log4j file appender per task attempt. The log directory is fixed once from the
 * options, and the attempt's subdirectory is chosen on each call from the task object.
 */
package amazonaws.datapipeline.logpusher;

import amazonaws.datapipeline.taskrunner.DirectoryModule;
import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

import private_.com.amazonaws.services.datapipeline.logging.LogUtils;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;

/**
 * Makes a task's own log file: <output>/logs/<attempt's log root>/TaskLog.log, appended to.
 */
public class TaskLogAppenderFactory implements AppenderFactory {

    public static final String TASK_LOG_FILE = "TaskLog.log";

    private final File logDir;

    public TaskLogAppenderFactory(TaskRunnerOptions options) {
        this.logDir = new File(options.getOutput(), DirectoryModule.DEFAULT_LOG_DIR);
    }

    @Override
    public Appender buildAppender(TaskObject task) throws IOException {
        // The FileAppender opens its file when it is constructed, which is where the IOException
        // comes from. Append mode means an appender built again for the same attempt adds to the
        // existing log instead of truncating it.
        File file = new File(new File(logDir, LogUtils.getAttemptLogRoot(task)), TASK_LOG_FILE);
        // Each line carries the date in log4j's DATE format, then the level in brackets, the
        // thread name in parentheses, the logger category and the message.
        return new FileAppender(new PatternLayout("%d{DATE} [%p] (%t) %c: %m%n"), file.getAbsolutePath(), true);
    }
}
