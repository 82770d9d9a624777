// Stand-in for the cloud SDK's data warehouse management client. Whatever cluster it is asked
// about is described from settings that point at the local PostgreSQL:
//   standin.redshift.address (127.0.0.1; empty leaves the endpoint without an address),
//   standin.redshift.port (5432), standin.redshift.dbName (test),
//   standin.redshift.leaderAddress (127.0.0.1): private address of the cluster's one LEADER node
package private_.com.amazonaws.services.redshift;

import java.util.Collections;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.regions.Region;
import private_.com.amazonaws.services.redshift.model.Cluster;
import private_.com.amazonaws.services.redshift.model.ClusterNode;
import private_.com.amazonaws.services.redshift.model.DescribeClustersRequest;
import private_.com.amazonaws.services.redshift.model.DescribeClustersResult;
import private_.com.amazonaws.services.redshift.model.Endpoint;

public class AmazonRedshiftClient implements AmazonRedshift {

    public AmazonRedshiftClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration config) {
    }

    /** The stand-in answers the same in every region. */
    public void setRegion(Region region) {
    }

    @Override
    public DescribeClustersResult describeClusters(DescribeClustersRequest request) {
        // Only a LEADER node is listed, where the SDK's answer for a multi-node cluster also lists
        // COMPUTE nodes and a single-node cluster names its node SHARED.
        Cluster cluster = new Cluster(System.getProperty("standin.redshift.dbName", "test"),
                new Endpoint(System.getProperty("standin.redshift.address", "127.0.0.1"),
                        Integer.valueOf(System.getProperty("standin.redshift.port", "5432"))),
                Collections.singletonList(new ClusterNode("LEADER",
                        System.getProperty("standin.redshift.leaderAddress", "127.0.0.1"))));
        return new DescribeClustersResult(Collections.singletonList(cluster));
    }
}
