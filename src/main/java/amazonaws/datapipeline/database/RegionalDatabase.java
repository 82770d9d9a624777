/*
 * Base for databases tied to an AWS region: the region property if set, otherwise the injected
 * service region.
 */
package amazonaws.datapipeline.database;

import amazonaws.datapipeline.connector.Property;
import amazonaws.datapipeline.taskrunner.constants.ServiceRegion;

import private_.com.amazonaws.regions.Region;
import private_.com.amazonaws.services.datapipeline.common.AwsRegion;
import com.google.inject.Inject;

public class RegionalDatabase extends Database {
	@Inject
	@ServiceRegion
	String serviceRegion;
	
	@Property
	AwsRegion region;
	
	public RegionalDatabase() {
	}
	
	/**
	 * Each call made without an explicit region builds a new AwsRegion from the service region
	 * string.
	 */
	public Region getRegion() {
		if (region == null)
			return new AwsRegion(serviceRegion).getRegion();

		return region.getRegion();
	}

	public String getServiceRegion() {
		return serviceRegion;
	}

	public void setRegion(AwsRegion region) {
		this.region = region;
	}
}
