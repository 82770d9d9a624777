package private_.com.amazonaws.services.datapipeline.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class S3PathTest {

    @Test
    public void parsesBucketAndKey() {
        S3Path path = new S3Path("s3://bucket/dir/sub/file.csv");
        assertEquals("bucket", path.getBucket());
        assertEquals("dir/sub/file.csv", path.getKey());
        assertEquals("s3://bucket/dir/sub/file.csv", path.toString());
        assertEquals("file.csv", path.getLeafName());
        // A bucket alone gives an empty key, and a trailing slash stays part of the key.
        assertEquals("", new S3Path("s3://bucket").getKey());
        assertEquals("dir/", new S3Path("s3://bucket/dir/").getKey());
    }

    @Test
    public void validatesScheme() {
        assertTrue(S3Path.isValid("s3://b/k"));
        assertFalse(S3Path.isValid("http://b/k"));
        // A URI with no bucket is invalid, and null gives false rather than throwing.
        assertFalse(S3Path.isValid("s3://"));
        assertFalse(S3Path.isValid(null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsOtherScheme() {
        new S3Path("/local/file");
    }

    @Test
    public void relativePathToRoot() {
        S3Path file = new S3Path("b", "in/x/y.csv");
        assertEquals("x/y.csv", file.getRelativePathToRoot(new S3Path("s3://b/in")));
        // A root with or without a trailing slash gives the same relative key, and a path relative
        // to itself is empty.
        assertEquals("x/y.csv", file.getRelativePathToRoot(new S3Path("s3://b/in/")));
        assertEquals("", file.getRelativePathToRoot(new S3Path(file)));
    }
}
