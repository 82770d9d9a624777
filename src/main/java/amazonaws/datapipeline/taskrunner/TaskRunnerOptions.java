/*
 * The constructor walks the arguments from left to right and offers each position to every option
 * in list order. The first option that claims a position reports how many arguments it used, and
 * the walk moves on by that count. After the walk the required options and the proxy port are
 * checked, and any failure is rethrown with the usage text appended. The getters then read parsed
 * values, with defaults only for output, runner id and driver path; the other getters return null
 * when an option is absent.
 */
package amazonaws.datapipeline.taskrunner;

import java.util.List;
import java.util.UUID;

import private_.com.amazonaws.services.datapipeline.options.Option;
import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.datapipeline.options.OptionWithArgList;
import com.google.common.collect.ImmutableList;

/**
 * The task runner's command line. An unknown option, an option without its value, a missing
 * required option or a port that is not a number throws IllegalArgumentException with the usage.
 */
public class TaskRunnerOptions {

    /**
     * An option that takes no value: given means on.
     */
    static class Flag implements Option {
        private final String name;
        private final String description;
        /**
         * Set only by parse; it stays false when the flag is absent, which is what defined()
         * reports.
         */
        private boolean given;

        Flag(String name, String description) {
            this.name = name;
            this.description = description;
        }

        @Override
        public boolean defined() {
            return given;
        }

        @Override
        public int parse(String[] args, int index) {
            // Returning 0 lets the constructor offer the argument to the next option. Returning 1
            // means only the flag itself was used, so with --s3NoProxy --region x the walk moves
            // one position and --region is parsed next.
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

    private final OptionWithArgList workerGroup = new OptionWithArgList("--workerGroup",
            "worker group whose tasks this runner polls");
    private final OptionWithArgList endpoint = new OptionWithArgList("--endpoint",
            "endpoint of the pipeline service");
    private final OptionWithArgList region = new OptionWithArgList("--region", "region of the pipeline service");
    private final OptionWithArgList output = new OptionWithArgList("--output",
            "directory for logs, staging and temporary files (default: current directory)");
    private final OptionWithArgList logUri = new OptionWithArgList("--logUri",
            "s3:// path the runner's and tasks' logs are pushed to");
    private final OptionWithArgList taskrunnerId = new OptionWithArgList("--taskrunnerId",
            "id of this runner (default: random)");
    private final OptionWithArgList accessId = new OptionWithArgList("--accessId", "access key id");
    private final OptionWithArgList secretKey = new OptionWithArgList("--secretKey", "secret access key");
    private final OptionWithArgList config = new OptionWithArgList("--config",
            "JSON credentials file with accessId and secretKey");
    private final OptionWithArgList jdbcDriverS3Path = new OptionWithArgList("--jdbcDriverS3Path",
            "s3:// folder holding the JDBC driver jars");
    private final OptionWithArgList proxyHost = new OptionWithArgList("--proxyHost", "HTTP proxy host");
    private final OptionWithArgList proxyPort = new OptionWithArgList("--proxyPort", "HTTP proxy port");
    private final OptionWithArgList proxyUsername = new OptionWithArgList("--proxyUsername", "proxy user name");
    private final OptionWithArgList proxyPassword = new OptionWithArgList("--proxyPassword", "proxy password");
    private final OptionWithArgList proxyDomain = new OptionWithArgList("--proxyDomain", "proxy Windows domain");
    private final OptionWithArgList proxyWorkstation = new OptionWithArgList("--proxyWorkstation",
            "proxy Windows workstation");
    private final Flag s3NoProxy = new Flag("--s3NoProxy", "do not use the proxy for S3");

    /**
     * This order is both the order in which each argument is offered to the options and the order
     * of the lines in the usage text.
     */
    private final List<Option> options = ImmutableList.<Option>of(workerGroup, endpoint, region, output, logUri,
            taskrunnerId, accessId, secretKey, config, jdbcDriverS3Path, proxyHost, proxyPort, proxyUsername,
            proxyPassword, proxyDomain, proxyWorkstation, s3NoProxy);

    /**
     * Only these three are checked after parsing; the other options may be absent.
     */
    private final List<OptionWithArgList> required = ImmutableList.of(workerGroup, endpoint, region);

    /**
     * Made once per instance, so getTaskrunnerId returns the same random id on every call.
     */
    private final String generatedTaskrunnerId = UUID.randomUUID().toString();

    public TaskRunnerOptions(String[] args) {
        try {
            int index = 0;
            while (index < args.length) {
                // Stays 0 when no option claims the argument, which marks it as unknown; a stray
                // value word such as x lands here too.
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
                // Moving on by taken skips the values that the option used along with its name.
                index += taken;
            }
            for (OptionWithArgList option : required) {
                if (!option.defined()) {
                    throw new IllegalArgumentException("Missing required option " + option);
                }
            }
            // Only digit strings pass, so 8080 is accepted and 80a or -1 are refused.
            if (proxyPort.defined() && !value(proxyPort).matches("\\d+")) {
                throw new IllegalArgumentException("Not a port number: " + value(proxyPort));
            }
        } catch (IllegalArgumentException e) {
            // Every IllegalArgumentException raised during parsing, including those from the
            // option classes, is rethrown with the usage appended and the original exception as
            // its cause.
            throw new IllegalArgumentException(e.getMessage() + "\n" + getUsage(), e);
        }
    }

    private String getUsage() {
        StringBuilder usage = new StringBuilder("Usage: java -jar <task runner jar> options\n");
        for (Option option : options) {
            usage.append("  ").append(option).append(required.contains(option) ? " (required)" : "").append('\n');
        }
        return usage.toString();
    }

    public String getWorkerGroup() {
        return value(workerGroup);
    }

    public String getEndpointOption() {
        return value(endpoint);
    }

    public String getRegionOption() {
        return value(region);
    }

    public String getOutput() {
        return output.defined() ? value(output) : ".";
    }

    public String getLogUri() {
        return value(logUri);
    }

    /**
     * Logs are pushed only to a given s3:// path.
     */
    public boolean isLoggingEnabled() {
        // A logUri that is given but is not a valid S3 path turns logging off instead of failing
        // the parse.
        return logUri.defined() && S3Path.isValid(value(logUri));
    }

    public String getTaskrunnerId() {
        return taskrunnerId.defined() ? value(taskrunnerId) : generatedTaskrunnerId;
    }

    public String getAccessIdOption() {
        return value(accessId);
    }

    public String getSecretKeyOption() {
        return value(secretKey);
    }

    public String getConfigFile() {
        return value(config);
    }

    public String getJdbcDriverS3Path() {
        return jdbcDriverS3Path.defined() ? value(jdbcDriverS3Path) : getDefaultJdbcDriverS3Path();
    }

    /**
     * The region's driver folder.
     */
    public String getDefaultJdbcDriverS3Path() {
        // The region value is placed between the fixed prefix and the /jdbc/ suffix. Region is
        // required, so after a successful constructor the value is never null here.
        return "s3://taskrunner-" + getRegionOption() + "/jdbc/";
    }

    public String getProxyHost() {
        return value(proxyHost);
    }

    /**
     * -1 when no port is given.
     */
    public int getProxyPort() {
        // parseInt sees only digit strings here, because the constructor refused anything else.
        return proxyPort.defined() ? Integer.parseInt(value(proxyPort)) : -1;
    }

    public String getProxyUsername() {
        return value(proxyUsername);
    }

    public String getProxyPassword() {
        return value(proxyPassword);
    }

    public String getProxyDomain() {
        return value(proxyDomain);
    }

    public String getProxyWorkstation() {
        return value(proxyWorkstation);
    }

    public boolean isS3NoProxyEnabled() {
        return s3NoProxy.defined();
    }

    /**
     * The value an option was last given, or null.
     */
    private static String value(OptionWithArgList option) {
        // defined() is checked first so that an absent option never reaches the list, and the last
        // element of the option's value list is returned.
        return option.defined() ? option.getValue().get(option.getValue().size() - 1) : null;
    }
}
