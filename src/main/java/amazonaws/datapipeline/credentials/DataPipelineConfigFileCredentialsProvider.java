/*
 * Each call reads and parses the file again, with nothing cached between calls. A missing accessId
 * or secretKey member yields null for that key, and the null goes straight to BasicAWSCredentials.
 * Anything that constructor throws is caught and wrapped below, together with the file name.
 */
package amazonaws.datapipeline.credentials;

import java.io.File;
import java.io.IOException;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import private_.com.amazonaws.AmazonClientException;
import private_.com.amazonaws.auth.AWSCredentials;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.auth.BasicAWSCredentials;

/**
 * Credentials from the JSON configuration file named on the command line, an object with the
 * members "accessId" and "secretKey". The file is read on every call, so edits are seen. A
 * missing file name, an unreadable file or a missing key throws, and the chain in
 * BasicCredentialsProvider moves on to its next provider.
 */
public class DataPipelineConfigFileCredentialsProvider implements AWSCredentialsProvider {

	private final String configFile;

	public DataPipelineConfigFileCredentialsProvider(String configFile) {
		this.configFile = configFile;
	}

	@Override
	public AWSCredentials getCredentials() {
		// With no file name the call fails before any I/O.
		if (configFile == null) {
			throw new AmazonClientException("No credentials file given");
		}
		try {
			// getAsJsonObject throws IllegalStateException when the top level is not an object,
			// and that exception is caught below.
			JsonObject config = JsonParser.parseString(
					Files.toString(new File(configFile), Charsets.UTF_8)).getAsJsonObject();
			return new BasicAWSCredentials(getString(config, "accessId"), getString(config, "secretKey"));
		} catch (IOException | RuntimeException e) {
			throw new AmazonClientException("Unable to load credentials from " + configFile, e);
		}
	}

	private static String getString(JsonObject config, String name) {
		return config.has(name) ? config.get(name).getAsString() : null;
	}

	/**
	 * Nothing is cached, so refresh has nothing to clear.
	 */
	@Override
	public void refresh() {
	}

	@Override
	public String toString() {
		// Only the class name is returned, never the path or the keys.
		return getClass().getSimpleName();
	}
}
