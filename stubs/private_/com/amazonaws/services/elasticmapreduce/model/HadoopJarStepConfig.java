// Stand-in for the cloud SDK's managed Hadoop jar step: jar, arguments and main class. The stand-in
// runs no steps, so it keeps none of them.
package private_.com.amazonaws.services.elasticmapreduce.model;

import java.util.Collection;

public class HadoopJarStepConfig {
    public HadoopJarStepConfig() {
    }

    public HadoopJarStepConfig(String jar) {
    }

    public HadoopJarStepConfig withJar(String jar) { return this; }
    public HadoopJarStepConfig withArgs(String... args) { return this; }
    public HadoopJarStepConfig withArgs(Collection<String> args) { return this; }
    public HadoopJarStepConfig withMainClass(String mainClass) { return this; }
}
