// Stand-in for the pipeline service's describe-objects request.
package private_.com.amazonaws.services.datapipeline.model;

import java.util.Arrays;
import java.util.List;

public class DescribeObjectsRequest {
    private String pipelineId;
    private List<String> objectIds;
    private Boolean evaluateExpressions;

    public String getPipelineId() { return pipelineId; }
    public List<String> getObjectIds() { return objectIds; }
    public Boolean getEvaluateExpressions() { return evaluateExpressions; }

    public DescribeObjectsRequest withPipelineId(String pipelineId) { this.pipelineId = pipelineId; return this; }
    public DescribeObjectsRequest withObjectIds(String... objectIds) { this.objectIds = Arrays.asList(objectIds); return this; }
    public DescribeObjectsRequest withEvaluateExpressions(Boolean evaluateExpressions) { this.evaluateExpressions = evaluateExpressions; return this; }
}
