// Stand-in for the cloud SDK's managed Hadoop bootstrap script: its path (not kept) and arguments.
package private_.com.amazonaws.services.elasticmapreduce.model;

import java.util.Arrays;
import java.util.List;

public class ScriptBootstrapActionConfig {
    private List<String> args;

    public List<String> getArgs() { return args; }

    public ScriptBootstrapActionConfig withPath(String path) { return this; }
    /**
     * Replaces any earlier arguments with a fixed-size list, where the SDK's varargs withArgs
     * appends to the existing list.
     */
    public ScriptBootstrapActionConfig withArgs(String... args) { this.args = Arrays.asList(args); return this; }
}
