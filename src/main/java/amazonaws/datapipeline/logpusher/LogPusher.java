/*
 * Each LogItem names a directory, a file-name pattern and an S3 path, and answers whether a push
 * or consolidation is due. A daemon thread walks the item set once a second and acts on each item
 * that is due. All work on one item runs under that item's lock, so the thread's passes and
 * finishAndRemoveLogItem never overlap on the same item. push uploads each file's new bytes as a
 * piece and saves how far the file got. consolidate lists those pieces back by key and rewrites
 * the leading contiguous run as one object.
 */
package amazonaws.datapipeline.logpusher;

import amazonaws.datapipeline.connector.staging.S3Helper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.joda.time.Period;

import private_.com.amazonaws.services.datapipeline.logging.LogUtils;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;

/**
 * Pushes log files to S3 while they grow. Each period, the part of each matching file that is new
 * since the last push goes to S3 as its own object, named after the file with the byte range it
 * holds: "<item's S3 path>/<file's path below the item's dir>@<first byte>-<last byte>.log". How
 * much of each file is pushed is kept in a {@link PushState}, saved so a restarted runner goes on
 * where it stopped. Each consolidation period, the contiguous pieces of a file are joined into one
 * object. Finishing an item pushes what is left and joins its pieces.
 */
public class LogPusher {

    private static Logger logger = Logger.getLogger(LogPusher.class);

    // Both given in milliseconds, so that getMillis() and toStandardDuration() agree
    public static Period pushPeriod = Period.millis(5 * 60 * 1000);
    /**
     * 60 * 60 * 1000 is 3,600,000 ms, one hour; pushPeriod above is 300,000 ms, five minutes.
     */
    public static Period consolidationPeriod = Period.millis(60 * 60 * 1000);
    /**
     * Items act only when they report that something is due, so this interval just bounds how late
     * a due push or join can start.
     */
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    /**
     * Copy-on-write lets the thread iterate while other threads add or remove items. Each
     * iteration sees the set as it was when the iteration began, which is why pushIfDue checks
     * membership again.
     */
    private final Set<LogItem> logItems = new CopyOnWriteArraySet<LogItem>();
    private final S3Helper s3Helper;
    private final Loader loader;
    private final File stateDir;
    private final File tmpDir;
    /**
     * Set once by start and guarded by the instance lock.
     */
    private Thread thread;

    public LogPusher(S3Helper s3Helper, Loader loader, File stateDir, File tmpDir) {
        this.s3Helper = s3Helper;
        this.loader = loader;
        this.stateDir = stateDir;
        this.tmpDir = tmpDir;
    }

    /**
     * Starts the daemon thread that pushes the items when they are due. Later calls do nothing.
     */
    public synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop returns when the sleep is interrupted. The thread is a daemon, so it
                // does not keep the JVM alive.
                while (true) {
                    for (LogItem item : logItems) {
                        pushIfDue(item);
                    }
                    try {
                        Thread.sleep(CHECK_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "LogPusher");
        thread.setDaemon(true);
        thread.start();
    }

    public void addLogItem(LogItem item) {
        // If validate throws, the item is never added.
        item.validate();
        logItems.add(item);
    }

    /**
     * Pushes what is left of the item's files, joins their pieces and stops watching the item. A
     * failure is logged, not thrown.
     */
    public void finishAndRemoveLogItem(LogItem item) {
        // The item is removed first so the thread skips it from now on. Taking the item's lock
        // then waits out any pass the thread is already in.
        logItems.remove(item);
        synchronized (item) {
            try {
                push(item);
                consolidate(item);
                // State files are deleted only after both the push and the join succeed, so a
                // failure leaves them in place for a later run to resume from.
                for (PushState state : item.getFileStates().values()) {
                    stateFile(state.fileName).delete();
                }
            } catch (Exception e) {
                logger.warn("Could not push the logs in " + item.getDir() + " to " + item.getS3UploadPath(), e);
            }
        }
    }

    private void pushIfDue(LogItem item) {
        synchronized (item) {
            try {
                // The item may have been finished and removed after this pass took its view of the
                // set. Checking under the item's lock stops a stale pass from pushing it again.
                if (!logItems.contains(item)) {
                    return;
                }
                if (item.isTimeToPush()) {
                    push(item);
                    // Times are recorded only after success, so a failed push or join is tried
                    // again on the next one-second pass.
                    item.recordPush();
                }
                if (item.isTimeToConsolidate()) {
                    consolidate(item);
                    item.recordConsolidation();
                }
            } catch (Exception e) {
                logger.warn("Could not push the logs in " + item.getDir() + " to " + item.getS3UploadPath(), e);
            }
        }
    }

    void push(LogItem item) throws IOException {
        for (File file : matchingFiles(item)) {
            PushState state = getState(item, file);
            // The length is read once, so bytes written after this point wait for the next push.
            long length = file.length();
            if (length < state.pushedLength) {
                // the file was replaced by a shorter one: start it again
                state.pushedLength = 0;
            }
            // With nothing new, no piece is made and the state is not saved again.
            if (length == state.pushedLength) {
                continue;
            }
            tmpDir.mkdirs();
            // The new bytes go into a temporary file first, so the upload gets a fixed-size file
            // while the log keeps growing.
            File piece = File.createTempFile("logpusher-", null, tmpDir);
            try {
                // Example: a 1500-byte file with 1000 bytes already pushed copies bytes 1000 to
                // 1499 into the piece.
                Files.asByteSource(file).slice(state.pushedLength, length - state.pushedLength)
                        .copyTo(Files.asByteSink(piece));
                // Piece keys carry the inclusive last byte, hence length - 1, so that piece's key
                // ends in @1000-1499.log.
                s3Helper.uploadFileToS3(pieceKey(item, file, state.pushedLength, length - 1), piece, null);
            } finally {
                piece.delete();
            }
            // State advances only after the upload succeeds, so a failed upload is sent again
            // whole next time. If the process stops between the upload and the save, the same
            // range is uploaded again under the same key.
            state.pushedLength = length;
            loader.save(state, stateFile(state.fileName), tmpDir);
        }
    }

    /**
     * Joins the pieces of each pushed file into one object, from the first piece on for as long as
     * they follow each other without a gap. Pieces held within others are deleted.
     */
    void consolidate(LogItem item) throws IOException {
        for (PushState state : item.getFileStates().values()) {
            S3Path base = objectPath(item, new File(state.fileName));
            List<CompositeKey> keys = Lists.newArrayList();
            // The prefix listing can also return pieces of a file whose name starts with this
            // file's name followed by "@". Only keys that parse as pieces and whose prefix equals
            // this object's key exactly are kept.
            for (S3Path path : s3Helper.getFilePathsFromS3(new S3Path(base.getBucket(), base.getKey() + "@"))) {
                CompositeKey key = new CompositeKey(path.getKey());
                if (key.getValid() && base.getKey().equals(key.getPrefix())) {
                    keys.add(key);
                }
            }
            // With fewer than two pieces there is nothing to join.
            if (keys.size() < 2) {
                continue;
            }
            // The loop below needs this order to put the pieces by first byte.
            Collections.sort(keys);
            tmpDir.mkdirs();
            File joined = File.createTempFile("logpusher-joined-", null, tmpDir);
            List<CompositeKey> done = Lists.newArrayList();
            // next is the first byte the joined object still lacks.
            long next = keys.get(0).getBeg();
            try {
                for (CompositeKey key : keys) {
                    // Example, sorted pieces 0-99, 50-79, 100-199, 300-399: 0-99 is appended and
                    // next becomes 100. 50-79 ends below 100, so it is only marked for deletion.
                    // 100-199 is appended and next becomes 200. 300-399 starts past 200 and ends
                    // the loop, so the joined object is @0-199.
                    if (key.getEnd() < next) {
                        done.add(key);
                    } else if (key.getBeg() == next) {
                        File part = s3Helper.downloadFileFromS3(new S3Path(base.getBucket(), key.getKey()), tmpDir,
                                File.createTempFile("logpusher-part-", null, tmpDir).getName());
                        Files.asByteSource(part).copyTo(Files.asByteSink(joined, FileWriteMode.APPEND));
                        part.delete();
                        done.add(key);
                        next = key.getEnd() + 1;
                    } else {
                        // A gap ends the join; the pieces from here on stay as they are until the
                        // missing range has been pushed.
                        break;
                    }
                }
                // The joined range runs from the first piece's start to the last byte appended.
                S3Path joinedPath = pieceKey(base, keys.get(0).getBeg(), next - 1);
                s3Helper.uploadFileToS3(joinedPath, joined, null);
                for (CompositeKey key : done) {
                    // The joined key can equal a piece's key: pieces 0-199 and 50-99 join to
                    // 0-199, and the upload has just overwritten that object, so it must not be
                    // deleted.
                    if (!key.getKey().equals(joinedPath.getKey())) {
                        s3Helper.deleteFile(new S3Path(base.getBucket(), key.getKey()));
                    }
                }
            } finally {
                joined.delete();
            }
        }
    }

    private List<File> matchingFiles(LogItem item) {
        File dir = new File(item.getDir());
        List<File> candidates = Lists.newArrayList();
        // Recursive items take every file below the directory; otherwise only its direct children
        // are taken. A missing or unreadable directory gives no files.
        if (item.isSearchRecursive()) {
            candidates.addAll(LogUtils.listFilesRec(dir));
        } else if (dir.listFiles() != null) {
            Collections.addAll(candidates, dir.listFiles());
        }
        List<File> files = Lists.newArrayList();
        for (File file : candidates) {
            // The pattern is a regular expression that must match the whole file name, not the
            // path.
            if (file.isFile() && file.getName().matches(item.getPattern())) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * The item's state of the file, taken from the saved state the first time the file is seen.
     */
    private PushState getState(LogItem item, File file) {
        // Saved state is read only the first time this item sees a file, so a restarted runner
        // resumes from the last saved length.
        if (!item.getFileStates().containsKey(file.getAbsolutePath())) {
            PushState saved = loader.load(stateFile(file.getAbsolutePath()), PushState.class);
            // A loaded state whose file name differs from this file is ignored.
            if (file.getAbsolutePath().equals(saved.fileName)) {
                item.getFileStates().put(saved.fileName, saved);
            }
        }
        return item.getFileState(file);
    }

    private File stateFile(String fileName) {
        // The state file is named by the SHA-1 hex of the absolute path, so every path maps to a
        // fixed name that is safe to use as a file name.
        return new File(stateDir, Hashing.sha1().hashString(fileName, Charsets.UTF_8).toString() + ".json");
    }

    private S3Path objectPath(LogItem item, File file) {
        // Example: dir /var/log/x and file /var/log/x/sub/a.log give sub/a.log. The + 1 drops the
        // separator after the directory, so the file must lie below the item's directory.
        String relative = file.getAbsolutePath().substring(new File(item.getDir()).getAbsolutePath().length() + 1)
                .replace(File.separatorChar, '/');
        String prefix = item.getS3UploadPath().getKey();
        // A slash is added unless the prefix is empty or already ends in one, so both "logs" and
        // "logs/" give "logs/sub/a.log".
        if (!prefix.isEmpty() && !prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        return new S3Path(item.getS3UploadPath().getBucket(), prefix + relative);
    }

    private S3Path pieceKey(LogItem item, File file, long beg, long end) {
        return pieceKey(objectPath(item, file), beg, end);
    }

    private S3Path pieceKey(S3Path base, long beg, long end) {
        // Example: base logs/a.log with bytes 0 to 99 gives logs/a.log@0-99.log in the same
        // bucket.
        return new S3Path(base.getBucket(), base.getKey() + "@" + beg + "-" + end + ".log");
    }
}
