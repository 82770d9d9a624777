/*
 * The constructor opens the file for the current time in append mode. After that, each event picks
 * its file from its own timestamp, so an event stamped in an earlier period reopens that period's
 * file.
 */
package amazonaws.datapipeline.logpusher;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes each event to the file named by the base name and the event's date in the date pattern,
 * for example "TaskRunner.2024-01-31-09" for the pattern "'.'yyyy-MM-dd-HH". A new file is begun
 * when the date changes; files are never renamed, so a file only grows while it is pushed.
 */
public class DailyFileAppender extends FileAppender {

    private final String baseFileName;
    private final SimpleDateFormat dateFormat;

    public DailyFileAppender(Layout layout, String file, String datePattern) throws IOException {
        this.baseFileName = file;
        // SimpleDateFormat is not thread-safe. Besides the constructor it is used only from
        // subAppend, which log4j's AppenderSkeleton calls while holding the appender's lock.
        this.dateFormat = new SimpleDateFormat(datePattern);
        setLayout(layout);
        // Append mode means a restart within the same period adds to the file already there.
        setFile(fileNameAt(new Date()), true, bufferedIO, bufferSize);
    }

    @Override
    protected void subAppend(LoggingEvent event) {
        String name = fileNameAt(new Date(event.getTimeStamp()));
        // fileName is the inherited name of the open file, so setFile runs only when the period
        // changes. setFile closes the old file and opens the new one for appending.
        if (!name.equals(fileName)) {
            try {
                setFile(name, true, bufferedIO, bufferSize);
            } catch (IOException e) {
                errorHandler.error("Could not open " + name, e, ErrorCode.FILE_OPEN_FAILURE);
                // When the new file cannot be opened, the error handler is told and the event is
                // dropped.
                return;
            }
        }
        super.subAppend(event);
    }

    private String fileNameAt(Date date) {
        return baseFileName + dateFormat.format(date);
    }
}
