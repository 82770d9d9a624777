// Stand-in for the pipeline service's DeactivatePipelineResult, which carries no data.
package private_.com.amazonaws.services.datapipeline.model;

public class DeactivatePipelineResult {
}
