/*
 * Looks up one Redshift cluster by identifier in a given region and returns its description. The
 * injected factory supplies a Redshift client for the region, and the describe call is narrowed to
 * that identifier. The first returned cluster is the result, and an empty or missing list becomes
 * a TaskExecutionException naming the identifier.
 */
package amazonaws.datapipeline.redshift;

import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.util.List;

import private_.com.amazonaws.regions.Region;
import private_.com.amazonaws.services.datapipeline.retrier.RegionalAwsClientFactory;
import private_.com.amazonaws.services.redshift.AmazonRedshift;
import private_.com.amazonaws.services.redshift.model.Cluster;
import private_.com.amazonaws.services.redshift.model.DescribeClustersRequest;
import private_.com.amazonaws.services.redshift.model.DescribeClustersResult;
import com.google.inject.Inject;

public class RedshiftClientHelper {
	
	@Inject
	private RegionalAwsClientFactory<AmazonRedshift> redshiftClient;
	
	/**
	 * Describe the information and properties of the Redshift cluster.
	 */
	public Cluster describeRedshiftCluster(String clusterIdentifier, Region region) {

		DescribeClustersRequest describeClustersRequest = new DescribeClustersRequest()
				.withClusterIdentifier(clusterIdentifier);
		DescribeClustersResult result = redshiftClient.getAWSClient(region)
				.describeClusters(describeClustersRequest);

		// The request names a single identifier, so only the first entry is used; first returns
		// null for a null or empty list, which the check below turns into an error.
		Cluster cluster = first(result.getClusters());
		
		if (cluster == null) {
			throw new TaskExecutionException(
					"Details could not be found for Redshift cluster: "
							+ clusterIdentifier);
		}
		
		return cluster;
	}
	
	private <T> T first(List<T> list) {
		if (list != null && list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
}
