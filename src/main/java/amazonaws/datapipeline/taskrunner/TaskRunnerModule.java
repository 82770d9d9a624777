/*
 * Guice module for the process-wide AWS clients. configure binds the credentials provider, service
 * region, options and log delegator, and the @Provides methods build each client from those
 * values. Every client gets a ClientConfiguration with the SDK's own retries set to 0 and the
 * proxy settings from HttpProxySettingHandler. The Data Pipeline, EMR and S3 clients are wrapped
 * by MetricRetrier with an AwsRetryPolicy. Redshift, RDS and DynamoDB are returned as unscoped
 * RegionalAwsClientFactory instances, so each injection builds a new factory. Options supply the
 * endpoint and region used by the Data Pipeline client and by the region checks.
 */
package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.client.DataPipelineWsClient;
import amazonaws.datapipeline.client.DataPipelineWsClientImpl;
import amazonaws.datapipeline.connector.staging.S3Helper;
import amazonaws.datapipeline.credentials.EMRCredentialsProvider;
import amazonaws.datapipeline.logpusher.AppenderFactory;
import amazonaws.datapipeline.logpusher.TaskLogAppenderFactory;
import amazonaws.datapipeline.logpusher.TaskLogDelegator;
import amazonaws.datapipeline.taskrunner.constants.DataPipelineCredentials;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Client;
import amazonaws.datapipeline.taskrunner.constants.DefaultS3Helper;
import amazonaws.datapipeline.taskrunner.constants.PollerClient;
import amazonaws.datapipeline.taskrunner.constants.ServiceRegion;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.auth.AWSCredentials;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.regions.Region;
import private_.com.amazonaws.regions.Regions;
import private_.com.amazonaws.services.datapipeline.DataPipeline;
import private_.com.amazonaws.services.datapipeline.DataPipelineClient;
import private_.com.amazonaws.services.datapipeline.common.SigV4Helper;
import private_.com.amazonaws.services.datapipeline.retrier.AwsRetryPolicy;
import private_.com.amazonaws.services.datapipeline.retrier.DefaultClientPolicyFactory;
import private_.com.amazonaws.services.datapipeline.retrier.MetricRecorder;
import private_.com.amazonaws.services.datapipeline.retrier.MetricRetrier;
import private_.com.amazonaws.services.datapipeline.retrier.MetricsScope;
import private_.com.amazonaws.services.datapipeline.retrier.NullMetricRecorder;
import private_.com.amazonaws.services.datapipeline.retrier.NullResponseRecorder;
import private_.com.amazonaws.services.datapipeline.retrier.RegionalAwsClientFactory;
import private_.com.amazonaws.services.datapipeline.retrier.ResponseRecorder;
import private_.com.amazonaws.services.datapipeline.retrier.RetryPolicy;
import private_.com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import private_.com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import private_.com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import private_.com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClient;
import private_.com.amazonaws.services.rds.AmazonRDS;
import private_.com.amazonaws.services.rds.AmazonRDSClient;
import private_.com.amazonaws.services.redshift.AmazonRedshift;
import private_.com.amazonaws.services.redshift.AmazonRedshiftClient;
import private_.com.amazonaws.services.s3.AmazonS3;
import private_.com.amazonaws.services.s3.AmazonS3Client;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class TaskRunnerModule extends AbstractModule
{
    private static Logger logger = Logger.getLogger(TaskRunnerModule.class);

    String region;
    String endpoint;
    AWSCredentialsProvider credentialsProvider;
    RetryPolicy awsRetryPolicy;
    RetryPolicy datapipelineRetryPolicy;
    TaskRunnerOptions taskRunnerOptions;
    TaskLogDelegator taskLogDelegator;
    HttpProxySettingHandler proxyHandler;

    public TaskRunnerModule(TaskRunnerOptions taskRunnerOptions, AWSCredentialsProvider credentialsProvider)
    {
        this.taskRunnerOptions = taskRunnerOptions;
        this.endpoint = taskRunnerOptions.getEndpointOption();
        this.region = taskRunnerOptions.getRegionOption();
        this.credentialsProvider = credentialsProvider;

        // Shared by the S3, Redshift and RDS providers. Data Pipeline calls get their own policy
        // with larger arguments (15 and a 5-second duration).
        this.awsRetryPolicy = new AwsRetryPolicy(5, Duration.standardSeconds(2));
        this.datapipelineRetryPolicy = new AwsRetryPolicy(15, Duration.standardSeconds(5));

        AppenderFactory  factory = new TaskLogAppenderFactory(taskRunnerOptions);
        this.taskLogDelegator = new TaskLogDelegator(factory);
        // The handler copies proxy attributes into each ClientConfiguration the providers build.
        this.proxyHandler = new HttpProxySettingHandler(taskRunnerOptions, new Environment());
    }

    /**
     * Builds options from a synthetic argument array, so this path goes through the same option
     * parsing as the command line, with worker group fixed to "default".
     */
    public TaskRunnerModule(String region, String endpoint, AWSCredentialsProvider credentialsProvider)
    {
        this(new TaskRunnerOptions(new String[]{"--region" ,region, "--endpoint", endpoint, "--workerGroup", "default"}), credentialsProvider);
    }

    @Override
    protected void configure()
    {
        // The credentials are bound under the DataPipelineCredentials annotation, and every
        // provider below asks for them under that annotation.
        bind(AWSCredentialsProvider.class).annotatedWith(DataPipelineCredentials.class).toInstance(credentialsProvider);
        // TaskRunContext injects this value as its starting region.
        bind(String.class).annotatedWith(ServiceRegion.class).toInstance(region);
        bind(TaskRunnerOptions.class).toInstance(taskRunnerOptions);
        bind(TaskLogDelegator.class).toInstance(taskLogDelegator);
    }


    /**
     * getDataPipelineClient is called directly here, not through Guice, so this wrapper gets its
     * own client instance built with the injected metric recorder.
     */
    @Provides @Singleton @PollerClient
    protected DataPipelineWsClient provideEdpClient(@DataPipelineCredentials AWSCredentialsProvider credentialsProvider,
                                                    MetricRecorder metricRecorder)
    {
        DataPipeline client = getDataPipelineClient(metricRecorder);
        return new DataPipelineWsClientImpl(client);
    }

    @Provides @Singleton
    AmazonElasticMapReduce provideEmrClient(@DataPipelineCredentials AWSCredentialsProvider credentialsProvider,
                                              MetricRecorder metricRecorder)
    {
        // SDK retries are off because MetricRetrier applies the retry policy below. The socket
        // timeout is 20 seconds and the pool has 10 connections.
        ClientConfiguration config = new ClientConfiguration()
                .withSocketTimeout(20 * 1000)
                .withMaxErrorRetry(0)
                .withMaxConnections(10);
        proxyHandler.updateConfigWithProxyAttributes(config);

        AmazonElasticMapReduceClient client = new AmazonElasticMapReduceClient(credentialsProvider, config);
        // The endpoint is switched only for that one named region; every other region keeps the
        // SDK's default endpoint.
        if ("us-iso-east-1".equals(region)) {
            client.setEndpoint("elasticmapreduce.us-iso-east-1.c2s.ic.gov");
        }
        ResponseRecorder responseRecorder = new NullResponseRecorder();
        return MetricRetrier.decorate(client, AmazonElasticMapReduce.class, metricRecorder,
                responseRecorder, new AwsRetryPolicy(7, Duration.standardSeconds(5)));
    }

    @Provides @Singleton @DefaultS3Client
    AmazonS3 provideAmazonS3(@DataPipelineCredentials AWSCredentialsProvider credentialsProvider) {
        // The socket timeout is Duration.standardMinutes(5), which is 300000 ms, cast to int as
        // ClientConfiguration requires.
        ClientConfiguration config =
                new ClientConfiguration().withMaxErrorRetry(0)
                        .withSocketTimeout((int) Duration.standardMinutes(5).getMillis());
        // With the S3 no-proxy option set, S3 traffic skips the proxy while other clients still
        // use it.
        if (!taskRunnerOptions.isS3NoProxyEnabled()) {
            proxyHandler.updateConfigWithProxyAttributes(config);
        }
        AmazonS3 client = new AmazonS3Client(credentialsProvider, config);
        if ("us-iso-east-1".equals(region)) {
            client.setEndpoint("https://s3.us-iso-east-1.c2s.ic.gov");
        }
        // Applied after any endpoint override, and it may change the client's region for request
        // signing.
        setCurrentRegion(client);
        // S3 calls are recorded with a null recorder, unlike the EMR and Data Pipeline clients,
        // which use the injected MetricRecorder.
        MetricRecorder metricRecorder = new NullMetricRecorder();
        ResponseRecorder responseRecorder = new NullResponseRecorder();
        return MetricRetrier.decorate(client, AmazonS3.class, metricRecorder, responseRecorder, awsRetryPolicy);
    }

    /**
     * Regions.getCurrentRegion gives the region of the EC2 instance the process runs on, or null
     * elsewhere. The region is set only when that region supports nothing but SigV4.
     */
    private void setCurrentRegion(AmazonS3 client) {
        Region currRegion = Regions.getCurrentRegion();
        if(currRegion != null && SigV4Helper.isOnlySigV4Supported(currRegion)) {
            logger.info("Setting region for AmazonS3Client " + currRegion.getName());
			client.setRegion(currRegion);
		}
	}

	/**
	 * Reuses the singleton DefaultS3Client, so the helper shares its retry wrapper and region
	 * setting.
	 */
	@Provides @Singleton @DefaultS3Helper
    S3Helper provideAmazonS3Helper(@DefaultS3Client AmazonS3 s3client) {
        return new S3Helper(s3client);
    }

    /**
     * Unscoped: each injection creates a new factory with a fresh configuration. The factory
     * receives the "redshift" service name and both the interface and concrete client classes.
     */
    @Provides
    RegionalAwsClientFactory<AmazonRedshift> provideRedshiftClient(
            @DataPipelineCredentials AWSCredentialsProvider credentialsProvider,
            MetricsScope metricsScope) {
        // The one-minute socket timeout is 60000 ms; retries come from the policy factory, not the
        // SDK.
        ClientConfiguration config = new ClientConfiguration()
                .withMaxErrorRetry(0)
                .withSocketTimeout((int) Duration.standardMinutes(1).getMillis());
        proxyHandler.updateConfigWithProxyAttributes(config);

        DefaultClientPolicyFactory policyFactory = new DefaultClientPolicyFactory(new NullResponseRecorder(),
                awsRetryPolicy,
                metricsScope,
                null,
                null);
        return new RegionalAwsClientFactory<AmazonRedshift>(config,
                "redshift",
                AmazonRedshift.class,
                AmazonRedshiftClient.class,
                credentialsProvider,
                policyFactory);
    }

    /**
     * Same construction as the Redshift provider, with the "rds" service name and RDS classes.
     */
    @Provides
    RegionalAwsClientFactory<AmazonRDS> provideRdsClient(
            @DataPipelineCredentials AWSCredentialsProvider credentialsProvider,
            MetricsScope metricsScope) {
        ClientConfiguration config = new ClientConfiguration()
                .withMaxErrorRetry(0)
                .withSocketTimeout((int) Duration.standardMinutes(1).getMillis());
        proxyHandler.updateConfigWithProxyAttributes(config);

        DefaultClientPolicyFactory policyFactory = new DefaultClientPolicyFactory(new NullResponseRecorder(),
                awsRetryPolicy,
                metricsScope,
                null,
                null);
        return new RegionalAwsClientFactory<AmazonRDS>(config,
                "rds",
                AmazonRDS.class,
                AmazonRDSClient.class,
                credentialsProvider,
                policyFactory);
    }

    @Provides
    RegionalAwsClientFactory<AmazonDynamoDB> provideDynamoDBClient(
            @DataPipelineCredentials AWSCredentialsProvider credentialsProvider,
            MetricsScope metricsScope) {
        ClientConfiguration config = new ClientConfiguration()
                .withMaxErrorRetry(0)
                .withSocketTimeout((int) Duration.standardMinutes(1).getMillis());
        proxyHandler.updateConfigWithProxyAttributes(config);

        // A local policy shadows the field. It has the same arguments (5 and 2 seconds) but is a
        // separate instance per call.
        AwsRetryPolicy awsRetryPolicy = new AwsRetryPolicy(5,
                Duration.standardSeconds(2));
        DefaultClientPolicyFactory policyFactory = new DefaultClientPolicyFactory(new NullResponseRecorder(),
                awsRetryPolicy, metricsScope, null, null);
        return new RegionalAwsClientFactory<AmazonDynamoDB>(config,
                "dynamodb", AmazonDynamoDB.class, AmazonDynamoDBClient.class,
                credentialsProvider, policyFactory);
    }

    /**
     * Guice accepts private provider methods; as a singleton, the EMR credentials are fetched once
     * and then reused.
     */
    @Provides @Singleton
    private AWSCredentials getEmrCredentials()
    {
        EMRCredentialsProvider emrCredentialsProvider = new EMRCredentialsProvider();
        return emrCredentialsProvider.getCredentials();
    }

    /**
     * Wraps the base client so each DataPipeline call goes through the Data Pipeline retry policy
     * and the given metric recorder.
     */
    @Provides @Singleton
    private DataPipeline getDataPipelineClient(MetricRecorder metricRecorder)
    {
        DataPipelineClient dpClient = getBaseDataPipelineClient();
        ResponseRecorder responseRecorder = new NullResponseRecorder();

        return MetricRetrier.decorate(dpClient, DataPipeline.class, metricRecorder, responseRecorder, datapipelineRetryPolicy);
    }

    private DataPipelineClient getBaseDataPipelineClient()
    {
        // The timeout is 300 * 1000 = 300000 ms, five minutes, and the pool holds 50 connections,
        // the largest of these clients.
        ClientConfiguration config = new ClientConfiguration()
                .withSocketTimeout(300 * 1000)
                .withMaxErrorRetry(0)
                   .withMaxConnections(50);
        proxyHandler.updateConfigWithProxyAttributes(config);

        DataPipelineClient dpClient = new DataPipelineClient(credentialsProvider, config);
        // Sets the endpoint together with the service name and the configured region, which the
        // SDK uses when signing requests.
        dpClient.setEndpoint(endpoint, "datapipeline", region);
        logger.info("Endpoint for dp client: " + endpoint);
        logger.info("Region for dp client: " + region);
        return dpClient;
    }
}
