/*
 * Runs Hive and Pig scripts and Hadoop commands for a task through one injected CommandRunner, and
 * kills a task's Hadoop jobs. For Hive and Pig it builds an argument list that points at script
 * paths in a region-named S3 bucket, fetches the script-runner jar into a new temp directory and
 * passes both to executeCommand. Version-specific behaviour such as job ids, log directories,
 * command text and file fetching comes from the helper that EMRActivityHelperFactory returns. Each
 * executeCommand call first cancels the runner's previous work, then throws TaskExecutionException
 * on a non-zero exit, with a message built from the local stderr file.
 */
package amazonaws.datapipeline.activity.mapreduce;

import amazonaws.datapipeline.activity.HadoopCommands;
import amazonaws.datapipeline.objects.CommandRunner;
import amazonaws.datapipeline.taskrunner.DirectoryModule;
import amazonaws.datapipeline.taskrunner.LogMessageUtil;
import amazonaws.datapipeline.taskrunner.TaskExecutionException;
import amazonaws.datapipeline.taskrunner.TaskRunContext;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.util.StringUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.inject.Inject;

public class HadoopJobRunner {

    private static Logger logger = Logger.getLogger(HadoopJobRunner.class);

    /**
     * Asked for a helper on every getHadoopActivityHelper call; this class keeps no copy of the
     * result.
     */
    @Inject
    private EMRActivityHelperFactory hadoopVersionFactory;

    @Inject
    private LogMessageUtil logMessageUtil;

    /**
     * One shared runner, reconfigured by each executeCommand call and cancelled before each new
     * command and by cancelHadoopJobs.
     */
    @Inject
    private CommandRunner commandRunner;

    @Inject
    @DirectoryModule.LoggingDirectory
    File logDir;

    public void executeHiveCommand(String resourceRegion, TaskRunContext context,
            String script, String hivePigVersion, String[] args, String hadoopQueue) {
        executeHivePigCommand(resourceRegion, getHiveScriptConfig(resourceRegion, script, hivePigVersion, args), hadoopQueue,context);
    }

    public void executePigCommand(String resourceRegion, TaskRunContext context,
            String pigScript, String pigVersion, String[] args, String hadoopQueue) {
        executeHivePigCommand(resourceRegion, getPigScriptConfig(resourceRegion,pigScript, pigVersion, args), hadoopQueue,context);
    }

    /**
     * Cancels the current command, then builds one kill command for each job id the helper reports
     * for this context and runs them in order. An empty id list runs nothing, and the first kill
     * that exits non-zero stops the rest with TaskExecutionException.
     */
    public void cancelHadoopJobs(TaskRunContext context) {
        if (this.commandRunner != null) {
            this.commandRunner.cancel();
        }

        EMRActivityHelper helper = getHadoopActivityHelper();
        List<String> jobIds = helper.getJobId(context);
        List<String> commands = Lists.newArrayList();
        for (String jobId : jobIds) {
            // The job id is appended straight after the command text; no separator is added here.
            String cmd = HadoopCommands.KILL_COMMAND.getCommand() + jobId;
            commands.add(cmd);
        }
        logger.info("Trying to kill jobs : " + jobIds);
        executeCommand(commands, context, "StdError", "StdOutput", null);
        logger.info("Done killing jobs : " + jobIds);
    }

    /**
     * Returns the local Hadoop error message, or null if it cannot be read.
     */
    String getLocalHadoopLogs(TaskRunContext context) {
        // Any exception, including one from the helper lookup, is logged at info and turned into
        // null, so callers must treat null as no message.
        try {
            EMRActivityHelper helper = getHadoopActivityHelper();
            return helper.getHadoopErrorMessage(context);
        } catch (Exception e) {
            logger.info("Failed to get hadooplog error msg", e);
            return null;
        }
    }

    /**
     * Returns a local log file based on file name.
     *
     * @param logFileName
     *            the name of the log file.
     * @return A local log file.
     */
    private File getLogTailFile(TaskRunContext context, String logFileName) {
        EMRActivityHelper helper = getHadoopActivityHelper();
        File localDir = helper.getLocalLogsDirectory(context);

        // The file is not checked for existence here; it names localStderrFileName inside the
        // helper's logs directory for this context.
        return new File(localDir, logFileName);
    }

    /**
     * Fetches the EMR script-runner jar to a temp directory and runs it with the given
     * arguments.
     *
     * @param argument
     *            Arguments to be passed to the script runner
     */
    void executeHivePigCommand(String resourceRegion, List<String> argument, String hadoopQueue, TaskRunContext context) {
        File file = null;
        // Created before the try, so the finally block can clean it up even when the download or
        // the command fails.
        File tmpDir = getTmpDir();
        try {
            String s3CommandPath = "s3://"+getBucketName(resourceRegion)+
                    "/libs/script-runner/script-runner.jar";
            file = getHadoopActivityHelper().getRemoteFileToLocal(s3CommandPath, tmpDir);
            logger.info("Executing the command with the local file " + file.getAbsolutePath());
            String command = getHadoopActivityHelper().getCommand(file, hadoopQueue, null, true);
            // The argument list goes to the runner apart from the command text, and no script URI
            // is given.
            executeCommand(command, null, argument, context, "StdError", "StdOutput", null);
        } finally {
            // Removes the temp directory and the fetched jar whether or not the command succeeded.
            getHadoopActivityHelper().deleteFiles(tmpDir);
        }
    }

    File getTmpDir() {
        // Guava creates a new directory under java.io.tmpdir on each call.
        return Files.createTempDir();
    }

    List<String> getHiveScriptConfig(String resourceRegion, String script, String hiveVersion,
            String... scriptArgs) {
        List<String> hiveArgs = Lists.newArrayList();
        hiveArgs.add("--hive-versions");
        hiveArgs.add(hiveVersion);
        hiveArgs.add("--run-hive-script");
        hiveArgs.add("--args");
        hiveArgs.add("-f");
        hiveArgs.add(script);
        // Caller arguments follow -f and the script path, after Hive's own options.
        hiveArgs.addAll(Arrays.asList(scriptArgs));
        final String type = "hive";
        List<String> hadoopScript = Lists.newArrayList("--base-path",
                "s3://"+getBucketName(resourceRegion)+"/libs/" + type + "/");
        hadoopScript.addAll(Arrays.asList(hiveArgs.toArray(new String[0])));
        List<String> argsList = Lists.newArrayList();
        argsList.add("s3://"+getBucketName(resourceRegion)+"/libs/" + type + "/" + type + "-script");
        for (String arg : hadoopScript) {
            argsList.add(arg);
        }
        return argsList;
    }

    /**
     * Same layout as getHiveScriptConfig, with pig in place of hive in the option names and the S3
     * paths.
     */
    List<String> getPigScriptConfig(String resourceRegion,String script, String pigVersion,
        String... scriptArgs) {
        List<String> pigArgs = Lists.newArrayList();
        pigArgs.add("--pig-versions");
        pigArgs.add(pigVersion);
        pigArgs.add("--run-pig-script");
        pigArgs.add("--args");
        pigArgs.add("-f");
        pigArgs.add(script);
        pigArgs.addAll(Arrays.asList(scriptArgs));
        final String type = "pig";
        List<String> hadoopScript = Lists.newArrayList("--base-path",
                "s3://"+getBucketName(resourceRegion)+"/libs/" + type + "/");
        hadoopScript.addAll(Arrays.asList(pigArgs.toArray(new String[0])));
        List<String> argsList = Lists.newArrayList();
        argsList.add("s3://"+getBucketName(resourceRegion)+"/libs/" + type + "/" + type + "-script");
        for (String arg : hadoopScript) {
            argsList.add(arg);
        }
        return argsList;
    }

    public EMRActivityHelper getHadoopActivityHelper() {
        return hadoopVersionFactory.getInstance();
    }

    /**
     * Runs each command in order with no script URI or arguments; a null or empty list does
     * nothing, and the first non-zero exit throws and skips the rest.
     */
    public void executeCommand(List<String> commandList, TaskRunContext context,
            String localStderrFileName, String localStdoutFileName, Map<String, String> envVariablesMap) {
        if (commandList == null || commandList.isEmpty()) {
            return;
        }
        for (String command : commandList) {
            executeCommand(command, null, null, context, localStderrFileName, localStdoutFileName, envVariablesMap);
        }
    }

    public void executeCommand(String command, S3Path scriptUri, List<String> argument,
            TaskRunContext context, String localStderrFileName, String localStdoutFileName, Map<String, String> envVariablesMap) {
        // Stops whatever the shared runner was doing before it is reused for this command.
        if (this.commandRunner != null) {
            this.commandRunner.cancel();
        }

        // The builder calls reconfigure the shared runner, and the environment always carries
        // HADOOP_ROOT_LOGGER from getRequiredEnvNonOverridenVariables.
        final int exitValue = this.commandRunner
                .withCommand(command)
                .withScriptUri(scriptUri)
                .withArgument(argument)
                .withEnvironmentVariables(getRequiredEnvNonOverridenVariables(envVariablesMap))
                .withLocalStderrFileName(localStderrFileName)
                .withLocalStdoutFileName(localStdoutFileName)
                .run(context);

        // The error text combines the exit code with the stderr file that getLogTailFile resolves.
        if (exitValue != 0) {
            throw new TaskExecutionException(this.logMessageUtil.formatErrorMessage(exitValue,
                    getLogTailFile(context, localStderrFileName)));
        }
    }
    /**
     * For example, us-west-2 gives us-west-2.elasticmapreduce.
     */
    private String getBucketName(String clusterRegion) {
        if(StringUtils.isNullOrEmpty(clusterRegion))
            clusterRegion = "us-east-1";
        return new StringBuilder().append(clusterRegion).append(".").append("elasticmapreduce").toString();
    }

    /**
     * This method fetches the map of environment variables which are required HADOOP_ROOT_LOGGER
     * and the passed environment variables from user. If user tries to overwrite the required environment
     * variables, those variables will not be overwritten.
     */
    private Map<String, String> getRequiredEnvNonOverridenVariables(Map<String, String> envVariablesMap) {
        // Null is treated as no caller variables.
        if (envVariablesMap == null) {
            envVariablesMap = Maps.newHashMap();
        }
        // A new map, so the caller's map is never modified.
        final Map<String, String> allEnvironmentVariables = new HashMap<String, String>();
        allEnvironmentVariables.putAll(envVariablesMap);
        // This put must follow putAll for the required value to win over a caller entry with the
        // same name.
        allEnvironmentVariables.put("HADOOP_ROOT_LOGGER", "INFO,console");

        return allEnvironmentVariables;
    }

    public void setHadoopVersionFactory(EMRActivityHelperFactory hadoopVersionFactory) {
        this.hadoopVersionFactory = hadoopVersionFactory;
    }

    public void setCommandRunner(CommandRunner commandRunner) {
        this.commandRunner = commandRunner;
    }

    public void setLogDir(File logDir) {
        this.logDir = logDir;
    }
}
