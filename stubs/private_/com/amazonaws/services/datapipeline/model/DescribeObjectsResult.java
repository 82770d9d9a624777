// Stand-in for the pipeline service's describe-objects result.
package private_.com.amazonaws.services.datapipeline.model;

import java.util.List;

public class DescribeObjectsResult {
    private List<PipelineObject> pipelineObjects;

    public DescribeObjectsResult withPipelineObjects(List<PipelineObject> pipelineObjects) { this.pipelineObjects = pipelineObjects; return this; }
}
