/*
 * Holds the configuration of one monitored log location and its schedule: the directory, file
 * glob, S3 target and retention count, plus per-file push state and the next push and
 * consolidation times. Both times start one period after construction, using the periods from
 * LogPusher. recordPush and recordConsolidation move them one period past now, and the isTimeTo
 * methods compare them with the clock. Equality and hashing use only directory, pattern, S3 path
 * and the recursive flag, so the mutable schedule and file states never affect them.
 */
package amazonaws.datapipeline.logpusher;

import java.io.File;
import java.util.Map;

import org.joda.time.DateTime;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

/**
 * Log item to be monitored by the log pusher
 */
public class LogItem {
    // Directory to be searched for matching file pattern
    private String dir;
    // glob expression to match files
    private String pattern;
    // S3 upload path
    private S3Path s3UploadPath;
    private boolean searchRecursive = false;
    // last used pushState and File position
    private Map<String, PushState> fileStates = Maps.newHashMap();
    // maximum number of files to keep in log directory
    private int numFilesToKeep;
    // time when last push took place
    private DateTime lastPushedTime;
    // time when last consolidation took place
    private DateTime lastConsolidatedTime;
    // time when next push should take place
    private DateTime nextTimeToPush;
    // time when next consolidation should take place
    private DateTime nextTimeToConsolidate;
    // Determines how often clean up should take place
    // when this is 1 cleanup will happen every upload;
    // when this is 2 cleanup will happen every other upload
    private int cleanUpFrequency = 1;

    public LogItem(String dir, String pattern, S3Path s3UploadPath, boolean searchRecursive,
            int numFilesToKeep, int cleanUpFrequency) {
        super();
        this.dir = dir;
        this.pattern = pattern;
        this.s3UploadPath = s3UploadPath;
        this.searchRecursive = searchRecursive;
        this.numFilesToKeep = numFilesToKeep;
        this.cleanUpFrequency = cleanUpFrequency;
        this.nextTimeToPush = new DateTime().plusMillis(LogPusher.pushPeriod.getMillis());
        this.nextTimeToConsolidate = new DateTime().plusMillis(LogPusher.consolidationPeriod.getMillis());
    }

    public LogItem(String dir, String pattern, S3Path s3UploadPath, boolean searchRecursive,
            int numFilesToKeep) {
        // Passes a cleanUpFrequency of 0 rather than the field's initial 1.
        this(dir, pattern, s3UploadPath, searchRecursive, numFilesToKeep, 0);
    }

    public int getCleanUpFrequency() {
        return cleanUpFrequency;
    }

    public String getDir() {
        return dir;
    }

    public String getPattern() {
        return pattern;
    }

    public int getNumFilesToKeep() {
        return numFilesToKeep;
    }

    public boolean isSearchRecursive() {
        return searchRecursive;
    }

    public S3Path getS3UploadPath() {
        return s3UploadPath;
    }

    public void recordPush() {
        lastPushedTime = DateTime.now();
        // The period's milliseconds are narrowed to int, so only periods up to about 24.8 days are
        // added unchanged.
        nextTimeToPush = lastPushedTime
                .plusMillis(Long.valueOf(LogPusher.pushPeriod.toStandardDuration().getMillis()).intValue());
    }

    public boolean isTimeToPush() {
        // Strictly before now: a push scheduled for this very millisecond is not yet due.
        return nextTimeToPush.isBeforeNow();
    }

    public void recordConsolidation() {
        lastConsolidatedTime = DateTime.now();
        // The same narrowing to int as in recordPush applies to the consolidation period.
        nextTimeToConsolidate = lastConsolidatedTime.plusMillis(Long.valueOf(LogPusher.consolidationPeriod
                .toStandardDuration().getMillis()).intValue());
    }

    public boolean isTimeToConsolidate() {
        return nextTimeToConsolidate.isBeforeNow();
    }

    public DateTime getLastPushedTime() {
        return lastPushedTime;
    }

    public DateTime getLastConsolidatedTime() {
        return lastConsolidatedTime;
    }

    /**
     * Keyed by absolute path, so relative and absolute File objects for one file share a state; an
     * unknown file gets a new state that is stored, so this never returns null.
     */
    public PushState getFileState(File file) {
        String fileName = file.getAbsolutePath();
        PushState fileState = fileStates.get(fileName);
        if (fileState == null) {
            fileState = new PushState(fileName);
            fileStates.put(file.getAbsolutePath(), fileState);
        }
        return fileState;
    }

    /**
     * Removing a path that has no state does nothing.
     */
    public void removeFileState(File file) {
        if (fileStates.containsKey(file.getAbsolutePath())) {
            fileStates.remove(file.getAbsolutePath());
        }
    }

    public void removeFileState(String file) {
        if (fileStates.containsKey(file)) {
            fileStates.remove(file);
        }
    }

    /**
     * Returns the live map, so changes by the caller alter this item's states.
     */
    public Map<String, PushState> getFileStates() {
        return fileStates;
    }

    public DateTime getNextTimeToPush() {
        return nextTimeToPush;
    }

    public DateTime getNextTimeToConsolidate() {
        return nextTimeToConsolidate;
    }

    public void setNextTimeToConsolidate(DateTime nextTimeToConsolidate) {
        this.nextTimeToConsolidate = nextTimeToConsolidate;
    }

    /**
     * Preconditions.checkNotNull throws a NullPointerException with the given message when dir or
     * pattern is unset.
     */
    public void validate() {
        Preconditions.checkNotNull(dir, "Missing configuration for dir");
        Preconditions.checkNotNull(pattern, "Missing configuration for pattern");
        Preconditions.checkNotNull(numFilesToKeep, "Missing configuration for numFilesToKeep");
    }

    /**
     * Covers the same fields as equals; a field added to one must be added to the other so that
     * equal items hash alike.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dir == null) ? 0 : dir.hashCode());
        result = prime * result + ((pattern == null) ? 0 : pattern.hashCode());
        result = prime * result + ((s3UploadPath == null) ? 0 : s3UploadPath.hashCode());
        result = prime * result + (searchRecursive ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (!(obj instanceof LogItem)) {
            return false;
        } else if (obj == this) {
            return true;
        }
        LogItem configObj = (LogItem) obj;
        // Equality compares the fields that the hash code covers.
        return Objects.equal(dir, configObj.dir) && Objects.equal(pattern, configObj.pattern)
                && Objects.equal(s3UploadPath, configObj.s3UploadPath)
                && searchRecursive == configObj.searchRecursive;
    }
}
