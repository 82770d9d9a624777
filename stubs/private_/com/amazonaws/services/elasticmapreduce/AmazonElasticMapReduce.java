// Stand-in for the cloud SDK's managed Hadoop cluster client interface.
package private_.com.amazonaws.services.elasticmapreduce;

import private_.com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeStepResult;

/**
 * Declares only four calls; the SDK interface has many more, such as listing steps.
 */
public interface AmazonElasticMapReduce {
    void setEndpoint(String endpoint);

    AddJobFlowStepsResult addJobFlowSteps(AddJobFlowStepsRequest request);

    DescribeClusterResult describeCluster(DescribeClusterRequest request);

    DescribeStepResult describeStep(DescribeStepRequest request);
}
