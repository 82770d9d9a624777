/*
 * Carries a task id and an optional list of fields for one progress report; fields may be null,
 * which the two shorter constructors pass, and the TaskObject constructor takes the object's task
 * id.
 */
package amazonaws.datapipeline.taskrunner;

import java.util.List;

import private_.com.amazonaws.services.datapipeline.model.Field;
import private_.com.amazonaws.services.datapipeline.model.TaskObject;
import com.google.common.base.Preconditions;

public class ProgressReportInfo {

	private String workId;
	private List<Field> fields;

	public ProgressReportInfo(TaskObject workObject) {
		this(workObject.getTaskId());
	}

	public ProgressReportInfo(String workId) {
		this(workId, null /* fields */);
	}

	public ProgressReportInfo(String workId, List<Field> fields) {
		// A null id throws NullPointerException, including a TaskObject that has no task id.
		Preconditions.checkNotNull(workId);
		this.workId = workId;
		this.fields = fields;
	}

	public String getWorkId() {
		return this.workId;
	}

	public List<Field> getFields() {
		return this.fields;
	}

}
