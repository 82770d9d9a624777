// Stand-in for the cloud SDK's relational database describe-instances result.
package private_.com.amazonaws.services.rds.model;

import java.util.List;

public class DescribeDBInstancesResult {
    private final List<DBInstance> dBInstances;

    public DescribeDBInstancesResult(List<DBInstance> dBInstances) { this.dBInstances = dBInstances; }

    public List<DBInstance> getDBInstances() { return dBInstances; }
}
