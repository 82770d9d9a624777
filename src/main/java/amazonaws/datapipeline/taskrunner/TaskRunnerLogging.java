/*
 * Configures log4j once per construction so that the root logger writes only to a date-based file
 * appender in the given directory, at INFO level.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.logpusher.DailyFileAppender;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 *  Class that is responsible for configuring log4j logger.
 */
public class TaskRunnerLogging
{
    private File logDir;
    private File logFile;
    private String awsAccessId = "";

    public TaskRunnerLogging(File logDir, String logPrefix, String awsAccessId)
    {
        this.logDir = logDir;
        logFile = new File(logDir, logPrefix);
        // A null access id keeps the field's initial value, so the layout never prints the word
        // null.
        if(awsAccessId != null) {
            this.awsAccessId = awsAccessId;
        }
        configure();
    }

    private void configure()
    {
        // BasicConfigurator adds a console appender, but the reset right after removes all
        // appenders and restores the default levels. The net result is the file appender added
        // below as the only output.
        BasicConfigurator.configure();
        Logger.getRootLogger().getLoggerRepository().resetConfiguration();
        Logger.getRootLogger().setLevel(Level.INFO);
        // The access id is baked into the pattern text, so every line carries it, and changing it
        // later has no effect on this layout.
        Layout layout = new PatternLayout("%d{DATE} [%p] (%t) " + awsAccessId + " %c: %m%n");

        // Creates the directory before the appender opens the file; the appender cannot create the
        // file if the directory is missing.
        logDir.mkdirs();
        try
        {
            // The pattern goes down to the hour and is handed to DailyFileAppender together with
            // the absolute log file path.
            String datePattern = "'.'yyyy-MM-dd-HH";
            Logger.getRootLogger().addAppender(new DailyFileAppender(layout, logFile.getAbsolutePath(), datePattern));
        }
        catch (IOException e)
        {
            // Wrapped unchecked, so a failure to open the log file makes the constructor itself
            // fail.
            throw new RuntimeException(e);

        }
    }

    public File getLogDir()
    {
        return logDir;
    }

    public File getLogFile()
    {
        return logFile;
    }

}
