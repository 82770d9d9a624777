/*
 * Checks two parts of task runner setup driven only by options and environment. The first is which
 * credentials the provider bound with DataPipelineCredentials hands out. The second is which proxy
 * settings HttpProxySettingHandler writes into a ClientConfiguration. Both helpers start from BASE
 * and append extra arguments through concat. credentials builds a full injector on a parent with
 * Gson and a null metrics scope. proxied skips injection and gives the handler an Environment
 * backed by a map, so the machine's real proxy variables never affect the result.
 */
package amazonaws.datapipeline.taskrunner;

import static org.junit.Assert.assertEquals;

import amazonaws.datapipeline.taskrunner.constants.DataPipelineCredentials;

import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.Protocol;
import private_.com.amazonaws.auth.AWSCredentials;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.services.datapipeline.guice.GsonModule;
import private_.com.amazonaws.services.datapipeline.guice.MetricsModule;
import private_.com.amazonaws.services.datapipeline.retrier.NullMetricsScope;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Key;

/**
 * The credentials the task runner's injector hands out, and the proxy settings its clients get.
 */
public class CredentialsAndProxyTest {

    /**
     * A fresh folder for each test holds both the --output directory and the credentials file;
     * JUnit deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Options every case needs, since TaskRunnerOptions rejects a missing --workerGroup; each test
     * varies only the options it checks.
     */
    private static final String[] BASE = {"--workerGroup", "wg", "--endpoint", "e", "--region", "us-east-1"};

    /**
     * Puts the extra options after BASE and then --output, and builds a new injector on every
     * call, so one call's options never carry over into the next.
     */
    private AWSCredentials credentials(String... more) {
        TaskRunnerOptions options = new TaskRunnerOptions(concat(concat(BASE, more),
                new String[] {"--output", tmp.getRoot().getPath()}));
        return TaskRunnerServiceBuilder.createInjector(options,
                Guice.createInjector(new GsonModule(), new MetricsModule(new NullMetricsScope())))
                .getInstance(Key.get(AWSCredentialsProvider.class, DataPipelineCredentials.class)).getCredentials();
    }

    @Test
    public void overrideWinsOverConfigFileWhichWinsOverTheRest() throws Exception {
        File config = tmp.newFile("credentials.json");
        // The file uses the keys accessId and secretKey, the same names as the override options
        // used below.
        Files.write("{\"accessId\": \"fileId\", \"secretKey\": \"fileKey\"}", config, Charsets.UTF_8);

        AWSCredentials fromFile = credentials("--config", config.getPath());
        assertEquals("fileId", fromFile.getAWSAccessKeyId());
        assertEquals("fileKey", fromFile.getAWSSecretKey());

        // Giving both --accessId and --secretKey replaces the values read from the config file.
        AWSCredentials overridden = credentials("--config", config.getPath(), "--accessId", "id", "--secretKey", "key");
        assertEquals("id", overridden.getAWSAccessKeyId());
        assertEquals("key", overridden.getAWSSecretKey());

        // The environment comes before the system properties in the chain.
        Assume.assumeTrue(System.getenv("AWS_ACCESS_KEY_ID") == null);
        // These properties are process-wide, so the finally block must clear them or later tests
        // in the same JVM would see propId.
        System.setProperty("aws.accessKeyId", "propId");
        System.setProperty("aws.secretKey", "propKey");
        try {
            // An existing config file still wins over the properties; only a --config path to a
            // file that does not exist lets the chain fall through to propId.
            assertEquals("fileId", credentials("--config", config.getPath()).getAWSAccessKeyId());
            assertEquals("propId", credentials("--config", new File(tmp.getRoot(), "missing").getPath())
                    .getAWSAccessKeyId());
        } finally {
            System.clearProperty("aws.accessKeyId");
            System.clearProperty("aws.secretKey");
        }
    }

    @Test
    public void proxyFromOptionsElseHttpsProxyElseHttpProxy() {
        // Explicit proxy options win even though HTTPS_PROXY is set in the environment.
        ClientConfiguration config = proxied(ImmutableMap.of("HTTPS_PROXY", "https://env:1"),
                "--proxyHost", "proxy", "--proxyPort", "3128", "--proxyUsername", "u");
        assertEquals("proxy", config.getProxyHost());
        assertEquals(3128, config.getProxyPort());
        assertEquals("u", config.getProxyUsername());

        // With no proxy options, HTTPS_PROXY is chosen over HTTP_PROXY. Its user:pw part supplies
        // the proxy password, and the protocol is HTTPS.
        config = proxied(ImmutableMap.of("HTTPS_PROXY", "https://user:pw@secure:443", "HTTP_PROXY", "http://plain:80"));
        assertEquals("secure", config.getProxyHost());
        assertEquals(443, config.getProxyPort());
        assertEquals("pw", config.getProxyPassword());
        assertEquals(Protocol.HTTPS, config.getProtocol());

        // With only HTTP_PROXY set, host and port come from it, and the protocol moves from the
        // HTTPS default to HTTP.
        config = proxied(ImmutableMap.of("HTTP_PROXY", "http://plain:80"));
        assertEquals("plain", config.getProxyHost());
        assertEquals(80, config.getProxyPort());
        assertEquals(Protocol.HTTP, config.getProtocol());
    }

    /**
     * Runs the handler against the given map instead of the process environment; a variable
     * missing from the map reads as null.
     */
    private static ClientConfiguration proxied(final ImmutableMap<String, String> env, String... more) {
        ClientConfiguration config = new ClientConfiguration();
        new HttpProxySettingHandler(new TaskRunnerOptions(concat(BASE, more)), new Environment() {
            @Override
            public String getVar(String var) {
                return env.get(var);
            }
        }).updateConfigWithProxyAttributes(config);
        return config;
    }

    /**
     * Joins a then b into a new array; for example, lengths 6 and 2 give 8 entries, with b
     * starting at index 6.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
