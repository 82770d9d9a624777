/*
 * Implements the task-runner service client over the injected DataPipeline client, with each
 * method building one request, sending it and unwrapping the result. Poll requests carry the
 * hostname looked up once at construction, plus the EC2 instance identity when the shared metadata
 * reports that the process runs on EC2. Failure reports cut the error message to 1024 and the
 * stack trace to 4095 characters. The metadata is a static field shared by all instances; the
 * first constructor creates it and setEc2InstanceMetadata can replace it.
 */
package amazonaws.datapipeline.client;

import amazonaws.datapipeline.ec2.Ec2InstanceMetaData;
import amazonaws.datapipeline.taskrunner.ProgressReportInfo;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

import org.apache.log4j.Logger;

import private_.com.amazonaws.services.datapipeline.DataPipeline;
import private_.com.amazonaws.services.datapipeline.model.DescribeObjectsRequest;
import private_.com.amazonaws.services.datapipeline.model.DescribeObjectsResult;
import private_.com.amazonaws.services.datapipeline.model.EvaluateExpressionRequest;
import private_.com.amazonaws.services.datapipeline.model.PollForTaskRequest;
import private_.com.amazonaws.services.datapipeline.model.PollForTaskResult;
import private_.com.amazonaws.services.datapipeline.model.ReportTaskProgressRequest;
import private_.com.amazonaws.services.datapipeline.model.ReportTaskProgressResult;
import private_.com.amazonaws.services.datapipeline.model.SetTaskStatusRequest;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import private_.com.amazonaws.services.datapipeline.model.TaskStatus;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

public class DataPipelineWsClientImpl implements DataPipelineWsClient {

	private static final Logger log = Logger.getLogger(DataPipelineWsClientImpl.class);
    /**
     * getStacktrace compares this limit against the character length, while getTrimmedMessage
     * compares it against the UTF-8 byte length.
     */
    static final int MAX_ERROR_TRACE_LENGTH = 4095;
    static final int MAX_ERROR_MSG_LENGTH = 1024;
    /**
     * The field is static, so a value set here is seen by the polls of every instance.
     */
    private static Ec2InstanceMetaData ec2InstanceMetada;
    private DataPipeline client;
    /**
     * This is null when the local hostname lookup failed, and it is then sent as null in poll
     * requests.
     */
    private String hostname;

    @Inject
	public DataPipelineWsClientImpl(DataPipeline client) {
		this.client = client;
		this.hostname = getHostName();
        // Running this in the constructor makes sure the metadata exists before pollForTask reads
        // it.
        this.initEc2InstanceMetadata();
	}

    /**
     * Gets the work associated with the given workerGroup, if any.
     *
     * @return the task associated with this workerGroup, if any, otherwise null
     */
    @Override
    public TaskObject pollForTask(String workerGroup) {

    	PollForTaskRequest request = new PollForTaskRequest().withWorkerGroup(workerGroup)
        		.withHostname(this.hostname);

        // The instance identity is attached only when running on EC2, while the hostname is always
        // set.
        if(ec2InstanceMetada.isRunningOnEc2()) {
            request.setInstanceIdentity(ec2InstanceMetada.getInstanceIdentity());
        }

        PollForTaskResult result = this.client.pollForTask(request);
        return result.getTaskObject();
    }

    /**
     * Marks the assigned work as successfully completed.
     */
    @Override
    public void sendSuccess(TaskObject workObject) {
        SetTaskStatusRequest request =
                new SetTaskStatusRequest()
                        .withTaskId(workObject.getTaskId())
                        .withTaskStatus(TaskStatus.FINISHED.name());
        this.client.setTaskStatus(request);
    }

    /**
     * Marks the assigned work as failed.
     */
    @Override
    public void sendFailure(final TaskObject workObject, final String errorId,
    		final String errorMsg, final Throwable ex) {
    	final SetTaskStatusRequest request = getFailTaskStatusReq(workObject,
    			errorId, errorMsg, ex);

        this.client.setTaskStatus(request);
    }

    /**
     * Create failed task status request
     *
     * @return fail task status request
     */
	SetTaskStatusRequest getFailTaskStatusReq(TaskObject workObject,
			final String errorId, final String errorMsg, final Throwable ex) {
		// A null exception gives an empty stack trace string, and the error id is passed through
		// unchanged.
		return new SetTaskStatusRequest()
                .withTaskId(workObject.getTaskId())
                .withTaskStatus(TaskStatus.FAILED.name())
                .withErrorId(errorId)
                .withErrorMessage(getTrimmedMessage(errorMsg, DataPipelineWsClientImpl.MAX_ERROR_MSG_LENGTH))
                .withErrorStackTrace(getStacktrace(ex));
	}

    /**
     * Marks the assigned work as false.
     */
    @Override
    public void sendFalse(TaskObject workObject, String errorMsg) {
        // Unlike the failure path, the message here is sent without trimming.
        SetTaskStatusRequest request =
                new SetTaskStatusRequest().withTaskId(workObject.getTaskId())
                .withTaskStatus(TaskStatus.FALSE.name()).withErrorMessage(errorMsg);
        this.client.setTaskStatus(request);
    }

    /**
     * Sends progress report to the service to indicate that the work is being
     * actively worked on. Also checks whether the work was canceled by the
     * system.
     */
    @Override
    public boolean reportProgress(ProgressReportInfo progressReportInfo) {
        ReportTaskProgressRequest request =
                new ReportTaskProgressRequest().withTaskId(progressReportInfo.getWorkId());
        // Fields are attached only when the list is non-null and non-empty, so the request
        // otherwise carries just the task id.
        if (progressReportInfo != null && progressReportInfo.getFields() != null
                && !progressReportInfo.getFields().isEmpty()) {
            request.setFields(progressReportInfo.getFields());
        }
        ReportTaskProgressResult result =  this.client.reportTaskProgress(request);
        // A null result or a null cancel flag both count as not canceled, so only an explicit true
        // returns true.
        return result != null && result.isCanceled() != null && result.isCanceled().booleanValue();
    }

    @Override
    public String evaluateExpression(String expr, String pipelineId, String attemptId) {
        // The attempt id is sent as the object id of the expression request.
        return this.client.evaluateExpression(
            new EvaluateExpressionRequest()
                .withPipelineId(pipelineId)
                .withObjectId(attemptId)
                .withExpression(expr)
        ).getEvaluatedExpression();
    }

    /*
     * Method to call the DataPipelineService to describe the objects
     */
    @Override
    public DescribeObjectsResult describeObjects(String objectId, String pipelineId, boolean evaluateExpression){

    	final DescribeObjectsRequest describeObjectsRequest =  new DescribeObjectsRequest()
    					.withPipelineId(pipelineId)
    					.withObjectIds(objectId)
    					.withEvaluateExpressions(evaluateExpression);

		return this.client.describeObjects(describeObjectsRequest);
    }

    private String getHostName() {
        try {
            // A lookup failure is logged and yields null instead of failing construction.
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            log.error("Could not find hostname ", e);
            return null;
        }
    }

    /**
     * Given a throwable return the stacktrace
     */
    static String getStacktrace(Throwable error) {
        // For no exception, an empty string is sent as the trace.
        if (error == null) {
            return "";
        }
        String stackTrace = Throwables.getStackTraceAsString(error);
        String errorMessage = stackTrace;
        // For example, a 5000-character trace is sent as its first 4095 characters.
        if (stackTrace.length() > DataPipelineWsClientImpl.MAX_ERROR_TRACE_LENGTH) {
            errorMessage = getTrimmedMessage(stackTrace, DataPipelineWsClientImpl.MAX_ERROR_TRACE_LENGTH);
        }
        return errorMessage;
    }

    private static String getTrimmedMessage(String data, int maxLength) {
        String returnData = data;
        try {
            // For example, a 1500-character ASCII message is 1500 bytes, which is over 1024, so
            // its first 1024 characters are kept.
            if (!Strings.isNullOrEmpty(data) && (data.getBytes("UTF-8").length > maxLength)) {
                // byte length may exceed the limit while the char length does not
                returnData = data.substring(0, Math.min(maxLength, data.length()));
            }
        } catch (UnsupportedEncodingException e) {
            returnData = data.substring(0, maxLength);
        }
        return returnData;
    }

    /**
     * Init Ec2 Metadata
     */
    private synchronized void initEc2InstanceMetadata() {
        // The metadata is created only if none is set yet, so a value given earlier through
        // setEc2InstanceMetadata is kept.
        if(ec2InstanceMetada == null) {
            ec2InstanceMetada = new Ec2InstanceMetaData();
        }
    }

    /**
     * Set Ec2 Metadata
     */
    public static void setEc2InstanceMetadata(Ec2InstanceMetaData ec2InstanceMetada) {
        // This replaces the metadata used by the later polls of all existing and future instances.
        DataPipelineWsClientImpl.ec2InstanceMetada = ec2InstanceMetada;
    }

}
