package amazonaws.datapipeline.client;

import amazonaws.datapipeline.taskrunner.ProgressReportInfo;

import private_.com.amazonaws.services.datapipeline.model.DescribeObjectsResult;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;

/**
 * Worker-side calls to the Data Pipeline service: poll a worker group for a task, report progress
 * on it, look up objects and expressions, and set the task's final status. FINISHED, FAILED and
 * FALSE are separate statuses.
 */
public interface DataPipelineWsClient {

	/**
	 * Gets the work associated with the given workerGroup, if any.
	 *
	 * @return the task associated with this workerGroup, if any, otherwise null
	 */
	TaskObject pollForTask(String workerGroup);

	/**
	 * Marks the assigned work as successfully completed.
	 */
	void sendSuccess(TaskObject workObject);

	/**
	 * Marks the assigned work as failed.
	 */
	void sendFailure(TaskObject workObject, String errorId, String errorMsg, Throwable ex);

	/**
	 * Marks the assigned work as false.
	 */
	void sendFalse(TaskObject workObject, String errorMsg);

	/**
	 * Sends progress report to the service to indicate that the work is being
	 * actively worked on. Also checks whether the work was canceled by the
	 * system.
	 */
	boolean reportProgress(ProgressReportInfo progressReportInfo);

	/**
	 * Wrapper for evaluating Expressions
	 */
	String evaluateExpression(String expr, String pipelineId, String objectId);

	/*
	 * Method to call the DataPipelineService to describe the objects
	 */
	DescribeObjectsResult describeObjects(String objectId, String pipelineId, boolean evaluateExpressions);

}
