/*
 * Normalises a region name once, when constructed, and resolves it to a Region whenever asked.
 */
package private_.com.amazonaws.services.datapipeline.common;

import java.util.Locale;

import private_.com.amazonaws.regions.Region;

/**
 * A region given by name, in either form: "us-east-1" or "US_EAST_1" name the same region.
 */
public class AwsRegion {

	private final String regionName;

	public AwsRegion(String region) {
		// The fixed English locale keeps lower-casing the same under any default locale; a null
		// region throws here.
		this.regionName = region.trim().toLowerCase(Locale.ENGLISH).replace('_', '-');
	}

	/**
	 * The normalised name, for example "us-east-1".
	 */
	public String getRegionName() {
		return regionName;
	}

	public Region getRegion() {
		return Region.getRegion(regionName);
	}

	@Override
	public String toString() {
		return regionName;
	}
}
