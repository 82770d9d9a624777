// Stand-in for the cloud SDK's relational database management client. Whatever instance it is
// asked about is described from settings that point at the local MariaDB:
//   standin.rds.address (127.0.0.1), standin.rds.port (3306), standin.rds.engine (mysql), standin.rds.dbName (test)
package private_.com.amazonaws.services.rds;

import java.util.Collections;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.regions.Region;
import private_.com.amazonaws.services.rds.model.DBInstance;
import private_.com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import private_.com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import private_.com.amazonaws.services.rds.model.Endpoint;

public class AmazonRDSClient implements AmazonRDS {

    public AmazonRDSClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration config) {
    }

    /** The stand-in answers the same in every region. */
    public void setRegion(Region region) {
    }

    @Override
    public DescribeDBInstancesResult describeDBInstances(DescribeDBInstancesRequest request) {
        DBInstance instance = new DBInstance(System.getProperty("standin.rds.engine", "mysql"),
                System.getProperty("standin.rds.dbName", "test"),
                new Endpoint(System.getProperty("standin.rds.address", "127.0.0.1"),
                        Integer.valueOf(System.getProperty("standin.rds.port", "3306"))));
        // An unknown identifier still gets this instance, where the SDK throws
        // DBInstanceNotFoundException.
        return new DescribeDBInstancesResult(Collections.singletonList(instance));
    }
}
