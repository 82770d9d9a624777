// Stand-in for the cloud SDK's relational database describe-instances request.
package private_.com.amazonaws.services.rds.model;

public class DescribeDBInstancesRequest {
    private String dBInstanceIdentifier;

    public DescribeDBInstancesRequest withDBInstanceIdentifier(String dBInstanceIdentifier) {
        this.dBInstanceIdentifier = dBInstanceIdentifier;
        return this;
    }
}
