package amazonaws.datapipeline.credentials;

import private_.com.amazonaws.auth.AWSCredentialsProviderChain;
import private_.com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import private_.com.amazonaws.auth.InstanceProfileCredentialsProvider;
import private_.com.amazonaws.auth.SystemPropertiesCredentialsProvider;

/**
 * Extracts AWS credentials from the resource in following order: <br>
 * 1. Override credentials provided from command line arguments <br>
 * 2. Credential passed from configuration file <br>
 * 3. Environment Variables <br>
 * 4. Java System Properties <br>
 * 5. Instance Profile Credentials <br>
 * 6. EMR Instance Credentials <br>
 * 
 */
public class BasicCredentialsProvider extends AWSCredentialsProviderChain {
	/**
	 * The chain asks each provider in the order passed to super and uses the first that yields
	 * credentials, so the argument order here is the precedence order.
	 */
	public BasicCredentialsProvider(String accessId, String secretKey,
			String configFile) {
		super(new DataPipelineOverrideCredentialsProvider(accessId, secretKey),
				new DataPipelineConfigFileCredentialsProvider(configFile),
				new EnvironmentVariableCredentialsProvider(),
				new SystemPropertiesCredentialsProvider(),
				new InstanceProfileCredentialsProvider(),
				new EMRCredentialsProvider());
	}
}
