// Stand-in for the pipeline service's expression evaluation request.
package private_.com.amazonaws.services.datapipeline.model;

public class EvaluateExpressionRequest {
    private String pipelineId;
    private String objectId;
    private String expression;

    public String getPipelineId() { return pipelineId; }
    public String getObjectId() { return objectId; }
    public String getExpression() { return expression; }

    public EvaluateExpressionRequest withPipelineId(String pipelineId) { this.pipelineId = pipelineId; return this; }
    public EvaluateExpressionRequest withObjectId(String objectId) { this.objectId = objectId; return this; }
    public EvaluateExpressionRequest withExpression(String expression) { this.expression = expression; return this; }
}
