/*
 * Tests that RegionalAwsClientFactory keeps one client per region and sets each client's region.
 * RegionalServiceClient is a minimal client with a constructor taking credentials and
 * configuration, plus a setRegion that it reports back through regionName.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.joda.time.Duration;
import org.junit.Test;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.regions.Region;

public class RegionalAwsClientFactoryTest {

    public interface RegionalService {
        String regionName();
    }

    public static class RegionalServiceClient implements RegionalService {
        private Region region;

        /**
         * Ignores both arguments; the test only checks the region.
         */
        public RegionalServiceClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration config) {
        }

        public void setRegion(Region region) {
            this.region = region;
        }

        @Override
        public String regionName() {
            // Throws NullPointerException if setRegion was never called, so a correct name also
            // proves the factory set the region.
            return region.getName();
        }
    }

    @Test
    public void makesOneClientPerRegion() {
        DefaultClientPolicyFactory policyFactory = new DefaultClientPolicyFactory(new NullResponseRecorder(),
                new AwsRetryPolicy(2, Duration.millis(1)), new NullMetricsScope(), null, null);
        RegionalAwsClientFactory<RegionalService> factory = new RegionalAwsClientFactory<RegionalService>(
                new ClientConfiguration(), "test", RegionalService.class, RegionalServiceClient.class, null,
                policyFactory);

        RegionalService east = factory.getAWSClient(Region.getRegion("us-east-1"));
        RegionalService west = factory.getAWSClient(Region.getRegion("us-west-2"));

        // Asking again for the same region returns the same instance, not a new client.
        assertSame(east, factory.getAWSClient(Region.getRegion("us-east-1")));
        assertNotSame(east, west);
        assertEquals("us-east-1", east.regionName());
        assertEquals("us-west-2", west.regionName());
    }
}
