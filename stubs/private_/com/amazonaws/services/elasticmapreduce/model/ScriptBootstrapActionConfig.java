// Stand-in for the cloud SDK's managed Hadoop bootstrap script: its path and arguments.
package private_.com.amazonaws.services.elasticmapreduce.model;

import java.util.Arrays;
import java.util.List;

public class ScriptBootstrapActionConfig {
    private String path;
    private List<String> args;

    public String getPath() { return path; }
    public List<String> getArgs() { return args; }

    public ScriptBootstrapActionConfig withPath(String path) { this.path = path; return this; }
    public ScriptBootstrapActionConfig withArgs(String... args) { this.args = Arrays.asList(args); return this; }
}
