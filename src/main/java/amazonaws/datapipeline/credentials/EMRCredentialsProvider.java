/*
 * Reads S3 credentials from a Hadoop core-site.xml on the local disk and serves them as fixed
 * credentials. The constructor calls loadCredentials once. That method picks the /etc/hadoop/conf
 * file when it exists and otherwise the /home/hadoop/conf file, parses it with external entities
 * turned off, and keeps the values of two named properties. getCredentials wraps whatever was
 * found, and refresh does nothing, so the values never change after construction.
 */
package amazonaws.datapipeline.credentials;

import amazonaws.datapipeline.taskrunner.TaskRunnerOptions;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import private_.com.amazonaws.auth.AWSCredentials;
import private_.com.amazonaws.auth.AWSCredentialsProvider;
import private_.com.amazonaws.auth.BasicAWSCredentials;
import com.google.inject.Inject;

public class EMRCredentialsProvider implements AWSCredentialsProvider {

	private static Logger logger = Logger
			.getLogger(EMRCredentialsProvider.class);
	@Inject
	private TaskRunnerOptions options;

	/**
	 * Both keys stay null when no file exists, when parsing fails or when the properties are
	 * absent, and getCredentials passes them on unchanged.
	 */
	String accessId = null;
	String secretKey = null;

	public EMRCredentialsProvider() {
		loadCredentials();
	}

	@Override
	public AWSCredentials getCredentials() {
		return new BasicAWSCredentials(accessId, secretKey);
	}

	@Override
	public void refresh() {
	}

	/**
	 * The path check runs twice on the chosen file: once in checkFileExist and again here. So when
	 * neither file exists, nothing is parsed and no warning is logged.
	 */
	private synchronized void loadCredentials() {
		// prefer the newer config location, fall back to the older one
		String core_site_file_EMR4X = "/etc/hadoop/conf/core-site.xml";
		String core_site_file = "/home/hadoop/conf/core-site.xml";
		File hadoopConfig = checkFileExist(core_site_file_EMR4X) ? new File(
				core_site_file_EMR4X) : new File(core_site_file);
		if (hadoopConfig.exists()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				logger.info("Parsing hadoop config ...");
				// Turns off external entities and entity expansion, so parsing the config file
				// cannot read content from outside the file.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(hadoopConfig);
				// Only the first configuration element is searched. If there is none, item(0) is
				// null and the call throws, which the catch below reports as a parse warning.
				NodeList nodes = ((Element) document.getElementsByTagName(
						"configuration").item(0))
						.getElementsByTagName("property");
				for (int i = 0; i < nodes.getLength(); i++) {
					String name = ((Element) nodes.item(i))
							.getElementsByTagName("name").item(0)
							.getTextContent();
					String value = ((Element) nodes.item(i))
							.getElementsByTagName("value").item(0)
							.getTextContent();

					// A name that appears twice keeps its last value: two fs.s3.awsAccessKeyId
					// entries leave the second one. A property with no name or value element
					// throws and stops the loop, but keys found before it are kept.
					if (name.equals("fs.s3.awsAccessKeyId")) {
						accessId = value;
					}
					if (name.equals("fs.s3.awsSecretAccessKey")) {
						secretKey = value;
					}
				}
				// Logged after the loop even when neither key was found.
				logger.info("Retrieved credentials");
			} catch (Exception e) {
				logger.warn("WARN: Could not parse the "
						+ hadoopConfig.getAbsolutePath() + " file \n", e);
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	private boolean checkFileExist(String file_path) {
		File file_to_check = new File(file_path);
		return file_to_check.exists();
	}

}
