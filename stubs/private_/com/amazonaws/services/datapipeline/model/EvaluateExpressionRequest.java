// Stand-in for the pipeline service's expression evaluation request.
package private_.com.amazonaws.services.datapipeline.model;

public class EvaluateExpressionRequest {
    private String expression;

    public String getExpression() { return expression; }

    /**
     * Ids dropped here; the SDK's request keeps them.
     */
    public EvaluateExpressionRequest withPipelineId(String pipelineId) { return this; }
    public EvaluateExpressionRequest withObjectId(String objectId) { return this; }
    public EvaluateExpressionRequest withExpression(String expression) { this.expression = expression; return this; }
}
