package amazonaws.datapipeline.cluster;

import amazonaws.datapipeline.taskrunner.ProgressReporter;

import java.util.List;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.common.AwsRegion;
import private_.com.amazonaws.services.datapipeline.util.InterruptedRuntimeException;
import private_.com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import private_.com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import private_.com.amazonaws.services.elasticmapreduce.model.Cluster;
import private_.com.amazonaws.services.elasticmapreduce.model.ClusterState;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import private_.com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import private_.com.amazonaws.services.elasticmapreduce.model.Step;
import private_.com.amazonaws.services.elasticmapreduce.model.StepState;
import com.google.inject.Inject;

/**
 * Wraps the EMR client. Every state or host lookup describes the cluster afresh; nothing is
 * cached.
 */
public class EmrClient {

    private static Logger logger = Logger.getLogger(EmrClient.class);

    private AmazonElasticMapReduce emr;

    @Inject
    public EmrClient(AmazonElasticMapReduce emr) {
        this.emr = emr;
    }

    public AmazonElasticMapReduce getEmrClient() {
        return this.emr;
    }

    /**
     * Adds the supplied job flow steps to the job flow whose id is specified.
     */
    public List<String> addSteps(AddJobFlowStepsRequest request) {
    		logger.info("EMR client adding steps with request '" + request.toString() + "'");
    		AddJobFlowStepsResult result = emr.addJobFlowSteps(request);
    		// Returns the ids EMR assigned to the added steps.
    		return result.getStepIds();
    }

    /**
     * Given a job flow id retrieve the hostname for the cluster.
     */
    public String getClusterHostNameFor(String jobFlowId) {
    	Cluster cluster = retrieveClusterForJobFlow(jobFlowId);
        return cluster.getMasterPublicDnsName();
    }


    /**
     * Given a job flow id return the state that the cluster is in.
     */
    public EmrClusterState getClusterStateFor(String jobFlowId) {

    	logger.info(String.format("EMR client checking if cluster is ready for jobflow with id '%s'.", jobFlowId));
    	final String text = String.format("EMR client reports that cluster with jobflow id '%s' is ", jobFlowId);

    	final EmrClusterState state = doGetClusterStateFor(jobFlowId);
    	switch(state) {
    		case STARTING:
    			logger.info(text + "still spinning up.");
    			break;
    		case RUNNING:
    			logger.info(text + "ready.");
    			break;
    		case SHUTDOWN:
    			logger.info(text + "shutdown.");
    			break;
			default:
				logger.info(text + "in an unknown state.");
    	}
    	return state;
    }

    /**
     * Maps EMR states to three coarse ones. STARTING and BOOTSTRAPPING become STARTING, and
     * RUNNING stays RUNNING. WAITING depends on the master host. TERMINATING, both terminated
     * states and any other state become SHUTDOWN.
     */
    private EmrClusterState doGetClusterStateFor(String jobFlowId) {
    	Cluster cluster = retrieveClusterForJobFlow(jobFlowId);

    	ClusterState clusterState = retrieveClusterState(cluster);
        // Read before the switch but used only for WAITING.
        String host = retrieveClusterHost(cluster);
        switch(clusterState) {
    		case STARTING:
    		case BOOTSTRAPPING:
    			return EmrClusterState.STARTING;
    		case RUNNING:
    			return EmrClusterState.RUNNING;
    		case WAITING:
    			// a waiting cluster counts as running only once its master host is known
    			return (host == null) ? EmrClusterState.STARTING : EmrClusterState.RUNNING;
    		case TERMINATING:
    		case TERMINATED_WITH_ERRORS:
    		case TERMINATED:
    		default:
    			return EmrClusterState.SHUTDOWN;
        }
    }

    public Cluster getCluster(String jobFlowId) {
    	return retrieveClusterForJobFlow(jobFlowId);
    }

    public ClusterState getClusterState(String jobFlowId) {
    	Cluster cluster = getCluster(jobFlowId);
    	// The state string is mapped through ClusterState.fromValue.
    	return ClusterState.fromValue(cluster.getStatus().getState());
    }

    public ClusterState getClusterState(Cluster cluster) {
    	return retrieveClusterState(cluster);
    }

    public Step getStep(String clusterId, String stepId) {
		DescribeStepRequest req = new DescribeStepRequest()
    			.withClusterId(clusterId)
    			.withStepId(stepId);
    	return emr.describeStep(req).getStep();
    }

    public StepState getStepState(Step step) {
		return StepState.fromValue(step.getStatus().getState());
    }

    /**
     * Provides progress reporting functionality while polling to see if the cluster has finished bootstrapping and is
     * now either ready or has shutdown.
     *
     * @param jobFlowId the job flow id of this cluster
     * @param progressReporter an object to invoke to report progress
     * @return true if the cluster is ready, false if it has shutdown
     */
    public boolean pollIfClusterRunningWithProgress(String jobFlowId, ProgressReporter progressReporter) {
    	// Blocks while the state is STARTING, reporting progress before each check. There is no
    	// upper bound on the wait. An interrupt is rethrown as InterruptedRuntimeException.
    	try {
	    	String text = String.format("EMR client waiting for cluster to enter ready state for jobflow id '%s'.", jobFlowId);
	    	this.logWithProgress(text, progressReporter);
	
	    	// Poll for status until the cluster is up.
			EmrClusterState state = this.getClusterStateFor(jobFlowId);
			while (state == EmrClusterState.STARTING) {
				// One minute between describe calls.
				Thread.sleep(60000L);
				this.logWithProgress(text, progressReporter);
				state = this.getClusterStateFor(jobFlowId);
			}
			// SHUTDOWN, or any state other than RUNNING, returns false.
			return state == EmrClusterState.RUNNING;
    	} catch (InterruptedException e) {
    		throw new InterruptedRuntimeException(e);
    	}
    }

    private void logWithProgress(String text, ProgressReporter progressReporter) {
    	logger.info(text);

		// The reporter is optional; null only skips reporting.
		if (progressReporter != null) {
			progressReporter.reportProgress();
		}
    }

	/**
	 * Set the endpoint for the EMR service for the given region
	 */
	public void setEndpoint(String region) {
		// This region has its own fixed endpoint. All others follow the
		// elasticmapreduce.<region>.amazonaws.com pattern, using the name AwsRegion gives.
		if ("us-iso-east-1".equals(region)) {
			emr.setEndpoint("elasticmapreduce.us-iso-east-1.c2s.ic.gov");
		} else {
			emr.setEndpoint(String.format("elasticmapreduce.%s.amazonaws.com", new AwsRegion(region).getRegionName()));
		}
	}

    private Cluster retrieveClusterForJobFlow(String jobFlowId) {
        DescribeClusterRequest req = new DescribeClusterRequest().withClusterId(jobFlowId);
        DescribeClusterResult result = this.emr.describeCluster(req);
        return result.getCluster();
    }

    private ClusterState retrieveClusterState(Cluster cluster) {
    	return ClusterState.fromValue(cluster.getStatus().getState());
    }

    private String retrieveClusterHost(Cluster cluster) {
    	return cluster.getMasterPublicDnsName();
    }
}
