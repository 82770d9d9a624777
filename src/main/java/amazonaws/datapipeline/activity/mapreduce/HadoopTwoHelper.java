/*
 * Finds and reads Hadoop 2 job history files by running filesystem shell commands through the
 * injected runner, sending their standard output to a temporary file under tempDir and reading it
 * back line by line. getHadoopHistoryFiles lists the history location recursively and keeps the
 * paths that name a requested job, and getErrorMessage prints one of those files and returns its
 * first TASK_FAILED line. Both methods write and then delete the same temp file name, so calls
 * that overlap on one instance would share it. The other overrides supply the version-2 property
 * names, the default history path and the job-id prefix.
 */
package amazonaws.datapipeline.activity.mapreduce;

import amazonaws.datapipeline.activity.HadoopCommands;
import amazonaws.datapipeline.taskrunner.DirectoryModule;
import amazonaws.datapipeline.taskrunner.TaskRunContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.runner.ApplicationRunner;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Version2 specific Hadoop JSON History File Parsing
 *
 */
public class HadoopTwoHelper extends EMRActivityHelper {

  private static Logger logger = Logger.getLogger(HadoopTwoHelper.class);

  /**
   * Each call redirects this runner's standard output to the temp file before running its command,
   * so the output lands where the method then reads it.
   */
  @Inject ApplicationRunner applicationRunner;

  @Inject @DirectoryModule.TempDirectory File tempDir;

  public HadoopTwoHelper() {
    super();
  }

  @Override
  protected List<File> getHadoopHistoryFiles(List<String> jobIds, TaskRunContext taskRunContext) {
    List<File> listFiles = Lists.newArrayList();

    File file = null;

    try {
      // The file name is fixed, so each call overwrites any earlier listing and the finally block
      // removes it.
      file = new File(tempDir, "fileList");
      applicationRunner.setStandardOutput(new FileWriter(file));
      // The listing is piped through two cut steps: the first keeps the text after the first colon
      // of each line, and the second keeps the second space-separated field of that text.
      String command = getListCommand();
      applicationRunner.runCommand(command);

      List<String> lines = FileUtils.readLines(file);

      for (String line : lines) {
        // A line is added once for each job id it contains, so a path that contains two of the
        // requested ids appears twice, and paths ending in .xml are skipped.
        for (String jobId : jobIds) {
          if (line.contains(jobId)) {
            if (!line.endsWith(".xml")) {
              listFiles.add(new File(line));
            }
          }
        }
      }

    } catch (IOException e) {
      // On an IO failure the error is logged at info and the paths gathered so far are returned,
      // which may be an empty list.
      logger.info(
          "Could not retrieve history file because could not read the json history file "
              + e.getLocalizedMessage(),
          e);
    } finally {
      // deleteQuietly ignores a null or missing file and any failure to delete it.
      FileUtils.deleteQuietly(file);
    }

    return listFiles;
  }

  @Override
  protected String getErrorMessage(File hadoopFile) {

    File file = null;

    try {
      file = new File(tempDir, "fileList");
      applicationRunner.setStandardOutput(new FileWriter(file));
      String command = getReadCommand(hadoopFile);
      applicationRunner.runCommand(command);
      List<String> lines = FileUtils.readLines(file);
      // Every non-blank line up to the match is logged, and the first one containing TASK_FAILED
      // is returned at once.
      for (String line : lines) {
        if (StringUtils.isNotBlank(line)) {
          logger.info(line);

          if (StringUtils.isNotBlank(line) && line.contains("TASK_FAILED")) {
            return line;
          }
        }
      }
      // A null result means the file had no TASK_FAILED line.
      return null;
    } catch (IOException e) {
      logger.info(
          "Could not read history file because could not read/create temporary files "
              + e.getLocalizedMessage(),
          e);
      return null;
    } finally {
      FileUtils.deleteQuietly(file);
    }
  }

  /*
   * Command to get the list of history files
   */
  public String getListCommand() {
    return HadoopCommands.FS_COMMAND.getCommand()
        + " -ls -R "
        + getHistoryLocation()
        + " | cut -d ':' -f2-  | cut -d ' ' -f2";
  }

  /*
   * Command to read the content of the history file
   */
  public String getReadCommand(File hadoopFile) {
    return HadoopCommands.FS_COMMAND.getCommand() + " -cat " + hadoopFile.getAbsolutePath();
  }

  @Override
  protected String getDefaultHistoryLocation() {
    // This is the history path used for Hadoop 2 when no location comes from the properties.
    return "/tmp/hadoop-yarn/staging/history/done/";
  }

  @Override
  protected String getHistoryLocationPropertyName() {
    return "yarn.app.mapreduce.am.staging-dir";
  }

  @Override
  protected String getHistoryDoneLocationPropertyName() {
    return "mapreduce.jobhistory.done-dir";
  }

  @Override
  protected String getHadoopQueuePropertyName() {
    return "mapred.job.queue.name";
  }

  @Override
  public String transformToHadoopJobPrefix(String job) {
    // Every occurrence is replaced, so "job_1_2" becomes "application_1_2".
    return job.replace("job", "application");
  }
}
