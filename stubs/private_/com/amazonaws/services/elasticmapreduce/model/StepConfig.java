// Stand-in for the cloud SDK's managed Hadoop step configuration; the stand-in runs no steps, so it
// keeps none of it.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class StepConfig {
    public StepConfig withActionOnFailure(String actionOnFailure) { return this; }
    public StepConfig withHadoopJarStep(HadoopJarStepConfig hadoopJarStep) { return this; }
}
