/*
 * Gives MapReduce tasks their host-side steps and leaves the version-specific parts to subclasses.
 * getCommand builds the hadoop jar line that the command runner executes. getJobId scans that
 * run's standard error under getLocalLogsDirectory for job ids. getHadoopErrorMessage passes those
 * ids to the subclass to find history files and collects each file's error. getHistoryLocation
 * tells subclasses where those files live, using the host's Hadoop configuration.
 */
package amazonaws.datapipeline.activity.mapreduce;

import amazonaws.datapipeline.activity.HadoopCommands;
import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.taskrunner.DirectoryModule;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.TaskRunContext;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Helper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;

import private_.com.amazonaws.services.datapipeline.logging.LogUtils;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.inject.Inject;
import org.apache.commons.io.FileUtils;

/**
 * What the Hadoop jobs of a task need on the cluster host: the jar command line, the ids of the
 * jobs the task's command started (read from its standard error), and the error message of their
 * history files, whose place and format depend on the Hadoop version.
 */
public abstract class EMRActivityHelper {

    /**
     * The local standard error file HadoopJobRunner gives the command runner.
     */
    private static final String STDERR_FILE_NAME = "StdError";
    /**
     * Matches ids such as job_123_4 anywhere in the text, whatever else is on the line.
     */
    private static final Pattern JOB_ID = Pattern.compile("job_\\d+_\\d+");

    @Inject
    @DefaultS3Helper
    S3Helper s3Helper;

    @Inject
    @DirectoryModule.LoggingDirectory
    File logDir;

    /**
     * Serves as the logs directory when the context has no task object.
     */
    @Inject
    @DirectoryModule.TempDirectory
    File tempDirectory;

    /**
     * Subclasses map job ids to history files, and getHadoopErrorMessage reads each returned file
     * through getErrorMessage.
     */
    protected abstract List<File> getHadoopHistoryFiles(List<String> jobIds, TaskRunContext taskRunContext);

    /**
     * A null or empty result means the file holds no error, and the file is skipped.
     */
    protected abstract String getErrorMessage(File hadoopFile);

    protected abstract String getDefaultHistoryLocation();

    protected abstract String getHistoryLocationPropertyName();

    protected abstract String getHistoryDoneLocationPropertyName();

    protected abstract String getHadoopQueuePropertyName();

    public abstract String transformToHadoopJobPrefix(String job);

    /**
     * Downloads the S3 file into the directory, under its own name.
     */
    public File getRemoteFileToLocal(String s3Path, File localDirectory) {
        // The local file takes the path's leaf name, so two downloads with the same leaf into one
        // directory land on the same name.
        S3Path path = new S3Path(s3Path);
        return s3Helper.downloadFileFromS3(path, localDirectory, path.getLeafName());
    }

    /**
     * "hadoop jar &lt;jar&gt; [mainClass] [-D&lt;queue property&gt;=&lt;queue&gt;]"; with passArguments the
     * arguments the command runner is given ($1, $2...) follow.
     */
    public String getCommand(File jarFile, String hadoopQueue, String mainClass, boolean passArguments) {
        // Example: jar /tmp/a.jar, main class x.Main, queue q and passArguments give hadoop jar
        // /tmp/a.jar x.Main -D<queue property>=q "$@". When a shell runs the line, the quoted $@
        // keeps each argument as one word.
        StringBuilder command = new StringBuilder(HadoopCommands.JAR_COMMAND.getCommand())
                .append(jarFile.getAbsolutePath());
        if (mainClass != null) {
            command.append(' ').append(mainClass);
        }
        // A null or empty queue adds no -D option at all.
        if (!Strings.isNullOrEmpty(hadoopQueue)) {
            command.append(" -D").append(getHadoopQueuePropertyName()).append('=').append(hadoopQueue);
        }
        if (passArguments) {
            command.append(" \"$@\"");
        }
        return command.toString();
    }

    public void deleteFiles(File file) {
        // Quiet: a missing file or a failed delete is not reported, and a directory is removed
        // together with its contents.
        FileUtils.deleteQuietly(file);
    }

    /**
     * The directory the command runner writes the task's standard output and error to.
     */
    public File getLocalLogsDirectory(TaskRunContext context) {
        // Without a task object the temporary directory is used; otherwise the attempt's log root
        // below the logging directory.
        return context.getTaskObject() == null ? tempDirectory
                : new File(logDir, LogUtils.getAttemptLogRoot(context.getTaskObject()));
    }

    /**
     * The job ids in the task's standard error, in order of first appearance; none when there is
     * no such file.
     */
    public List<String> getJobId(TaskRunContext context) {
        File stderr = new File(getLocalLogsDirectory(context), STDERR_FILE_NAME);
        // The linked set drops repeated ids and keeps first-seen order, so text naming job_1_1,
        // job_1_2, job_1_1 gives [job_1_1, job_1_2].
        Set<String> jobIds = Sets.newLinkedHashSet();
        // A missing file gives an empty list rather than a failure; a file that exists but cannot
        // be read throws.
        if (stderr.exists()) {
            try {
                // The whole file is read into memory at once.
                Matcher m = JOB_ID.matcher(Files.toString(stderr, Charsets.UTF_8));
                while (m.find()) {
                    jobIds.add(m.group());
                }
            } catch (IOException e) {
                throw new TaskExecutionException("Cannot read " + stderr, e);
            }
        }
        return Lists.newArrayList(jobIds);
    }

    /**
     * The error messages of the history files of the task's jobs, one a line.
     */
    public String getHadoopErrorMessage(TaskRunContext context) {
        StringBuilder message = new StringBuilder();
        // Each non-empty error gets its own newline, so the result ends with one. With no jobs or
        // no errors the result is the empty string.
        for (File file : getHadoopHistoryFiles(getJobId(context), context)) {
            String error = getErrorMessage(file);
            if (!Strings.isNullOrEmpty(error)) {
                message.append(error).append('\n');
            }
        }
        return message.toString();
    }

    /**
     * Where finished jobs' history files are: the done location of the host's Hadoop
     * configuration, else its history location (searched below), else the version's default.
     */
    protected String getHistoryLocation() {
        // A new Configuration brings in Hadoop's default resources, and the two site files are
        // added on top when they are on the classpath.
        Configuration conf = new Configuration();
        conf.addResource("mapred-site.xml");
        conf.addResource("yarn-site.xml");
        // The done location wins, and the history location is only its fallback. With just the
        // history property set, that value is returned.
        String location = conf.get(getHistoryDoneLocationPropertyName(), conf.get(getHistoryLocationPropertyName()));
        return location != null ? location : getDefaultHistoryLocation();
    }
}
