/*
 * Caches one decorated client per region. Each client is built by reflection from the configured
 * client class on first request, set to its region, wrapped by the policy factory, and then
 * reused.
 */
package private_.com.amazonaws.services.datapipeline.retrier;

import java.util.Map;

import org.apache.log4j.Logger;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.regions.Region;
import com.google.common.collect.Maps;

/**
 * Hands out one client per region, made on first request from the client class's
 * (AWSCredentialsProvider, ClientConfiguration) constructor, set to the region and wrapped by the
 * policy factory.
 */
public class RegionalAwsClientFactory<T> {

	private static Logger logger = Logger.getLogger(RegionalAwsClientFactory.class);

	private final ClientConfiguration config;
	private final String serviceName;
	private final Class<T> clientInterface;
	private final Class<? extends T> clientClass;
	private final AWSCredentialsProvider credentialsProvider;
	private final DefaultClientPolicyFactory policyFactory;
	/**
	 * A plain HashMap, safe only because every access happens inside the synchronized
	 * getAWSClient.
	 */
	private final Map<Region, T> clients = Maps.newHashMap();

	public RegionalAwsClientFactory(ClientConfiguration config, String serviceName, Class<T> clientInterface,
			Class<? extends T> clientClass, AWSCredentialsProvider credentialsProvider,
			DefaultClientPolicyFactory policyFactory) {
		this.config = config;
		this.serviceName = serviceName;
		this.clientInterface = clientInterface;
		this.clientClass = clientClass;
		this.credentialsProvider = credentialsProvider;
		this.policyFactory = policyFactory;
	}

	/**
	 * Synchronized so that two threads asking for a new region at once cannot each build and cache
	 * their own client.
	 */
	public synchronized T getAWSClient(Region region) {
		T client = clients.get(region);
		if (client == null) {
			try {
				// The client class needs a public constructor taking exactly
				// (AWSCredentialsProvider, ClientConfiguration) and a public setRegion(Region);
				// without them the lookup throws.
				T baseClient = clientClass.getConstructor(AWSCredentialsProvider.class, ClientConfiguration.class)
						.newInstance(credentialsProvider, config);
				clientClass.getMethod("setRegion", Region.class).invoke(baseClient, region);
				client = policyFactory.decorate(baseClient, clientInterface);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot make a " + serviceName + " client for region " + region, e);
			}
			logger.info("Made " + serviceName + " client for region " + region);
			// The cached value is the proxy, so later callers share its retries and metrics.
			clients.put(region, client);
		}
		return client;
	}
}
