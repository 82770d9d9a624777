package amazonaws.datapipeline.taskrunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import private_.com.amazonaws.ClientConfiguration;
import private_.com.amazonaws.Protocol;
import com.google.common.base.Strings;

public class HttpProxySettingHandler {
	
	private TaskRunnerOptions taskRunnerOptions;
	private Environment env;
	//Proxy host value that is treated like an empty proxy host.
	private static final String NOT_USE_PROXY = "noneProxy"; 
	
	public HttpProxySettingHandler(TaskRunnerOptions taskRunnerOptions,
			Environment env) {
		this.taskRunnerOptions = taskRunnerOptions;
		this.env = env;
	}

	public void updateConfigWithProxyAttributes(ClientConfiguration config) {
		// support HTTP_PROXY,HTTPS_PROXY environment variables 
		// Honor proxy host provided on command line unless there is none
		// If there is no proxy on command line, honor the proxy environment variables 
		if (!Strings.isNullOrEmpty(taskRunnerOptions.getProxyHost()) && !taskRunnerOptions.getProxyHost().equals(NOT_USE_PROXY)) {
			config.setProxyHost(taskRunnerOptions.getProxyHost());
			// -1 means no port was given, and the config keeps its own port.
			if (taskRunnerOptions.getProxyPort() != -1) {
				config.setProxyPort(taskRunnerOptions.getProxyPort());
			}
			if (!Strings.isNullOrEmpty(taskRunnerOptions.getProxyUsername())) {
				config.setProxyUsername(
					taskRunnerOptions.getProxyUsername());
			}
			if (!Strings.isNullOrEmpty(taskRunnerOptions.getProxyPassword())) {
				config.setProxyPassword(
					taskRunnerOptions.getProxyPassword());
			}
			if (!Strings.isNullOrEmpty(taskRunnerOptions.getProxyDomain())) {
				config.setProxyDomain(taskRunnerOptions.getProxyDomain());
			}
			if (!Strings.isNullOrEmpty(taskRunnerOptions.getProxyWorkstation())) {
				config.setProxyWorkstation(
					taskRunnerOptions.getProxyWorkstation());
			}
		} else { //derive host, port, username, password from the proxy environment variables
			if (!Strings.isNullOrEmpty(env.getVar("HTTPS_PROXY"))) { //HTTPS_PROXY takes precedence, HTTP_PROXY is used only if it is not set
				parseAndUpdateConfig(env.getVar("HTTPS_PROXY"), config);
			} else if (!Strings.isNullOrEmpty(env.getVar("HTTP_PROXY"))) {
				parseAndUpdateConfig(env.getVar("HTTP_PROXY"), config);
				// Only the HTTP_PROXY path forces plain HTTP.
				config.setProtocol(Protocol.HTTP); 
			}
		}
	}

	public void parseAndUpdateConfig(String value,
			ClientConfiguration config) {
		//proxy value is of form, [protocol]://user:password@host:port or [protocol]://host:port
		Pattern hostPort = Pattern.compile("https?://(.*?):(\\d+)");
		Pattern hostPortWithUseramePwd = Pattern.compile("https?://(.*?):(.*?)@(.*?):(\\d+)");
		
		Matcher matcher = hostPortWithUseramePwd.matcher(value);
		if (matcher.matches()) {
			//group 1 -> username, group 2 -> password, group 3 -> host, group 4 -> port
			config.setProxyUsername(matcher.group(1));
			config.setProxyPassword(matcher.group(2));
			config.setProxyHost(matcher.group(3));
			config.setProxyPort(Integer.parseInt(matcher.group(4)));
		} else {
			// A value matching neither form leaves the config unchanged. A port too large for int
			// throws NumberFormatException.
			matcher = hostPort.matcher(value);
			if (matcher.matches()) {
				//group 1 -> host, group 2 -> port
				config.setProxyHost(matcher.group(1));
				config.setProxyPort(Integer.parseInt(matcher.group(2)));
			}
		}
	}	
	
	
}
