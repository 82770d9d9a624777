/*
 * Turns a comma-separated bootstrap-action string into an EMR BootstrapActionConfig, parsed once
 * in the constructor and returned by the getter. The first token must be a valid S3 path and the
 * remaining tokens become the script arguments. Each config gets a random unique name.
 */
package amazonaws.datapipeline.cluster;

import amazonaws.datapipeline.taskrunner.TaskExecutionException;

import java.util.Arrays;
import java.util.UUID;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.util.S3Path;
import private_.com.amazonaws.services.elasticmapreduce.model.BootstrapActionConfig;
import private_.com.amazonaws.services.elasticmapreduce.model.ScriptBootstrapActionConfig;

public class EmrBootstrapAction {

    private BootstrapActionConfig bootstrapActionConfig;
    private static Logger logger = Logger.getLogger(EmrBootstrapAction.class);

    public EmrBootstrapAction(String bootstrapActionString) {
        bootstrapActionConfig = parse(bootstrapActionString);
    }

    public BootstrapActionConfig getBootstrapActionConfig() {
        return this.bootstrapActionConfig;
    }

    /*
     * Constructs an BootstrapActionConfig object from its string representation. For example
     * "s3://foo/bar/baz.sh,arg1,arg2" specifies a bootstrap action with s3 path "s3://foo/bar/baz.sh",
     * and script arguments "arg1" and "arg2".
     *
     * An empty bootstrap action strings will raise exceptions.
     */
    public static BootstrapActionConfig parse(String bootstrapActionString) {

        // A null string fails here with a NullPointerException, and an empty one with
        // TaskExecutionException.
        if (bootstrapActionString.isEmpty()) {
            throw new TaskExecutionException("EMR bootstrap action string is empty!");
        }

        String[] tokens = bootstrapActionString.split(",", 2);

        String path = tokens[0];

        if (!S3Path.isValid(path)) {
            throw new TaskExecutionException(String.format("EMR bootstrap action path '%s' is not a valid S3 path!", path));
        }

        String[] args = new String[0];
        if (1 < tokens.length) {
            // String.split drops trailing empty tokens, so "a,b," also gives [a, b], while an
            // empty rest gives one empty argument.
            args = tokens[1].split(",");
        }

        logger.info(String.format("Creating EMR BootstrapActionConfig with path='%s' and args='%s'", path, Arrays.toString(args)));

        ScriptBootstrapActionConfig bootstrapAction = new ScriptBootstrapActionConfig()
        .withPath(path)
        .withArgs(args);

        // The random UUID makes two parses of the same string produce differently named configs.
        return new BootstrapActionConfig()
        .withName("bootstrap-action." + UUID.randomUUID())
        .withScriptBootstrapAction(bootstrapAction);
    }
}
