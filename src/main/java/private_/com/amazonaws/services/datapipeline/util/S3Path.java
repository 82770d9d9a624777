package private_.com.amazonaws.services.datapipeline.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A bucket and key, written as s3://bucket/key. The key may be empty.
 */
public class S3Path {
    private static final String SCHEME = "s3://";
    private static final Pattern S3_URI = Pattern.compile("s3://([^/]+)(?:/(.*))?", Pattern.DOTALL);

    private final String bucket;
    private final String key;

    public S3Path(String uri) {
        Matcher matcher = match(uri);
        if (matcher == null) {
            throw new IllegalArgumentException("Invalid S3 path: " + uri);
        }
        this.bucket = matcher.group(1);
        // Group 2 is null when no slash follows the bucket.
        this.key = matcher.group(2) == null ? "" : matcher.group(2);
    }

    /**
     * Takes bucket and key as given, without checking either.
     */
    public S3Path(String bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }

    public S3Path(S3Path other) {
        this(other.bucket, other.key);
    }

    /**
     * True for s3://bucket and s3://bucket/key; false for null and for any other scheme.
     */
    public static boolean isValid(String uri) {
        return match(uri) != null;
    }

    private static Matcher match(String uri) {
        if (uri == null) {
            return null;
        }
        Matcher matcher = S3_URI.matcher(uri);
        return matcher.matches() ? matcher : null;
    }

    public String getBucket() {
        return bucket;
    }

    public String getKey() {
        return key;
    }

    public String getUri() {
        return SCHEME + bucket + "/" + key;
    }

    /**
     * The part of the key below the root's key, without a leading slash: for root s3://b/in and
     * this s3://b/in/x/y.csv it is "x/y.csv". It is empty when this path is the root itself.
     */
    public String getRelativePathToRoot(S3Path root) {
        if (!bucket.equals(root.bucket) || !key.startsWith(root.key)) {
            throw new IllegalArgumentException(this + " is not below " + root);
        }
        // The slash strip covers a root key with no trailing slash: root key in and key in/x give
        // /x, which becomes x.
        String relative = key.substring(root.key.length());
        return relative.startsWith("/") ? relative.substring(1) : relative;
    }

    /**
     * The last segment of the key: "c.csv" for s3://b/a/c.csv.
     */
    public String getLeafName() {
        // With no slash the whole key is returned; a key ending in a slash gives an empty name.
        return key.substring(key.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return getUri();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof S3Path)) {
            return false;
        }
        S3Path other = (S3Path) obj;
        return bucket.equals(other.bucket) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal paths hash alike.
        return 31 * bucket.hashCode() + key.hashCode();
    }
}
