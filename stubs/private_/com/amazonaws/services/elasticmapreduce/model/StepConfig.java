// Stand-in for the cloud SDK's managed Hadoop step configuration.
package private_.com.amazonaws.services.elasticmapreduce.model;

public class StepConfig {
    private String actionOnFailure;
    private HadoopJarStepConfig hadoopJarStep;

    public String getActionOnFailure() { return actionOnFailure; }
    public HadoopJarStepConfig getHadoopJarStep() { return hadoopJarStep; }

    public StepConfig withActionOnFailure(String actionOnFailure) { this.actionOnFailure = actionOnFailure; return this; }
    public StepConfig withHadoopJarStep(HadoopJarStepConfig hadoopJarStep) { this.hadoopJarStep = hadoopJarStep; return this; }
}
