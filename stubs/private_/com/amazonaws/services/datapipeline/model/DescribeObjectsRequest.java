// Stand-in for the pipeline service's describe-objects request (the stand-in evaluates no expressions).
package private_.com.amazonaws.services.datapipeline.model;

import java.util.Arrays;
import java.util.List;

public class DescribeObjectsRequest {
    private String pipelineId;
    private List<String> objectIds;

    public String getPipelineId() { return pipelineId; }
    public List<String> getObjectIds() { return objectIds; }

    public DescribeObjectsRequest withPipelineId(String pipelineId) { this.pipelineId = pipelineId; return this; }
    public DescribeObjectsRequest withObjectIds(String... objectIds) { this.objectIds = Arrays.asList(objectIds); return this; }
    /**
     * The flag is dropped here; the SDK's request keeps it.
     */
    public DescribeObjectsRequest withEvaluateExpressions(Boolean evaluateExpressions) { return this; }
}
