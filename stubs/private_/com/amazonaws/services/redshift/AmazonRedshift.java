// Stand-in for the cloud SDK's data warehouse management client interface.
package private_.com.amazonaws.services.redshift;

import private_.com.amazonaws.services.redshift.model.DescribeClustersRequest;
import private_.com.amazonaws.services.redshift.model.DescribeClustersResult;

public interface AmazonRedshift {
    DescribeClustersResult describeClusters(DescribeClustersRequest request);
}
