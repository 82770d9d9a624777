/*
 * Answers whether a region, given by name or as a Region object, is in one fixed set of region
 * names; an unlisted name gives false.
 */
package private_.com.amazonaws.services.datapipeline.common;

import java.util.Set;

import private_.com.amazonaws.regions.Region;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

public class SigV4Helper {
	@VisibleForTesting
	static Set<String> sigV4OnlyRegions = Sets.newHashSet("eu-central-1", "ap-northeast-2", "us-iso-east-1",
			"us-east-2");

	public static boolean isOnlySigV4Supported(String region) {
		return sigV4OnlyRegions.contains(region);
	}

	/**
	 * A null Region throws NullPointerException here.
	 */
	public static boolean isOnlySigV4Supported(Region region) {
		return sigV4OnlyRegions.contains(region.getName());
	}

}
