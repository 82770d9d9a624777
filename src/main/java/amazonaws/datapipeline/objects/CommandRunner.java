/*
 * Configures and runs one external process. The with... setters fill fields, and run() reads them,
 * builds the command line, starts the process and blocks until it ends. cancel() is called from
 * another thread and acts on the volatile process field, which run() sets. The output files are
 * opened for appending, so repeated runs in the same attempt directory accumulate. A downloaded
 * script is a temporary file that is removed after each run.
 */
package amazonaws.datapipeline.objects;

import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.taskrunner.DirectoryModule;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.TaskRunContext;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Helper;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.logging.LogUtils;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

/**
 * Runs a shell command, or a script fetched from S3, with arguments. Its standard output and error
 * are appended to local files in the attempt's log directory (so they go out with the task log)
 * and, when S3 paths are given, uploaded there after the run. The settings stay for the next run;
 * cancel() stops the running process only.
 */
public class CommandRunner {
    private static Logger logger = Logger.getLogger(CommandRunner.class);

    /**
     * The S3 helper and both directories come in by field injection, so the runner must be
     * obtained from the injector rather than made with new.
     */
    @Inject
    @DefaultS3Helper
    private S3Helper s3Helper;

    @Inject
    @DirectoryModule.LoggingDirectory
    private File logDir;

    @Inject
    @DirectoryModule.TempDirectory
    private File tempDir;

    private String command;
    private S3Path scriptUri;
    private String stdout;
    private String stderr;
    private List<String> arguments;
    private Map<String, String> environmentVariables;
    /**
     * These are the default local file names, and they are kept when the setters below receive
     * null.
     */
    private String localStdoutFileName = "StdOutput";
    private String localStderrFileName = "StdError";

    /**
     * Non-null only while run() is starting or waiting on the process, so cancel() acts only on a
     * live run; volatile because cancel() is called from another thread.
     */
    private volatile Process process;

    public CommandRunner withCommand(String command) {
        this.command = command;
        return this;
    }

    public CommandRunner withScriptUri(S3Path scriptUri) {
        this.scriptUri = scriptUri;
        return this;
    }

    /**
     * S3 path that receives the standard output.
     */
    public CommandRunner withStdout(String stdout) {
        this.stdout = stdout;
        return this;
    }

    public CommandRunner withStderr(String stderr) {
        this.stderr = stderr;
        return this;
    }

    public CommandRunner withArgument(List<String> arguments) {
        this.arguments = arguments;
        return this;
    }

    public CommandRunner withEnvironmentVariables(Map<String, String> environmentVariables) {
        this.environmentVariables = environmentVariables;
        return this;
    }

    public CommandRunner withLocalStdoutFileName(String localStdoutFileName) {
        if (localStdoutFileName != null) {
            this.localStdoutFileName = localStdoutFileName;
        }
        return this;
    }

    public CommandRunner withLocalStderrFileName(String localStderrFileName) {
        if (localStderrFileName != null) {
            this.localStderrFileName = localStderrFileName;
        }
        return this;
    }

    /**
     * Runs to the end and returns the exit code. A command runs through /bin/sh -c, its arguments
     * being $1, $2...; a script runs itself (it needs its #! line).
     */
    public int run(TaskRunContext context) {
        // Without a task object there is no attempt directory, so the output files go to the temp
        // directory instead.
        File localDir = context.getTaskObject() == null ? tempDir
                : new File(logDir, LogUtils.getAttemptLogRoot(context.getTaskObject()));
        // The result of mkdirs is ignored. If the directory cannot be made, start() fails to open
        // the redirect files, and that failure surfaces as the IOException below.
        localDir.mkdirs();

        File script = null;
        List<String> commandLine = Lists.newArrayList();
        try {
            if (scriptUri != null) {
                // The random prefix keeps concurrent runs from overwriting each other's script in
                // the shared temp directory.
                script = s3Helper.downloadFileFromS3(scriptUri, tempDir, UUID.randomUUID() + "-script");
                // The result of setExecutable is ignored; a script that cannot be made executable
                // fails at start() with an IOException.
                script.setExecutable(true);
                commandLine.add(script.getAbsolutePath());
            } else if (command != null) {
                commandLine.add("/bin/sh");
                commandLine.add("-c");
                commandLine.add(command);
                // With sh -c the first word after the command string becomes $0, so "sh" fills $0
                // and the arguments added next become $1, $2 and so on. For example, the command
                // echo $1 with the arguments [hi] prints hi.
                commandLine.add("sh");
            } else {
                // TaskExecutionException is unchecked and not an IOException, so it passes the
                // catches below unchanged while the finally block still runs.
                throw new TaskExecutionException("Neither a command nor a scriptUri is given");
            }
            if (arguments != null) {
                commandLine.addAll(arguments);
            }

            File out = new File(localDir, localStdoutFileName);
            File err = new File(localDir, localStderrFileName);
            // Redirect.appendTo creates a missing file and never truncates, so output from earlier
            // runs in the same directory stays ahead of this run's.
            ProcessBuilder builder = new ProcessBuilder(commandLine)
                    .redirectOutput(Redirect.appendTo(out))
                    .redirectError(Redirect.appendTo(err));
            if (environmentVariables != null) {
                // Added on top of the environment inherited from the runner, replacing any
                // variables of the same name.
                builder.environment().putAll(environmentVariables);
            }
            logger.info("Running " + commandLine);
            process = builder.start();
            // Blocks the calling thread. A non-zero exit code is returned as is, so the caller
            // decides whether the run succeeded.
            int exitValue = process.waitFor();
            logger.info("Exit code " + exitValue + " from " + commandLine);

            // Uploaded only after the process exits. The whole local file is sent, including any
            // output appended by earlier runs.
            if (stdout != null) {
                s3Helper.uploadFileToS3(new S3Path(stdout), out, null);
            }
            if (stderr != null) {
                s3Helper.uploadFileToS3(new S3Path(stderr), err, null);
            }
            return exitValue;
        } catch (IOException e) {
            throw new TaskExecutionException("Cannot run " + commandLine, e);
        } catch (InterruptedException e) {
            // An interrupt of the waiting thread also stops the child process, and the interrupt
            // flag is restored so that callers further up still see it.
            cancel();
            Thread.currentThread().interrupt();
            throw new TaskExecutionException("Interrupted while running " + commandLine, e);
        } finally {
            // Cleared on every outcome so a late cancel() cannot touch a finished process; the
            // script is deleted even when the run failed.
            process = null;
            if (script != null) {
                script.delete();
            }
        }
    }

    /**
     * Stops the running process and its children, if any.
     */
    public void cancel() {
        Process running = process;
        if (running != null) {
            logger.info("Stopping the running command");
            // The descendants are destroyed before the process itself, because once the shell is
            // gone its children are no longer listed as its descendants. destroy() requests
            // termination and does not wait for it.
            running.descendants().forEach(ProcessHandle::destroy);
            running.destroy();
        }
    }
}
