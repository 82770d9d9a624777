/*
 * Tests LogPusher and Loader with S3 mapped onto a temporary folder. The first test pushes a
 * growing log twice. It then builds a new pusher on the same state folder to show that it resumes
 * at the saved offset and, on finish, replaces the pieces with one joined object. The second test
 * shows that Loader.save leaves an existing state file as it was when serialization fails partway.
 */
package amazonaws.datapipeline.logpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import amazonaws.datapipeline.connector.staging.S3Helper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.services.datapipeline.guice.GsonModule;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.AmazonS3Client;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.google.inject.Guice;

public class LogPusherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pushesOnlyNewBytesEvenAfterARestartAndJoinsThePiecesWhenFinished() throws Exception {
        File s3 = tmp.newFolder("s3");
        File logs = tmp.newFolder("logs");
        File state = tmp.newFolder("state");
        System.setProperty("standin.s3.root", s3.getPath());
        // Built after standin.s3.root is set, so pushed objects land under s3.
        S3Helper s3Helper = new S3Helper(new AmazonS3Client(null, null));
        Loader loader = Guice.createInjector(new GsonModule()).getInstance(Loader.class);
        File log = new File(logs, "sub/app.log");
        Files.createParentDirs(log);
        S3Path target = new S3Path("s3://bucket/logs");

        LogPusher pusher = new LogPusher(s3Helper, loader, state, tmp.newFolder("tmp"));
        // The regex app\.log matches the file name; the file lives in sub, and pushed objects keep
        // that subfolder under the target.
        LogItem item = new LogItem(logs.getPath(), "app\\.log", target, true, 0);
        Files.write("one\n", log, Charsets.UTF_8);
        pusher.push(item);
        Files.append("two\n", log, Charsets.UTF_8);
        pusher.push(item);
        File pushed = new File(s3, "bucket/logs/sub");
        // Object names carry inclusive byte ranges: one\n is bytes 0 to 3, and two\n is bytes 4 to
        // 7.
        assertEquals("one\n", Files.toString(new File(pushed, "app.log@0-3.log"), Charsets.UTF_8));
        assertEquals("two\n", Files.toString(new File(pushed, "app.log@4-7.log"), Charsets.UTF_8));

        // a new pusher goes on from the saved state
        pusher = new LogPusher(s3Helper, loader, state, tmp.newFolder("tmp2"));
        item = new LogItem(logs.getPath(), "app\\.log", target, true, 0);
        Files.append("three\n", log, Charsets.UTF_8);
        pusher.addLogItem(item);
        // three\n is pushed from offset 8, read from the saved state; on finish every piece is
        // joined into app.log@0-13.log, 14 bytes, and only that object is left.
        pusher.finishAndRemoveLogItem(item);

        assertEquals(1, pushed.list().length);
        assertEquals("one\ntwo\nthree\n", Files.toString(new File(pushed, "app.log@0-13.log"), Charsets.UTF_8));
    }

    @Test
    public void aStateThatFailsToSerializeLeavesTheSavedStateAsItWas() throws Exception {
        Loader loader = Guice.createInjector(new GsonModule()).getInstance(Loader.class);
        File saved = new File(tmp.getRoot(), "state/saved.json");
        loader.save(ImmutableMap.of("a", "b"), saved, tmp.newFolder("tmp"));
        try {
            // Gson refuses NaN after it has written the first entry.
            loader.save(ImmutableMap.of("a", "c", "n", Double.NaN), saved, tmp.getRoot());
            fail();
        } catch (RuntimeException expected) {
        }
        // The first save's content is intact.
        assertEquals("{\"a\":\"b\"}", Files.toString(saved, Charsets.UTF_8));
    }
}
