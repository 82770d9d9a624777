// Stand-in for the cloud SDK's S3 object metadata: length, server-side encryption algorithm and the
// base64 MD5 of the content. A content type is accepted and not kept.
package private_.com.amazonaws.services.s3.model;

public class ObjectMetadata {
    public static final String AES_256_SERVER_SIDE_ENCRYPTION = "AES256";

    private long contentLength;
    private String sseAlgorithm;
    private String contentMD5;

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * Ignores the type, unlike the SDK, which keeps it as the Content-Type header.
     */
    public void setContentType(String contentType) {
    }

    public String getSSEAlgorithm() {
        return sseAlgorithm;
    }

    public void setSSEAlgorithm(String sseAlgorithm) {
        this.sseAlgorithm = sseAlgorithm;
    }

    public String getContentMD5() {
        return contentMD5;
    }

    public void setContentMD5(String contentMD5) {
        this.contentMD5 = contentMD5;
    }
}
