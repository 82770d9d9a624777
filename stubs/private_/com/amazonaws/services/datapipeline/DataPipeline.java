// Stand-in for the pipeline service's client interface: the calls a worker makes.
package private_.com.amazonaws.services.datapipeline;

import private_.com.amazonaws.services.datapipeline.model.DescribeObjectsRequest;
import private_.com.amazonaws.services.datapipeline.model.DescribeObjectsResult;
import private_.com.amazonaws.services.datapipeline.model.EvaluateExpressionRequest;
import private_.com.amazonaws.services.datapipeline.model.EvaluateExpressionResult;
import private_.com.amazonaws.services.datapipeline.model.PollForTaskRequest;
import private_.com.amazonaws.services.datapipeline.model.PollForTaskResult;
import private_.com.amazonaws.services.datapipeline.model.ReportTaskProgressRequest;
import private_.com.amazonaws.services.datapipeline.model.ReportTaskProgressResult;
import private_.com.amazonaws.services.datapipeline.model.SetTaskStatusRequest;
import private_.com.amazonaws.services.datapipeline.model.SetTaskStatusResult;

/**
 * The SDK interface also has calls to create, define, activate and delete pipelines; this stub
 * declares only these five.
 */
public interface DataPipeline {
    PollForTaskResult pollForTask(PollForTaskRequest request);

    ReportTaskProgressResult reportTaskProgress(ReportTaskProgressRequest request);

    SetTaskStatusResult setTaskStatus(SetTaskStatusRequest request);

    EvaluateExpressionResult evaluateExpression(EvaluateExpressionRequest request);

    DescribeObjectsResult describeObjects(DescribeObjectsRequest request);
}
