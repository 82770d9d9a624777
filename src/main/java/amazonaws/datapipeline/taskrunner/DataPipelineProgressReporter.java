package amazonaws.datapipeline.taskrunner;

import amazonaws.datapipeline.client.DataPipelineWsClient;
import amazonaws.datapipeline.taskrunner.constants.PollerClient;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.model.Field;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

public class DataPipelineProgressReporter implements ProgressReporter {

	
	private DataPipelineWsClient client;
	private ProgressReportInfo info;
	
    @Inject
	public DataPipelineProgressReporter(
			@PollerClient DataPipelineWsClient client, ProgressReportInfo info) {
		this.client = client;
		this.info = info;
	}

	@Override
	public void reportProgress() throws CanceledTaskException {
		// Delegates with an empty field list.
		reportProgress(Lists.<Field>newArrayList());		
	}

	@Override
	public void reportProgress(List<Field> fields) throws CanceledTaskException {
		// The fields go with the task's id. A true result from the service means cancellation was
		// requested. It becomes an exception so the running task stops.
		if (client.reportProgress(new ProgressReportInfo(info.getWorkId(), fields))) {
			throw new CanceledTaskException("DataPipeline service requested this work be canceled.");
		}
	}

}
