/*
 * Reads MapReduce job history files for EMRActivityHelper and supplies its history location and
 * configuration property names. getHadoopHistoryFiles searches the history location and its
 * subdirectories for files whose names start with a job id and an underscore, taking one non-.xml
 * match per job. getErrorMessage scans such a file for Task lines carrying TASK_STATUS. At the
 * first FAILED one it joins the task id, the error columns and the lines after it, up to the next
 * TASK_ATTEMPT_ID line.
 */
package amazonaws.datapipeline.activity.mapreduce;

import amazonaws.datapipeline.taskrunner.TaskRunContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

public class HadoopOneHelper extends EMRActivityHelper {

    private static Logger logger = Logger.getLogger(HadoopOneHelper.class);

    @Override
    public String getErrorMessage(File hadoopFile) {
        // Stays empty, not null, when no failed task is found or the file cannot be read.
        String errorMessage = "";

        try {
            List<String> lines = FileUtils.readLines(hadoopFile);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                if (!line.startsWith("Task") || !line.contains("TASK_STATUS")) {
                    continue;
                }
                // Splits on single whitespace characters, so columns are positional. For Task
                // TASKID="t1" TASK_TYPE="MAP" TASK_STATUS="FAILED" FINISH_TIME="5" ERROR="boom x,
                // columns[1] gives t1 and columns[3] gives FAILED. Two spaces in a row would give
                // an empty column and shift these positions.
                String[] columns = line.split("\\s");
                if (columns.length >= 4) { // skip lines without the
                                           // task id and status columns
                    String taskId = columns[1].split("=")[1]
                            .replace("\"", "");
                    // split("=")[1] keeps the text between the first and second '=', and the
                    // replace strips the quotes.
                    String taskStatus = columns[3].split("=")[1].replace("\"",
                            "");
                    if (taskStatus.equalsIgnoreCase("FAILED")) {
                        // With the sample above this gives t1 failed with ERROR="boom x, then a
                        // space, a newline and the trace, which getStackTrace closes with a double
                        // quote.
                        errorMessage = taskId + " failed with "
                                + (columns.length > 5 ? columns[5] : "") + getErrorMessageString(columns)
                                + "\n" + getStackTrace(lines, i + 1);
                        return errorMessage;
                    }
                }
            }
        } catch (FileNotFoundException e1) {
            logger.info(
                    "File " + hadoopFile.getAbsolutePath()
                            + " could not be found", e1);
        } catch (IOException e) {
            logger.info(
                    "Error while reading " + hadoopFile.getAbsolutePath()
                            + " for history information", e);
        }

        return errorMessage;

    }

    /**
     * Collects lines from start up to, but not including, the next line containing TASK_ATTEMPT_ID
     * in any letter case, or to the end of the file, and then appends a double quote.
     */
    private String getStackTrace(List<String> lines, int start) {
        StringBuffer trace = new StringBuffer();
        String line = null;
        for (int i = start; i < lines.size(); i++) {
            line = lines.get(i);
            if (line.toUpperCase().contains("TASK_ATTEMPT_ID")) {
                break;
            }
            trace.append(line).append("\n");
        }

        return trace.toString() + "\"";
    }

    /**
     * Columns 6 onward, each followed by a space; fewer than seven columns give an empty string.
     */
    private String getErrorMessageString(String[] columns) {
        StringBuffer message = new StringBuffer();
        for (int i = 6; i < columns.length; i++) {
            message.append(columns[i] + " ");
        }

        return message.toString();
    }


    /**
     * Returns an empty list if the history location does not exist. A job id with no matching file
     * ends the search early, returning only the files found for earlier ids.
     */
    @Override
    protected List<File> getHadoopHistoryFiles(List<String> jobIds, TaskRunContext taskRunContext) {

        File historyLocation = new File(getHistoryLocation());
        List<File> hadoopFiles = new ArrayList<File>();
        for (String jobId : jobIds) {
            if (historyLocation.exists()) {
                // The job id is not regex-quoted; for job_7_0001 both job_7_0001_conf.xml and
                // job_7_0001_x match.
                String searchPattern = "^(" + jobId + "_)+(.*)";
                Collection<File> filesMatched = FileUtils.listFiles(historyLocation,
                        new RegexFileFilter(searchPattern),
                        DirectoryFileFilter.DIRECTORY);

                if (filesMatched.size() == 0) {
                    logger.info("job file not found " + jobId + " at "
                            + historyLocation.getAbsolutePath());

                    return hadoopFiles;
                }
                // The first non-.xml file in the listing's order is taken, and any later ones for
                // the same job are ignored.
                for (File file : filesMatched) {
                    if (!file.getAbsolutePath().endsWith(".xml")) {
                        hadoopFiles.add(file);
                        break;
                    }
                }
            }
        }
        return hadoopFiles;
    }

    /**
     * Returns the default Hadoop 1 job history location.
     */
    @Override
    protected String getDefaultHistoryLocation() {
        return "/mnt/var/log/hadoop/history/done/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHistoryLocationPropertyName() {
        return "hadoop.job.history.location";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getHistoryDoneLocationPropertyName() {
        return "mapred.job.tracker.history.completed.location";
    }

    @Override
    protected String getHadoopQueuePropertyName() {
        return "mapred.fairscheduler.pool";
    }

    /**
     * Returns the job id unchanged.
     */
    @Override
    public String transformToHadoopJobPrefix(String job) {
        return job;
    }

}
