// Stand-in for the cloud SDK's managed Hadoop cluster client. It keeps in memory, shared by every
// client of the program, the clusters and steps it is told of. A cluster becomes known the first
// time it is named (describe or add steps), with the state standin.emr.clusterState (WAITING)
// and the master host standin.emr.masterPublicDnsName (localhost); added steps get ids
// s-1, s-2, ... and stay PENDING, since nothing here runs them. The endpoint is not used.
package private_.com.amazonaws.services.elasticmapreduce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import private_.com.amazonaws.AmazonServiceException;
import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import private_.com.amazonaws.services.elasticmapreduce.model.Cluster;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeStepResult;
import private_.com.amazonaws.services.elasticmapreduce.model.Step;

public class AmazonElasticMapReduceClient implements AmazonElasticMapReduce {
    private static final Map<String, Cluster> CLUSTERS = new ConcurrentHashMap<String, Cluster>();
    /** Steps by cluster id + "/" + step id. */
    private static final Map<String, Step> STEPS = new ConcurrentHashMap<String, Step>();
    private static final AtomicInteger STEP_COUNT = new AtomicInteger();

    /**
     * Credentials and configuration are ignored here; the SDK's client signs its calls with them.
     */
    public AmazonElasticMapReduceClient(AWSCredentialsProvider credentialsProvider, ClientConfiguration config) {
    }

    @Override
    public void setEndpoint(String endpoint) {
    }

    @Override
    public AddJobFlowStepsResult addJobFlowSteps(AddJobFlowStepsRequest request) {
        cluster(request.getJobFlowId());
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < request.getSteps().size(); i++) {
            String id = "s-" + STEP_COUNT.incrementAndGet();
            STEPS.put(request.getJobFlowId() + "/" + id, new Step("PENDING"));
            ids.add(id);
        }
        return new AddJobFlowStepsResult(ids);
    }

    @Override
    public DescribeClusterResult describeCluster(DescribeClusterRequest request) {
        return new DescribeClusterResult(cluster(request.getClusterId()));
    }

    @Override
    public DescribeStepResult describeStep(DescribeStepRequest request) {
        Step step = STEPS.get(request.getClusterId() + "/" + request.getStepId());
        if (step == null) {
            AmazonServiceException e = new AmazonServiceException("Step " + request.getStepId()
                    + " is not known on cluster " + request.getClusterId());
            e.setStatusCode(400);
            e.setErrorCode("InvalidRequestException");
            e.setServiceName("EMR stand-in");
            throw e;
        }
        return new DescribeStepResult(step);
    }

    private static Cluster cluster(String id) {
        // Any id is accepted and remembered here; the service rejects a cluster id it does not
        // know.
        return CLUSTERS.computeIfAbsent(id, k -> new Cluster(System.getProperty("standin.emr.clusterState", "WAITING"),
                System.getProperty("standin.emr.masterPublicDnsName", "localhost")));
    }
}
