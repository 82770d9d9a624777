package amazonaws.datapipeline.taskrunner;

import java.util.List;
import java.util.UUID;

import private_.com.amazonaws.services.datapipeline.options.Option;
import private_.com.amazonaws.services.datapipeline.options.OptionWithArgBase;
import com.google.common.collect.ImmutableList;

/**
 * The task runner's command line. An unknown option, an option without its value, a missing
 * required option or a port that is not a number throws IllegalArgumentException with the usage.
 */
public class TaskRunnerOptions {

    /**
     * An option that keeps the value it was last given.
     */
    static class OptionWithArg extends OptionWithArgBase {
        private String value;

        OptionWithArg(String arg, String desc, boolean required) {
            super(arg, desc, required);
        }

        @Override
        protected void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean defined() {
            return value != null;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * An option that takes no value: given means on.
     */
    static class Flag implements Option {
        private final String name;
        private final String description;
        private boolean given;

        Flag(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public boolean isRequired() {
            return false;
        }

        @Override
        public boolean defined() {
            return given;
        }

        @Override
        public int parse(String[] args, int index) {
            if (!args[index].equals(name)) {
                return 0;
            }
            given = true;
            return 1;
        }

        @Override
        public String toString() {
            return name + " : " + description;
        }
    }

    private final OptionWithArg workerGroup = new OptionWithArg("--workerGroup",
            "worker group whose tasks this runner polls", true);
    private final OptionWithArg endpoint = new OptionWithArg("--endpoint",
            "endpoint of the pipeline service", true);
    private final OptionWithArg region = new OptionWithArg("--region", "region of the pipeline service", true);
    private final OptionWithArg output = new OptionWithArg("--output",
            "directory for logs, staging and temporary files (default: current directory)", false);
    private final OptionWithArg logUri = new OptionWithArg("--logUri",
            "s3:// path the runner's and tasks' logs are pushed to", false);
    private final OptionWithArg taskrunnerId = new OptionWithArg("--taskrunnerId",
            "id of this runner (default: random)", false);
    private final OptionWithArg accessId = new OptionWithArg("--accessId", "access key id", false);
    private final OptionWithArg secretKey = new OptionWithArg("--secretKey", "secret access key", false);
    private final OptionWithArg config = new OptionWithArg("--config",
            "JSON credentials file with access-id and private-key", false);
    private final OptionWithArg jdbcDriverS3Path = new OptionWithArg("--jdbcDriverS3Path",
            "s3:// folder holding the JDBC driver jars", false);
    private final OptionWithArg proxyHost = new OptionWithArg("--proxyHost", "HTTP proxy host", false);
    private final OptionWithArg proxyPort = new OptionWithArg("--proxyPort", "HTTP proxy port", false);
    private final OptionWithArg proxyUsername = new OptionWithArg("--proxyUsername", "proxy user name", false);
    private final OptionWithArg proxyPassword = new OptionWithArg("--proxyPassword", "proxy password", false);
    private final OptionWithArg proxyDomain = new OptionWithArg("--proxyDomain", "proxy Windows domain", false);
    private final OptionWithArg proxyWorkstation = new OptionWithArg("--proxyWorkstation",
            "proxy Windows workstation", false);
    private final Flag s3NoProxy = new Flag("--s3NoProxy", "do not use the proxy for S3");

    private final List<Option> options = ImmutableList.<Option>of(workerGroup, endpoint, region, output, logUri,
            taskrunnerId, accessId, secretKey, config, jdbcDriverS3Path, proxyHost, proxyPort, proxyUsername,
            proxyPassword, proxyDomain, proxyWorkstation, s3NoProxy);

    private final String generatedTaskrunnerId = UUID.randomUUID().toString();

    public TaskRunnerOptions(String[] args) {
        try {
            int index = 0;
            while (index < args.length) {
                int taken = 0;
                for (Option option : options) {
                    taken = option.parse(args, index);
                    if (taken > 0) {
                        break;
                    }
                }
                if (taken == 0) {
                    throw new IllegalArgumentException("Unknown option " + args[index]);
                }
                index += taken;
            }
            for (Option option : options) {
                if (option.isRequired() && !option.defined()) {
                    throw new IllegalArgumentException("Missing required option " + option.getName());
                }
            }
            if (proxyPort.defined() && !proxyPort.getValue().matches("\\d+")) {
                throw new IllegalArgumentException("Not a port number: " + proxyPort.getValue());
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + "\n" + getUsage(), e);
        }
    }

    public String getUsage() {
        StringBuilder usage = new StringBuilder("Usage: java -jar <task runner jar> options\n");
        for (Option option : options) {
            usage.append("  ").append(option).append('\n');
        }
        return usage.toString();
    }

    public String getWorkerGroup() {
        return workerGroup.getValue();
    }

    public String getEndpointOption() {
        return endpoint.getValue();
    }

    public String getRegionOption() {
        return region.getValue();
    }

    public String getOutput() {
        return output.defined() ? output.getValue() : ".";
    }

    public String getLogUri() {
        return logUri.getValue();
    }

    /**
     * Logs are pushed only to a given s3:// path.
     */
    public boolean isLoggingEnabled() {
        return logUri.defined() && logUri.getValue().startsWith("s3://") && logUri.getValue().length() > 5;
    }

    public String getTaskrunnerId() {
        return taskrunnerId.defined() ? taskrunnerId.getValue() : generatedTaskrunnerId;
    }

    public String getAccessIdOption() {
        return accessId.getValue();
    }

    public String getSecretKeyOption() {
        return secretKey.getValue();
    }

    public String getConfigFile() {
        return config.getValue();
    }

    public String getJdbcDriverS3Path() {
        return jdbcDriverS3Path.defined() ? jdbcDriverS3Path.getValue() : getDefaultJdbcDriverS3Path();
    }

    /**
     * The region's driver folder.
     */
    public String getDefaultJdbcDriverS3Path() {
        return "s3://taskrunner-" + getRegionOption() + "/jdbc/";
    }

    public String getProxyHost() {
        return proxyHost.getValue();
    }

    /**
     * -1 when no port is given.
     */
    public int getProxyPort() {
        return proxyPort.defined() ? Integer.parseInt(proxyPort.getValue()) : -1;
    }

    public String getProxyUsername() {
        return proxyUsername.getValue();
    }

    public String getProxyPassword() {
        return proxyPassword.getValue();
    }

    public String getProxyDomain() {
        return proxyDomain.getValue();
    }

    public String getProxyWorkstation() {
        return proxyWorkstation.getValue();
    }

    public boolean isS3NoProxyEnabled() {
        return s3NoProxy.defined();
    }
}
