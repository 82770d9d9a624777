// Stand-in for the cloud SDK's managed Hadoop jar step: jar, arguments and main class.
package private_.com.amazonaws.services.elasticmapreduce.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class HadoopJarStepConfig {
    private String jar;
    private List<String> args = new ArrayList<String>();
    private String mainClass;

    public HadoopJarStepConfig() {
    }

    public HadoopJarStepConfig(String jar) {
        this.jar = jar;
    }

    public String getJar() { return jar; }
    public List<String> getArgs() { return args; }
    public String getMainClass() { return mainClass; }

    public HadoopJarStepConfig withJar(String jar) { this.jar = jar; return this; }
    public HadoopJarStepConfig withArgs(String... args) { this.args = new ArrayList<String>(Arrays.asList(args)); return this; }
    public HadoopJarStepConfig withArgs(Collection<String> args) { this.args = new ArrayList<String>(args); return this; }
    public HadoopJarStepConfig withMainClass(String mainClass) { this.mainClass = mainClass; return this; }
}
