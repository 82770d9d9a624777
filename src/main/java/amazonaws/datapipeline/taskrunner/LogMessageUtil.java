package amazonaws.datapipeline.taskrunner;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang.StringUtils;

public class LogMessageUtil {
    private static Logger logger = Logger.getLogger(LogMessageUtil.class);

    public String formatErrorMessage(int exitValue, File logFile) {
        String defaultMessage = "Script returned with exit status " + exitValue;

        String message = defaultMessage;
        // Falls back to the exit-status message when there is no log, nothing is extracted, or
        // reading fails.
        if (logFile != null && logFile.exists()) {
            try {
                String stderrExcerpt = getFileTail(logFile.getAbsolutePath());
                message = Objects.firstNonNull(stderrExcerpt, message);
            } catch (Exception e) {
                logger.error(e);
                message = defaultMessage;
            }
        }
        return message;
    }


    // try to match  error message in tail of the file
    // The returned excerpt is the 25 lines ending at the matching error line
    // Scanning is stopped if we have scanned more than 100 lines or Match is found
    public  String getFileTail(String filePath) {

        String errorMsg = null;
        File stderrFile = new File(filePath); // do not need a try catch block
        if (!stderrFile.exists()) {
            logger.info(String.format(
                    "Could not check for error. File %s does not exists",
                    filePath));
            return errorMsg;
        }
        // The first pass looks for an error line; the second pass takes the last 25 lines.
        errorMsg = getTailingMsg(filePath, stderrFile, true);
        if (Strings.isNullOrEmpty(errorMsg)) {
            /*
             * Returns last 25 tail logs if error is not found
             */
            errorMsg = getTailingMsg(filePath, stderrFile, false);
        }
        logger.info("Returning tail errorMsg :" + errorMsg);
        return errorMsg;
    }

    @SuppressWarnings("unchecked")
    private  String getTailingMsg(String filePath, File stderrFile,
                                         boolean matchError) {
        /**
         * Lookup for last 25 lines up to the last line which contains
         * error or failed to come up with error message explaining failure
         */
        boolean foundErrorMatch = false;
        String errorMsg = null;
        int tailLength = 100;
        String patternStr = "(Error)|(Error:)|(ERROR)|(\\bERROR\\b)|(FAILED:)";
        Pattern p = Pattern.compile(patternStr);
        // Keeps the 25 most recently read lines. Because the file is read backwards, these are the
        // earliest lines in file order.
        CircularFifoBuffer buffer = new CircularFifoBuffer(25);
        ReversedLinesFileReader reverseReader = null;
        try {
            reverseReader = new ReversedLinesFileReader(stderrFile);
            String line = null;
            // Reads from the end of the file, at most 100 lines.
            while ((line = reverseReader.readLine()) != null && tailLength > 0) {
                buffer.add(line);
                Matcher m = p.matcher(line);
                // A match counts only once the buffer is full, so the excerpt starts at the
                // matching line and runs 24 lines past it. In a 200-line file with an error on
                // line 150, the excerpt is lines 150 to 174. An error in the last 24 lines never
                // stops the scan.
                if (matchError && m.find() && buffer.isFull()) {
                    foundErrorMatch = true;
                    break; // break once we have last error within 25 lines
                } else if (!matchError && buffer.isFull()) {
                    // extract last 25 lines
                    break;
                }
                tailLength--;
            }
            // A file shorter than 25 lines yields no match excerpt, but the second pass returns
            // all of its lines.
            if ((matchError && foundErrorMatch) || !matchError) {
                List<String> lastFewLines = Lists.newArrayList(buffer.iterator());
                // Restores file order after the backwards read.
                Collections.reverse(lastFewLines);
                errorMsg = StringUtils.join(lastFewLines, System.getProperty("line.separator"));
            }
        } catch (Exception e) {
            logger.info(String.format("Could not check for error. Failed to read file %s",
                        filePath));
                logger.error(e);
        } finally {
            IOUtils.closeQuietly(reverseReader);
        }
        return errorMsg;
    }
}
