// Stand-in for the pipeline service's ActivatePipelineResult, which carries no data.
package private_.com.amazonaws.services.datapipeline.model;

public class ActivatePipelineResult {
}
