/*
 * Each lookup is one HTTP GET below the base address, which is read once when the client is built.
 * isRunningOnEc2 turns any read failure into false, while getInstanceIdentity turns it into a
 * RuntimeException.
 */
package amazonaws.datapipeline.ec2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.model.InstanceIdentity;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;

/**
 * Reads the signed identity document of the instance the runner is on from the instance
 * metadata service. Its base address is the system property standin.metadata.url, by default
 * a loopback address where nothing answers, so the runner finds that it is not on an instance.
 */
public class MetadataServiceClient {
    private static Logger logger = Logger.getLogger(MetadataServiceClient.class);

    private static final String IDENTITY_PATH = "/instance-identity/";
    /**
     * Applies to both connecting and reading, so a probe where nothing answers fails within about
     * a second per phase instead of hanging.
     */
    private static final int TIMEOUT_MILLIS = 1000;

    private final String baseUrl;

    public MetadataServiceClient() {
        this.baseUrl = System.getProperty("standin.metadata.url", "http://127.0.0.1:1338");
    }

    /**
     * True when the identity document can be read; any failure means not on an instance.
     */
    public boolean isRunningOnEc2() {
        try {
            // The probe fetches the whole document and discards it.
            read("document");
            return true;
        } catch (IOException e) {
            logger.info("Not running on an instance: " + e.getMessage());
            return false;
        }
    }

    public InstanceIdentity getInstanceIdentity() {
        try {
            // Makes two requests, document then signature; if either one fails, the whole call
            // fails.
            return new InstanceIdentity().withDocument(read("document")).withSignature(read("signature"));
        } catch (IOException e) {
            throw new RuntimeException("Unable to read the instance identity from " + baseUrl, e);
        }
    }

    private String read(String name) throws IOException {
        // A malformed base address throws MalformedURLException, which is an IOException, so the
        // probe reports false for it too.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + IDENTITY_PATH + name).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any status other than 200 is a failure, reported as an IOException that names the
            // code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + name);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(ByteStreams.toByteArray(in), Charsets.UTF_8);
            }
        } finally {
            // Runs on every path, whether the read succeeded or failed.
            connection.disconnect();
        }
    }
}
