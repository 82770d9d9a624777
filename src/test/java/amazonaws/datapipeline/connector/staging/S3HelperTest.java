/*
 * Exercises S3Helper against an S3 client whose buckets are folders under the directory named by
 * the standin.s3.root system property. Objects the helper writes show up as files, and files
 * written directly show up as objects. Each test points that property at its own temporary folder
 * before building the client. restoreS3Root then puts back the value captured when the instance
 * was built, so later tests see the JVM's original setting.
 */
package amazonaws.datapipeline.connector.staging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.services.datapipeline.dataNode.S3EncryptionType;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.s3.AmazonS3Client;
import private_.com.amazonaws.services.s3.model.ObjectMetadata;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

public class S3HelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Read when JUnit builds the test instance, before any test method changes the property, so it
     * holds the value to restore; null means the property was unset.
     */
    private final String s3Root = System.getProperty("standin.s3.root");

    @After
    public void restoreS3Root() {
        // The null case clears instead of setting, because System.setProperty rejects a null
        // value.
        if (s3Root == null) {
            System.clearProperty("standin.s3.root");
        } else {
            System.setProperty("standin.s3.root", s3Root);
        }
    }

    @Test
    public void uploadsListsAndDownloadsADirectoryThroughTheLocalS3() throws Exception {
        System.setProperty("standin.s3.root", tmp.newFolder("s3").getPath());
        // The property is set first, so the client built here works under the temporary root.
        S3Helper helper = new S3Helper(new AmazonS3Client(null, new ClientConfiguration()));

        // 101 files, so listing takes two pages of 100 and has to follow the next marker.
        File up = tmp.newFolder("up");
        for (int i = 0; i < 100; i++) {
            Files.write("x", new File(up, String.format("f%03d", i)), Charsets.UTF_8);
        }
        File nested = new File(up, "sub/b.txt");
        Files.createParentDirs(nested);
        Files.write("hello", nested, Charsets.UTF_8);

        // The nested file ends up under the key dir/sub/b.txt, as the listing check below shows,
        // so each key is the prefix, a slash, then the file's path relative to up.
        helper.uploadFilesToS3(new S3Path("bucket", "dir"), up, S3EncryptionType.SERVER_SIDE_ENCRYPTION);

        List<S3Path> listed = helper.getFilePathsFromS3(new S3Path("bucket", "dir/"));
        // 100 flat files plus the nested one; keys starting with dir/f sort before dir/sub/, so
        // the nested file is last, at index 100.
        assertEquals(101, listed.size());
        assertEquals("dir/sub/b.txt", listed.get(100).getKey());
        // 100 one-byte files plus the five bytes of hello give 105.
        assertEquals(105, helper.getTotalFileSizeForDirectory(new S3Path("bucket", "dir")));
        ObjectMetadata metadata = helper.getS3Client().getObjectMetadata("bucket", "dir/sub/b.txt");
        assertEquals(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION, metadata.getSSEAlgorithm());

        // exists is true for a prefix that has objects under it, while s3ObjectExists is false
        // because no object has exactly the key dir/sub.
        assertTrue(helper.exists(new S3Path("bucket", "dir/sub")));
        assertFalse(helper.exists(new S3Path("nobucket", "dir")));
        assertFalse(helper.s3ObjectExists(new S3Path("bucket", "dir/sub")));

        File down = tmp.newFolder("down");
        helper.downloadDirectory(new S3Path("bucket", "dir/"), down);
        assertEquals("hello", Files.toString(new File(down, "sub/b.txt"), Charsets.UTF_8));
        // The 100 flat files plus the sub folder make 101 entries in down.
        assertEquals(101, down.list().length);
    }

    @Test
    public void deletingAFolderDeletesEveryListingPage() throws Exception {
        File s3 = tmp.newFolder("s3");
        System.setProperty("standin.s3.root", s3.getPath());
        S3Helper helper = new S3Helper(new AmazonS3Client(null, new ClientConfiguration()));
        // Files written straight into the root folder become objects in bucket without passing
        // through the helper.
        File folder = new File(s3, "bucket/many");
        folder.mkdirs();
        // 1001 objects, so deleteFolder has to keep going over several listing pages until none is
        // left.
        for (int i = 0; i < 1001; i++) {
            Files.write("x", new File(folder, String.format("f%04d", i)), Charsets.UTF_8);
        }
        helper.deleteFolder(new S3Path("bucket", "many/"));
        assertFalse(helper.exists(new S3Path("bucket", "many/")));
    }
}
