// Stand-in for the cloud SDK's relational database describe-instances request; the stand-in
// describes the same instance whatever its identifier.
package private_.com.amazonaws.services.rds.model;

public class DescribeDBInstancesRequest {
    public DescribeDBInstancesRequest withDBInstanceIdentifier(String dBInstanceIdentifier) {
        return this;
    }
}
