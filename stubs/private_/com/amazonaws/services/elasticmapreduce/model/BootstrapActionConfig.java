// Stand-in for the cloud SDK's managed Hadoop bootstrap action configuration.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class BootstrapActionConfig {
    private ScriptBootstrapActionConfig scriptBootstrapAction;

    public ScriptBootstrapActionConfig getScriptBootstrapAction() { return scriptBootstrapAction; }

    /**
     * Name dropped here; the SDK's config keeps it.
     */
    public BootstrapActionConfig withName(String name) { return this; }
    public BootstrapActionConfig withScriptBootstrapAction(ScriptBootstrapActionConfig scriptBootstrapAction) {
        this.scriptBootstrapAction = scriptBootstrapAction;
        return this;
    }
}
