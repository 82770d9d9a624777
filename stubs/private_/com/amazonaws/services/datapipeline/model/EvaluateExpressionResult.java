// Stand-in for the pipeline service's expression evaluation result.
package private_.com.amazonaws.services.datapipeline.model;

public class EvaluateExpressionResult {
    private String evaluatedExpression;

    public String getEvaluatedExpression() { return evaluatedExpression; }

    public EvaluateExpressionResult withEvaluatedExpression(String evaluatedExpression) { this.evaluatedExpression = evaluatedExpression; return this; }
}
