// Stand-in for the cloud SDK's relational database management client interface.
package private_.com.amazonaws.services.rds;

import private_.com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import private_.com.amazonaws.services.rds.model.DescribeDBInstancesResult;

public interface AmazonRDS {
    DescribeDBInstancesResult describeDBInstances(DescribeDBInstancesRequest request);
}
